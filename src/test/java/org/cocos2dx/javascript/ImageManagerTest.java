/*
 * Checks ImageManager through AppActivity's logged callbacks under Robolectric. Local and remote
 * PNGs are saved to the media store or set as wallpaper, and a missing file fails with code 3.
 * Below SDK 29, a save first asks for storage permission, and FileUtils writes to external
 * storage. Remote images come from a loopback HTTP server and loads finish on the main looper, so
 * tests poll the log with await. Two tests change SDK_INT by reflection and restore it in finally,
 * since other tests read the real value.
 */
package org.cocos2dx.javascript;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.GlideException;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ImageManagerTest {
    /**
     * A new activity for each test; building it runs onCreate, which hands the activity to
     * ImageManager and InAppPurchases before any save.
     */
    private final AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();

    @After
    public void tearDown() {
        // Glide keeps a single instance bound to a context; tearing it down lets the next test's
        // activity get a new one.
        Glide.tearDown();
    }

    /** A 30x20 PNG file. */
    static String png() throws IOException {
        File file = File.createTempFile("image", ".png");
        // A TYPE_INT_RGB image of all zero pixels; only its 30x20 size is checked later.
        ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "png", file);
        return file.getPath();
    }

    /** Idles the main looper, where Glide answers, until AppActivity logs the callback. */
    static String await(String callback) throws InterruptedException {
        // 400 rounds with a 25 ms sleep give roughly ten seconds before failing; idling first lets
        // queued Glide results run before the log is scanned.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // The whole log is scanned each round and the first match returned, so an older line
            // for the same callback would match again; permissionAnswerBelowSdk29 resets ShadowLog
            // before its second wait for this reason.
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppActivity")) {
                if (item.msg.startsWith(callback)) return item.msg;
            }
            Thread.sleep(25);
        }
        fail("no " + callback);
        return null;
    }

    /** Serves the PNG on loopback; returns its URL. */
    private static String serve(String path) throws IOException {
        byte[] bytes = Files.readAllBytes(new File(path).toPath());
        // Port 0 asks the system for a free port, which getAddress reports once bound; the URL is
        // built from it.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // HttpServer contexts match by path prefix; the length is sent in the headers before the
        // body.
        server.createContext("/x.png", exchange -> {
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/x.png";
    }

    @Test
    public void savesLocalImageToMediaStore() throws Exception {
        // No storage permission is granted: MediaStore needs none
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Bytes written to this URI are captured, on the expectation that the first insert returns
        // EXTERNAL_CONTENT_URI/1, so the saved PNG can be decoded below.
        resolver.registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), written);
        String path = png();
        ImageManager.saveLocalImage(path, "album");
        // Code 0 means success; the path and type come back unchanged.
        assertEquals("saveLocalImageBack(" + path + ",album,0)", await("saveLocalImageBack"));

        // IS_PENDING is 1 on insert and set to 0 by a later update, so the entry stays hidden
        // until its bytes are written.
        ContentValues inserted = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals("Pictures/image", inserted.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals("image/png", inserted.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals(1, (int) inserted.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        assertEquals(0, (int) resolver.getUpdateStatements().get(0).getContentValues().getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        // Decoding the captured bytes proves a whole 30x20 image arrived, not merely that
        // something was written.
        BufferedImage saved = ImageIO.read(new ByteArrayInputStream(written.toByteArray()));
        assertEquals(30, saved.getWidth());
        assertEquals(20, saved.getHeight());
    }

    @Test
    public void savesUrlImage() throws Exception {
        String url = serve(png());
        // The download runs off the main thread, so await must keep idling the looper until Glide
        // delivers the result.
        ImageManager.saveUrlImage(url, "album");
        assertEquals("saveUrlImageBack(" + url + ",album,0)", await("saveUrlImageBack"));
    }

    @Test
    public void setsWallpaperFromFileAndUrl() throws Exception {
        String path = png();
        // Mixed-case WallPaper here and WALLPAPER below must both set the system wallpaper.
        ImageManager.saveLocalImage(path, "WallPaper");
        assertEquals("saveLocalImageBack(" + path + ",WallPaper,0)", await("saveLocalImageBack"));
        Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(activity)).getBitmap(WallpaperManager.FLAG_SYSTEM);
        assertEquals(30, wallpaper.getWidth());
        assertEquals(20, wallpaper.getHeight());

        // Clears the first bitmap so the check below proves the URL load set a new one.
        shadowOf(WallpaperManager.getInstance(activity)).reset();
        String url = serve(path);
        ImageManager.saveUrlImage(url, "WALLPAPER");
        assertEquals("saveUrlImageBack(" + url + ",WALLPAPER,0)", await("saveUrlImageBack"));
        assertEquals(20, shadowOf(WallpaperManager.getInstance(activity)).getBitmap(WallpaperManager.FLAG_SYSTEM).getHeight());
    }

    @Test
    public void missingFileFailsToLoad() throws Exception {
        ImageManager.saveLocalImage("/missing.png", "album");
        // A path that cannot exist gives code 3; the loop below then checks that Glide's failure
        // came from the missing file and not some other error.
        assertEquals("saveLocalImageBack(/missing.png,album,3)", await("saveLocalImageBack"));
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Glide")) {
            // Only the first logged GlideException is examined; every one of its root causes must
            // be a FileNotFoundException.
            if (item.throwable instanceof GlideException) {
                for (Throwable cause : ((GlideException) item.throwable).getRootCauses()) {
                    assertTrue(cause.toString(), cause instanceof FileNotFoundException);
                }
                return;
            }
        }
        fail("Glide logged no load failure");
    }

    @Test
    public void permissionAnswerBelowSdk29() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // Pretends to run on API 28 (P); the finally block puts the real level back for later
        // tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        String path = png();
        String[] permissions = {READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE};
        int granted = PackageManager.PERMISSION_GRANTED;
        try {
            ImageManager.saveLocalImage(path, "album");
            // Code 2: the save waits after requesting both storage permissions with request code
            // 10086.
            assertEquals("saveLocalImageBack(" + path + ",album,2)", await("saveLocalImageBack"));
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            assertEquals(10086, request.requestCode);
            assertArrayEquals(permissions, request.requestedPermissions);

            // Clears the code-2 line, which await would otherwise match first, so only the line
            // after the grant is found.
            ShadowLog.reset();
            // Granting both permissions resumes the pending save, still on the faked API 28, and
            // it must end with code 0.
            activity.onRequestPermissionsResult(10086, permissions, new int[]{granted, granted});
            assertEquals("saveLocalImageBack(" + path + ",album,0)", await("saveLocalImageBack"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }

        // One denial among the answers is enough to open this app's details settings, whose URI
        // carries the package name.
        activity.onRequestPermissionsResult(10086, permissions, new int[]{granted, PackageManager.PERMISSION_DENIED});
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:org.cocos2dx.javascript"), settings.getData());
    }

    @Test
    public void savesToExternalStorageBelowSdk29() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            Bitmap bitmap = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
            // Tests FileUtils alone: on API 28 it must write one file under the image folder of
            // external storage and broadcast a media scan for it.
            assertTrue(FileUtils.saveBitmap(activity, bitmap));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // Exactly one file is expected, so the image folder must start empty in each test.
        File[] files = new File(Environment.getExternalStorageDirectory(), "image").listFiles();
        assertEquals(1, files.length);
        assertEquals(20, ImageIO.read(files[0]).getHeight());
        List<Intent> broadcasts = shadowOf(activity.getApplication()).getBroadcastIntents();
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, broadcasts.get(0).getAction());
        // The scan broadcast carries the saved file's URI.
        assertEquals(Uri.fromFile(files[0]), broadcasts.get(0).getData());
    }
}

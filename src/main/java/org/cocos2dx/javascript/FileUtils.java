/*
 * Saves a Bitmap as a PNG named after the current time in milliseconds, choosing the storage route
 * by Android version. Before Android 10 (Q) it writes a file under external storage and broadcasts
 * a media scan for it. From Q on it inserts a pending MediaStore image row, streams the PNG into
 * it and then publishes the row. getBitmapFileDir gives both routes their folder: an absolute path
 * for the first and a relative one for the second.
 */
package org.cocos2dx.javascript;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.format.DateUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class FileUtils {
    /**
     * Subfolder name read by getBitmapFileDir; as a public non-final static, changing it moves all
     * later saves on both routes.
     */
    public static String BITMAP_FILE_DIRECTORY = "image";
    public static String getBitmapFileDir() {
        String filePath;
        // Before Q this yields an absolute path, the external storage root plus "/image". From Q
        // it yields "Pictures/image", a path relative to shared storage, as the RELATIVE_PATH
        // column expects.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + BITMAP_FILE_DIRECTORY;
        }else {
            filePath = Environment.DIRECTORY_PICTURES + File.separator + BITMAP_FILE_DIRECTORY;
        }
        return filePath;
    }

    static public boolean saveBitmap(Context context,Bitmap bitmap){
        if(bitmap == null){
            return false;
        }
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q){
           return saveImageToGallery(context, bitmap);
        } else {
            return saveImageToGalleryQ(context, bitmap);
        }
    }

    static private boolean saveImageToGallery(Context context, Bitmap bmp) {
        String filePath = getBitmapFileDir();
        File appDir = new File(filePath);
        // Only the last folder level is created; if that fails, opening the stream below throws
        // IOException and the method returns false.
        if (!appDir.exists()) {
            appDir.mkdir();
        }
        String fileName = System.currentTimeMillis() + ".png";
        File file = new File(appDir, fileName);
        try {
            FileOutputStream fos = new FileOutputStream(file);
            // PNG is lossless, so the quality of 100 has no effect. The result is held until the
            // stream is closed and the scan broadcast is sent; the broadcast goes out even when
            // compression failed.
            boolean isSuccess =bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();
            Uri uri = Uri.fromFile(file);
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
            if(isSuccess){
                return true;
            }else{
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    static private boolean saveImageToGalleryQ(Context context, Bitmap bitmap) {
        // One timestamp gives the display name and, divided by 1000, the seconds-based added,
        // modified and expiry times, with expiry one day ahead.
        long timeStamp = System.currentTimeMillis();
        String fileName = timeStamp + ".png";
        String filePath = getBitmapFileDir();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, filePath);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME,fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE,"image/png");
        values.put(MediaStore.MediaColumns.DATE_ADDED,timeStamp / 1000);
        values.put(MediaStore.MediaColumns.DATE_MODIFIED,timeStamp / 1000);
        values.put(MediaStore.MediaColumns.DATE_EXPIRES,(timeStamp + DateUtils.DAY_IN_MILLIS) / 1000);
        // IS_PENDING 1 hides the row from other apps while the bytes are written, and DATE_EXPIRES
        // lets the system discard the row if it is never published.
        values.put(MediaStore.MediaColumns.IS_PENDING,1);
        ContentResolver resolver = context.getContentResolver();
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,values);

        OutputStream outputStream = null;
        try {
            outputStream = resolver.openOutputStream(uri);
            // The stream is closed and an IOException thrown so the shared catch handles a
            // compression failure like any other error.
            if(!bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)){
                outputStream.close();
                throw new IOException("Bitmap compression failed");
            }
            outputStream.close();
            // Publishing reuses the cleared values: IS_PENDING goes to 0 and DATE_EXPIRES to null,
            // so the image becomes visible and is kept.
            values.clear();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            values.putNull(MediaStore.MediaColumns.DATE_EXPIRES);
            resolver.update(uri, values, null, null);
            return true;
        }catch (Exception e) {
            // The two-argument delete that takes a Bundle exists only from Android 11 (R). On Q a
            // failed pending row is therefore not deleted here and is left to its expiry time.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
                resolver.delete(uri, null);
            }
            return false;
        }
    }
}

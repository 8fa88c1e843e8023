/*
 * Loads an image with Glide from a local path or a URL, then either sets it as the device
 * wallpaper or saves it to the gallery through FileUtils, reporting the outcome to the
 * ImageManagerBack given to init. The loaded bitmap, its path, its type and whether it came from
 * the local entry point are kept in static fields, because the save may run later from
 * onRequestPermissionsResult, after the user answers a storage permission prompt. Results are sent
 * as codes: 0 success, 1 save or wallpaper failure, 2 permission being requested, 3 image load
 * failure. init must be called first, since every method uses the stored Activity and callback.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;

import java.io.IOException;
import java.util.Locale;

public class ImageManager {
    /** 定义全局Activity 供App和SDK通信*/
    private static Activity _act = null;
    private static ImageManagerBack _back = null;
    /**
     * Together with _path, _strType and isLocal, this holds the latest loaded request and is
     * overwritten by each load. A later permission result saves and reports whatever the most
     * recent load stored; isLocal picks saveLocalImageBack over saveUrlImageBack.
     */
    private static Bitmap bitmap = null;
    private static String _path;
    private static String _strType;
    private static boolean isLocal = false;
    static public boolean init(Activity app ,ImageManagerBack back){
        _act = app;
        _back = back;
        return true;
    }
    /**
     * Saves at once when storage permission is not needed or both permissions are already held.
     * Otherwise it reports code 2 and asks for both permissions, leaving the save to
     * onRequestPermissionsResult.
     */
    static public void autoObtainLocationPermission() {
        // From Android 10 FileUtils saves through MediaStore, which needs no storage permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || ContextCompat.checkSelfPermission(_act, android.Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(_act, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            ImageManager.saveBitmap();
        } else {
            if(isLocal){
                // Code 2 goes out before the prompt appears. A final 0 or 1 follows only if the
                // user grants both permissions.
                _back.saveLocalImageBack(_path,_strType,2);
            }else{
                _back.saveUrlImageBack(_path,_strType,2);
            }
            // Request the storage permissions; the result arrives in onRequestPermissionsResult
            androidx.core.app.ActivityCompat.requestPermissions(_act, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE,
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    10086);
        }
    }
    /**
     * Only request code 10086, the one passed to requestPermissions above, is handled.
     */
    static public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        if (requestCode == 10086) {
            // The read and write results must both be granted, in the order they were requested,
            // for the save to run.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                ImageManager.saveBitmap();
            } else {
                // On denial no further result code is sent. The app's system details screen is
                // opened instead, so the user can grant storage access there.
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", _act.getApplicationContext().getPackageName(), null);
                intent.setData(uri);
                _act.startActivity(intent);
            }
        }
    }
    /**
     * Reports 0 when FileUtils wrote the image and 1 otherwise, including when no bitmap has been
     * loaded.
     */
    static public void saveBitmap() {
        if(FileUtils.saveBitmap(_act,bitmap)){
            if(isLocal){
                _back.saveLocalImageBack(_path,_strType,0);
            }else{
                _back.saveUrlImageBack(_path,_strType,0);
            }
        }else{
            if(isLocal){
                _back.saveLocalImageBack(_path,_strType,1);
            }else{
                _back.saveUrlImageBack(_path,_strType,1);
            }
        }
    }
    static public boolean saveLocalImage(final String path,final String strType){
        // Glide loads asynchronously. The listener reports a load failure as code 3, and the
        // target below receives the decoded bitmap; the method's return value is always false.
        com.bumptech.glide.Glide.with(_act).asBitmap().load(path).listener(new RequestListener<Bitmap>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                _back.saveLocalImageBack(path,strType,3);
                return false;
            }

            @Override
            public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {

                // Returning false lets Glide go on to deliver the bitmap to the target.
                return false;
            }
        }).into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                // The request data is stored before dispatch, because setWallpaper and the save
                // path read it only from the static fields.
                bitmap = resource;
                isLocal = true;
                _path = path;
                _strType = strType;
                // Locale.ROOT keeps the lowercase comparison independent of the device language,
                // so "Wallpaper" or "WALLPAPER" also sets the wallpaper; any other type saves to
                // the gallery.
                if(TextUtils.equals(strType.toLowerCase(Locale.ROOT),"wallpaper")){
                    ImageManager.setWallpaper();
                }else{
                    ImageManager.autoObtainLocationPermission();
                }
            }
        });
        return false;
    }

    /**
     * Same flow as saveLocalImage, except that isLocal is set false so that results go to
     * saveUrlImageBack.
     */
    static public boolean saveUrlImage(final String path,final String strType) {
        com.bumptech.glide.Glide.with(_act).asBitmap().load(path).listener(new RequestListener<Bitmap>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                _back.saveUrlImageBack(path,strType,3);
                return false;
            }
            @Override
            public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                return false;
            }
        }).into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                bitmap = resource;
                isLocal = false;
                _path = path;
                 _strType = strType;
                if(TextUtils.equals(strType.toLowerCase(Locale.ROOT),"wallpaper")){
                    ImageManager.setWallpaper();
                }else{
                    ImageManager.autoObtainLocationPermission();
                }
            }
        });
        return false;
    }
    /**
     * Needs no storage permission. It replaces the wallpaper with the loaded bitmap and reports 0,
     * or 1 if WallpaperManager throws IOException.
     */
    static public void setWallpaper(){
        WallpaperManager wm = WallpaperManager.getInstance(_act);
        try {
            wm.setBitmap(bitmap);

            if(isLocal){
                _back.saveLocalImageBack(_path,_strType,0);
            }else{
                _back.saveUrlImageBack(_path,_strType,0);
            }
        } catch (IOException e) {
            e.printStackTrace();
            if(isLocal){
                _back.saveLocalImageBack(_path,_strType,1);
            }else{
                _back.saveUrlImageBack(_path,_strType,1);
            }
        }

    }
}

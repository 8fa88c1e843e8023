package org.cocos2dx.javascript;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import com.android.billingclient.api.e_2;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Runs the app: starts AppActivity and makes the calls that the game's scripts make, printing AppActivity's callbacks.
 * mvn -q test -Dtest=AppExample -Dimage=/abs/a.png -Durl=http://127.0.0.1:8000/a.png [-Dproducts=id:price:currency,...]
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();

        // The store's part: the products that the billing stand-in sells.
        JSONArray ids = new JSONArray();
        for (String product : System.getProperty("products", "gem:$0.99:USD,coin:$1.99:USD").split(",")) {
            String[] fields = product.split(":");
            e_2.addProduct(fields[0], fields[1], fields[2]);
            ids.put(fields[0]);
        }
        InAppPurchases.allProduct(ids.toString());
        InAppPurchases.purchase(ids.getString(0));
        InAppPurchases.restore(ids.getString(0));

        String image = System.getProperty("image");
        ImageManager.saveLocalImage(image, "album");
        ImageManagerTest.await("saveLocalImageBack(" + image + ",album,");
        // The user grants the storage permissions that ImageManager asked for.
        shadowOf(activity.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        int granted = PackageManager.PERMISSION_GRANTED;
        activity.onRequestPermissionsResult(10086, new String[]{READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE}, new int[]{granted, granted});
        ImageManagerTest.await("saveLocalImageBack(" + image + ",album,0)");

        ImageManager.saveUrlImage(System.getProperty("url"), "wallpaper");
        ImageManagerTest.await("saveUrlImageBack(");
    }
}

package org.cocos2dx.javascript;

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
        Robolectric.buildActivity(AppActivity.class).setup().get();

        // The store's part: the products that the billing stand-in sells.
        JSONArray ids = new JSONArray();
        for (String product : System.getProperty("products", "gem:$0.99:USD,coin:$1.99:USD").split(",")) {
            // Each entry needs the form id:price:currency, e.g. gem:$0.99:USD; fewer than three
            // fields throws ArrayIndexOutOfBoundsException.
            String[] fields = product.split(":");
            e_2.addProduct(fields[0], fields[1], fields[2]);
            ids.put(fields[0]);
        }
        InAppPurchases.allProduct(ids.toString());
        // Nothing is paid, so InAppPurchasesTest's cases say this logs purchaseFailed with
        // User_Cancel and the restore logs Acknowledge_Failed.
        InAppPurchases.purchase(ids.getString(0));
        InAppPurchases.restore(ids.getString(0));

        String image = System.getProperty("image");
        ImageManager.saveLocalImage(image, "album");
        ImageManagerTest.await("saveLocalImageBack(");

        ImageManager.saveUrlImage(System.getProperty("url"), "wallpaper");
        ImageManagerTest.await("saveUrlImageBack(");
    }
}

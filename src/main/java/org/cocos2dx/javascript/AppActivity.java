/*
 * An activity that hands itself to ImageManager and InAppPurchases, as both the context they work
 * with and the receiver of their results, then turns each result into one log line. Each line is
 * the callback name followed by its arguments in parentheses. The tests find results by matching
 * the start of these lines, so changing the format breaks them.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

/** Starts the helpers; the engine's script bridge that would receive the callbacks is not part of this project, so they are logged. */
public class AppActivity extends Activity implements ImageManagerBack, InAppPurchasesBack {
    /**
     * The tests filter ShadowLog by this tag, so renaming it leaves their await and callbacks
     * helpers with nothing to find.
     */
    protected static String TAG = "AppActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageManager.init(this, this);
        // InAppPurchasesTest shows that a product query asked before this runs is answered once it
        // runs.
        InAppPurchases.init(this, this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // ImageManagerTest expects this to resume a save that waited for storage permission
        // (request code 10086), or to open the app's settings when a permission is denied.
        ImageManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void saveLocalImageBack(String path, String type, int code) {
        // The tests expect code 0 for a finished save, 2 when permission had to be asked first,
        // and 3 when the image failed to load.
        Log.d(TAG, String.format("saveLocalImageBack(%s,%s,%d)", path, type, code));
    }

    @Override
    public void saveUrlImageBack(String path, String type, int code) {
        Log.d(TAG, String.format("saveUrlImageBack(%s,%s,%d)", path, type, code));
    }

    @Override
    public void purchaseOk(int type, String productID, String orderID) {
        Log.d(TAG, String.format("purchaseOk(%d,%s,%s)", type, productID, orderID));
    }

    @Override
    public void purchaseFailed(String productID, int code, String message) {
        Log.d(TAG, String.format("purchaseFailed(%s,%d,%s)", productID, code, message));
    }

    @Override
    public void purchaseAlreadyOwned(String productID) {
        Log.d(TAG, String.format("purchaseAlreadyOwned(%s)", productID));
    }

    @Override
    public void allProductDetails(String json) {
        Log.d(TAG, String.format("allProductDetails(%s)", json));
    }
}

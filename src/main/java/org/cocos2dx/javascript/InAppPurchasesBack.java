/*
 * Results of InAppPurchases calls, implemented by AppActivity, which logs each one.
 */
package org.cocos2dx.javascript;

public interface InAppPurchasesBack {
    void purchaseOk(int type, String productID, String orderID);
    void purchaseFailed(String productID, int code, String message);
    void purchaseAlreadyOwned(String productID);
    void allProductDetails(String json);
}

/*
 * Links the game layer to Google Play Billing through static state. init stores the Activity and
 * callback, builds billingClient with a listener for purchase results and calls
 * establishConnection; every result then goes to purchasesBack, which every call site checks for
 * null. A purchase fetches the product's details first and only then launches the purchase flow.
 * Both new purchases and restores pass through verifySubPurchase, which reports purchaseOk with
 * type 1 or 2. Product lists given to allProduct wait in jsonProductIDs until setup has succeeded.
 * DebugMode skips billing entirely and reports fixed order strings.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.a;
import com.android.billingclient.api.e_2;
import com.android.billingclient.api.g_2;
import com.android.billingclient.api.h_2;
import com.android.billingclient.api.i;
import com.android.billingclient.api.k;
import com.android.billingclient.api.l;
import com.android.billingclient.api.o;
import com.android.billingclient.api.p;
import com.android.billingclient.api.q;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class InAppPurchases {
    /**
     * Debug mode
     */
    public static Boolean DebugMode = false;
    protected static String TAG = "InAppPurchases";
    /**
     * Defines the global Activity instance, used to communicate InAppPurchases requests and responses between the SDK and cocos.
     */
    public static Activity context = null;
    /**
     * With no callback set, every result is silently dropped.
     */
    public static InAppPurchasesBack purchasesBack = null;
    /**
     * Current purchases Product ID
     */
    public static String productID = "";
    /**
     * Defines the connection status of the Google Play Billing service.
     */
    protected static Boolean billingSetupFinished = false;
    /**
     * Assigned only in init and shared by every billing call, so calling any other method first
     * would use an unset field.
     */
    protected static e_2 billingClient;
    /**
     * The pending JSON array of product IDs for the bulk details query. allProduct sets it, and
     * the query's listener clears it whatever the result.
     */
    protected static String jsonProductIDs = null;
    /**
     * Builds one product entry from an ID and a type such as "inapp"; both the bulk query and the
     * single-product query use it.
     */
    protected static p.b_2 buildProduct(String productID, String productType)
    {
        return p.b_2.a()
                .b(productID)
                .c(productType)
                .a();
    }
    /**
     * Logs the purchase between start and end marker lines labelled with message.
     * verifySubPurchase calls it once when the acknowledgement is sent and again when it succeeds.
     */
    private static void dumpPurchase(Purchase purchase, String message)
    {
        Log.d(TAG, String.format("--------%s(start)--------", message));
        Log.d(TAG, "Purchase Time: " +purchase.f());
        Log.d(TAG, "Purchase OrderID: " +purchase.a());
        Log.d(TAG, String.format("--------%s(end)--------", message));
    }
    /**
     * Adds backslash escapes for backslashes, control characters and both quote kinds, so the
     * string can sit inside a quoted literal. The backslash is replaced first; otherwise the
     * backslashes added by later steps would be doubled again. Example: a"b becomes a\"b.
     */
    public static String escape(String string)
    {
        string = string.replace("\\", "\\\\");
        string = string.replace("\t", "\\t");
        string = string.replace("\b", "\\b");
        string = string.replace("\n", "\\n");
        string = string.replace("\r", "\\r");
        string = string.replace("\f", "\\f");
        string = string.replace("'", "\\'");
        string = string.replace("\"", "\\\"");
        return string;
    }
    /**
     * On a zero setup result, marks setup finished and runs any product-details query that
     * allProduct queued before the connection was ready.
     */
    protected static void establishConnection()
    {
        Log.d(TAG, String.format("%s.establishConnection()", TAG));
        billingClient.f(new g_2() {
            @Override
            public void a(i billingResult) {
                Log.d(TAG, "onBillingSetupFinished() ResponseCode:" + billingResult.b());
                if (billingResult.b() == 0) {
                    InAppPurchases.billingSetupFinished = true;
                    if (jsonProductIDs != null)
                        queryProductDetails();
                } else {
                    InAppPurchases.billingSetupFinished = false;
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                Log.d(TAG, "onBillingServiceDisconnected() ");
                // Reconnects at once and marks setup unfinished, so purchase and restore report
                // Billing_Setup_Error until a later setup result of 0.
                establishConnection();
                InAppPurchases.billingSetupFinished = false;
            }
        });
    }
    /**
     * Initializes the InAppPurchases class and sets the object to use for callbacks.
     * @param act the Activity used to launch purchase flows
     * @param back the callback receiver
     */
    static public void init(Activity act, InAppPurchasesBack back)
    {
        Log.d(TAG, String.format("%s.init()", TAG));
        context = act;
        purchasesBack = back;
        // The listener given here maps the result: 0 with a non-null list sends each purchase to
        // verifySubPurchase as type 1. Other outcomes are reported against productID, the last ID
        // passed to purchase, because no ID is taken from the result in those branches.
        billingClient = e_2.c(act).b()
            .c(new o() {
                @Override
                public void a(i billingResult, List<Purchase> purchases) {
                    int responseCode = billingResult.b();
                    // 0: OK, 7: item already owned, 1: user canceled
                    if (responseCode == 0 && purchases != null) {
                        for (Purchase purchase : purchases) {
                            verifySubPurchase(purchase, 1);
                        }
                    } else if (responseCode == 7) {
                        if (purchasesBack != null)
                            purchasesBack.purchaseAlreadyOwned(productID);
                    } else if (billingResult.b() == 1) {
                        if (purchasesBack != null)
                            purchasesBack.purchaseFailed(productID, billingResult.b(), "User_Cancel");
                    } else {
                        if (purchasesBack != null)
                            purchasesBack.purchaseFailed(productID, billingResult.b(), "Unknown");
                    }
                }

            }).a();
        // establishConnection must follow the assignment above, because it calls methods on
        // billingClient.
        establishConnection();
    }
    /**
     * Wraps the single product's details into the flow parameters and starts the flow on the
     * stored Activity. Nothing is returned or reported here.
     */
    private static void launchPurchaseFlow(k productDetails)
    {
        Log.d(TAG, String.format("%s.launchPurchaseFlow(\"%s\")", TAG, productDetails.b()));
        com.google.common.collect.ImmutableList<h_2.b_2> productDetailsParamsList =
                com.google.common.collect.ImmutableList.of(
                        h_2.b_2.a()
                                .b(productDetails)
                                .a()
                );
        h_2 billingFlowParams = h_2.a()
            .b(productDetailsParamsList)
            .a();
        billingClient.b(context, billingFlowParams);
    }
    /**
     * Attempts the initiate a google play "InApp" purchase.
     *
     * @param productID A String containing the product ID for an item.
     */
    static public void purchase(String productID)
    {
        Log.d(TAG, String.format("%s.purchase(\"%s\")", TAG, productID));
        // In DebugMode no billing call is made, and success is reported at once as type 1 with a
        // fixed order string. Otherwise the product type is always "inapp".
        if (DebugMode == true)
        {
            if (purchasesBack != null)
                purchasesBack.purchaseOk(1, productID, "0000-DebugMode-00000");
        }
        else
            purchase(productID, "inapp");
    }
    /**
     * Returns the details for all requested ProductID(s).
     * purchasesBack.allProductDetails(JSONArray)
     */
    protected static void queryProductDetails()
    {
        // Without queued IDs there is nothing to query, so repeated setup callbacks do nothing
        // once the list has been consumed.
        if (jsonProductIDs==null)
            return;
        Log.d(TAG, String.format("%s.queryProductDetails(\"%s\")", TAG, jsonProductIDs));
        List<p.b_2> productList = new ArrayList<>();
        try {
            // jsonProductIDs must be a JSON array of strings; for example, ["gem_10","gem_50"]
            // gives two "inapp" entries. Malformed JSON is only logged by the catch below, and the
            // IDs stay queued for the next successful setup.
            JSONArray jsonArray = new JSONArray(jsonProductIDs);
            int len = jsonArray.length();
            for (int i=0;i<len;i++)
                productList.add(buildProduct(jsonArray.getString(i), "inapp"));
            l productDetailsResponseListener =
                    new l() {
                        @Override
                        public void a(i billingResult, List<k> productDetailsList) {
                            if (billingResult.b() == 0)
                            {
                                // Each product becomes a map with productID, price and currency.
                                // The maps are serialised as a JSON array and escaped before
                                // reaching allProductDetails. A non-zero result sends nothing to
                                // the callback.
                                List<Map<String,String>> jsonList = new ArrayList<>();
                                for (int i=0;i<productDetailsList.size();i++)
                                {
                                    k productDetail = productDetailsList.get(i);
                                    Map<String, String> jsonDetail = new HashMap<String, String>();
                                    jsonDetail.put("productID", productDetail.b());
                                    jsonDetail.put("price", productDetail.a().a());
                                    jsonDetail.put("currency", productDetail.a().b());
                                    jsonList.add(jsonDetail);
                                }
                                JSONArray jsonArray  = new JSONArray(jsonList);
                                Log.d(TAG, String.format("%s.queryProductDetails(\"%s\") - %s", TAG, jsonProductIDs, jsonArray.toString()));
                                if (purchasesBack != null)
                                    purchasesBack.allProductDetails(escape(jsonArray.toString()));
                            }
                            // Cleared on every result, so a failed query is not retried until
                            // allProduct is called again.
                            jsonProductIDs = null;
                        }
                    };

            p queryProductDetailsParams =
                    p.a()
                            .b(
                                    productList)
                            .a();

            billingClient.d(
                    queryProductDetailsParams,
                    productDetailsResponseListener);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Requests the details for the given product IDs, now or once billing setup has finished.
     *
     * @param productID A JSON array String containing the product IDs.
     */
    static public void allProduct(String productID)
    {
        Log.d(TAG, String.format("%s.allProduct(\"%s\")", TAG, productID));
        // The IDs are stored even before setup finishes, so the setup listener sends the query
        // once connected. A second call before then replaces the first list.
        jsonProductIDs = productID;
        if (billingSetupFinished == true) {
            queryProductDetails();
        }
    }
    /**
     * Restores the purchased google play "InApp" items.
     *
     * @param productID A String containing the product ID for an item.
     */
    static public void restore(String productID)
    {
        Log.d(TAG, String.format("%s.restore(\"%s\")", TAG, productID));
        if (DebugMode == true)
        {
            if (purchasesBack != null)
                purchasesBack.purchaseOk(2, productID, "111111-DebugMode-1111");
        }
        else
        {
            // Restore needs finished setup; otherwise it fails at once with code -1.
            if (billingSetupFinished == false) {
                if (purchasesBack != null)
                    purchasesBack.purchaseFailed(productID, -1, "Billing_Setup_Error");
                return;
            }
            // Queries "inapp" purchases. A non-zero result or an empty list reports
            // Acknowledge_Failed. Each purchase passing the state check goes to verifySubPurchase
            // as type 2, so one restore may report purchaseOk several times, or nothing at all if
            // none pass.
            q queryPurchasesParams = q.a().b("inapp").a();
            billingClient.e(queryPurchasesParams, (billingResult, list) -> {
                if (billingResult.b() == 0)
                {
                    if (list.size() == 0)
                    {
                        if (purchasesBack != null)
                            purchasesBack.purchaseFailed(productID, billingResult.b(), "Acknowledge_Failed");
                    }
                    else
                    {
                        for (Purchase purchase : list) {
                            // 1: purchased state
                            if (purchase.e() == 1)
                                verifySubPurchase(purchase, 2);
                        }
                    }
                }
                else
                {
                    if (purchasesBack != null)
                        purchasesBack.purchaseFailed(productID, billingResult.b(), "Acknowledge_Failed");
                }
            });
        }
    }
    /**
     * On a zero result, reports purchaseOk once for each entry of the purchase's purchase_skus
     * list, passing the type it was given (1 purchase, 2 restore). A non-zero result is reported
     * as Acknowledge_Failed against the static productID.
     */
    private static void verifySubPurchase(Purchase purchases, int type)
    {
        Log.d(TAG, String.format("%s.verifySubPurchase(%d)", TAG, type));
        a acknowledgePurchaseParams =
                a.b()
                        .b(purchases.g())
                        .a();
        billingClient.a(acknowledgePurchaseParams, billingResult -> {
            if (billingResult.b() == 0)
            {
                dumpPurchase(purchases, "acknowledgePurchase");
                if (purchasesBack != null) {
                    List<String> purchase_skus = purchases.d();
                    for (int i = 0; i < purchase_skus.size(); i++)
                        purchasesBack.purchaseOk(type, purchase_skus.get(i), purchases.a());
                }
            }
            else
            {
                if (purchasesBack!= null)
                    purchasesBack.purchaseFailed(productID, billingResult.b(), "Acknowledge_Failed");
            }
        });
        dumpPurchase(purchases, "verifySubPurchase");
    }
    /**
     * Attempts the initiate a google play "InApp" purchase.
     *
     * @param productID   A String containing the product ID for an item.
     * @param productType A String representing the product type for the purchase, e.g. “inapp” or “subs”(in lower case letters).
     */
    static public void purchase(String productID, String productType)
    {
        Log.d(TAG, String.format("%s.purchase(\"%s\",\"%s\")", TAG, productID, productType));
        // Stored statically because the details listener below and the listener from init both
        // report failures against it. A second purchase before the first finishes overwrites it.
        InAppPurchases.productID = productID;
        if (!billingSetupFinished)
        {
            if (purchasesBack != null)
                purchasesBack.purchaseFailed(InAppPurchases.productID, -1, "Billing_Setup_Error");
            return;
        }
        // Reports Product_Details_Failed for a non-zero result and Product_List_Empty for no
        // details. On success, only the first returned details start the purchase flow.
        l productDetailsResponseListener =
                new l() {
                    @Override
                    public void a(i billingResult, List<k> productDetailsList) {
                        if (billingResult.b() != 0)
                        {
                            if (purchasesBack != null)
                                purchasesBack.purchaseFailed(InAppPurchases.productID, billingResult.b(), "Product_Details_Failed");
                        }
                        else
                        {
                            if (productDetailsList.size() == 0)
                            {
                                if (purchasesBack != null)
                                    purchasesBack.purchaseFailed(InAppPurchases.productID, billingResult.b(), "Product_List_Empty");
                            }
                            else
                                launchPurchaseFlow(productDetailsList.get(0));
                        }
                    }
                };

        queryProductDetails(InAppPurchases.productID, productType, productDetailsResponseListener);
    }
    /**
     * The single-product query used by purchase. It neither reads nor clears jsonProductIDs, so a
     * queued bulk query is unaffected.
     */
    private static void queryProductDetails(String productID, String productType, l listener)
    {
        Log.d(TAG, String.format("%s.queryProductDetails(\"%s\",\"%s\")", TAG, productID, productType));
        p queryProductDetailsParams =
                p.a()
                        .b(
                                com.google.common.collect.ImmutableList.of(
                                        buildProduct(productID,productType)
                                )
                        )
                        .a();
        billingClient.d(queryProductDetailsParams, listener);
    }

}

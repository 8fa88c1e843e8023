package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;

import com.android.billingclient.api.e_2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InAppPurchasesTest {
    @Before
    public void setUp() {
        e_2.reset();
        e_2.addProduct("gem", "$0.99", "USD");
        e_2.addProduct("coin", "1'99 €", "EUR");
        // These statics outlive a test, so a previous test's setup or stored query would otherwise
        // carry over.
        InAppPurchases.billingSetupFinished = false;
        InAppPurchases.jsonProductIDs = null;
    }

    @After
    public void tearDown() {
        InAppPurchases.DebugMode = false;
    }

    private static void start() {
        Robolectric.buildActivity(AppActivity.class).setup();
    }

    /** AppActivity's callback lines, in order. */
    private static List<String> callbacks() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppActivity")) lines.add(item.msg);
        return lines;
    }

    @Test
    public void productDetails() {
        start();
        // sword is not in the catalog, so only gem and coin come back, in the order asked; quotes
        // in the JSON arrive backslash-escaped, and the apostrophe in 1'99 € too.
        InAppPurchases.allProduct("[\"gem\",\"coin\",\"sword\"]");
        assertEquals(Arrays.asList("allProductDetails([{\\\"productID\\\":\\\"gem\\\",\\\"price\\\":\\\"$0.99\\\",\\\"currency\\\":\\\"USD\\\"},"
                + "{\\\"productID\\\":\\\"coin\\\",\\\"price\\\":\\\"1\\'99 €\\\",\\\"currency\\\":\\\"EUR\\\"}])"), callbacks());
    }

    @Test
    public void productDetailsAskedBeforeSetupAreAnsweredOnStart() {
        InAppPurchases.allProduct("[\"gem\"]");
        assertEquals(0, callbacks().size());
        start();
        // The query stored before start is answered once setup finishes, giving exactly one line.
        assertEquals(1, callbacks().size());
    }

    @Test
    public void purchaseUnpaidIsCanceled() {
        start();
        InAppPurchases.purchase("gem");
        // e_2 answers an unpaid flow with 1, which comes back as code 1 with User_Cancel.
        assertEquals(Arrays.asList("purchaseFailed(gem,1,User_Cancel)"), callbacks());
    }

    @Test
    public void paidPurchaseIsAcknowledgedThenOwned() {
        start();
        e_2.payNextFlow();
        InAppPurchases.purchase("gem");
        InAppPurchases.purchase("gem");
        // The first flow is paid, giving order GPA.0000-1 and type 1; the second finds gem owned,
        // which e_2 answers with 7.
        assertEquals(Arrays.asList("purchaseOk(1,gem,GPA.0000-1)", "purchaseAlreadyOwned(gem)"), callbacks());
    }

    @Test
    public void purchaseErrors() {
        start();
        // An unknown product gives code 0 with Product_List_Empty; then setupResponse 3 makes the
        // second start's setup fail, after which purchase and restore both report -1.
        InAppPurchases.purchase("sword");
        e_2.setupResponse = 3;
        start();
        InAppPurchases.purchase("gem", "inapp");
        InAppPurchases.restore("gem");
        assertEquals(Arrays.asList("purchaseFailed(sword,0,Product_List_Empty)", "purchaseFailed(gem,-1,Billing_Setup_Error)",
                "purchaseFailed(gem,-1,Billing_Setup_Error)"), callbacks());
    }

    @Test
    public void restore() {
        start();
        // With nothing owned, restore reports code 0 with Acknowledge_Failed; after a paid
        // purchase it reports type 2 with the same order id.
        InAppPurchases.restore("gem");
        e_2.payNextFlow();
        InAppPurchases.purchase("gem");
        InAppPurchases.restore("gem");
        assertEquals(Arrays.asList("purchaseFailed(gem,0,Acknowledge_Failed)", "purchaseOk(1,gem,GPA.0000-1)",
                "purchaseOk(2,gem,GPA.0000-1)"), callbacks());
    }

    @Test
    public void debugModeAnswersAtOnce() {
        start();
        // DebugMode answers without billing, using fixed debug order ids: type 1 for purchase and
        // 2 for restore.
        InAppPurchases.DebugMode = true;
        InAppPurchases.purchase("gem");
        InAppPurchases.restore("gem");
        assertEquals(Arrays.asList("purchaseOk(1,gem,0000-DebugMode-00000)", "purchaseOk(2,gem,111111-DebugMode-1111)"), callbacks());
    }
}

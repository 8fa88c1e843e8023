// Stand-in for the Play Billing client (the billing service is not rebuilt here). It answers at once on the
// caller's thread from a store kept in memory: a catalog that the example and the tests fill with addProduct,
// and the purchases made. It answers unpaid: only a test's own call of payNextFlow makes the next flow paid.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class e_2 {
    public interface PurchasesResponseListener { void a(i billingResult, List<Purchase> purchases); }
    public interface AcknowledgeResponseListener { void a(i billingResult); }

    private static final Map<String, k> catalog = new LinkedHashMap<>();
    private static final List<Purchase> owned = new ArrayList<>();
    private static boolean paid = false;
    /** The answer to startConnection: 0 OK, another code makes setup fail. */
    public static int setupResponse = 0;

    public static void addProduct(String productId, String price, String currency) {
        catalog.put(productId, new k(productId, price, currency));
    }
    public static void payNextFlow() { paid = true; }
    public static void reset() {
        catalog.clear();
        owned.clear();
        paid = false;
        setupResponse = 0;
    }

    private final o listener;
    private e_2(o listener) { this.listener = listener; }

    public static Builder c(Context context) { return new Builder(); }
    public static class Builder {
        private o listener;
        public Builder b() { return this; }
        public Builder c(o listener) { this.listener = listener; return this; }
        public e_2 a() { return new e_2(listener); }
    }

    /**
     * Never calls onBillingServiceDisconnected, which Play Billing calls when its connection
     * drops.
     */
    public void f(g_2 stateListener) { stateListener.a(new i(setupResponse)); }

    public void d(p params, l detailsListener) {
        List<k> details = new ArrayList<>();
        for (p.b_2 product : params.products) {
            if (catalog.containsKey(product.id)) details.add(catalog.get(product.id));
        }
        detailsListener.a(new i(0), details);
    }

    /**
     * The activity is ignored and no purchase screen opens, unlike Play Billing.
     */
    public void b(Activity activity, h_2 params) {
        String productId = params.products.get(0).details.b();
        for (Purchase purchase : owned) {
            if (purchase.d().contains(productId)) { listener.a(new i(7), null); return; }
        }
        if (!paid) { listener.a(new i(1), null); return; }
        paid = false;
        Purchase purchase = new Purchase(productId, owned.size() + 1);
        owned.add(purchase);
        listener.a(new i(0), Collections.singletonList(purchase));
    }

    public void e(q params, PurchasesResponseListener purchasesListener) {
        // The query is ignored, and all purchases made are answered, unlike Play Billing, which
        // answers the asked type only.
        purchasesListener.a(new i(0), new ArrayList<>(owned));
    }

    public void a(a params, AcknowledgeResponseListener acknowledgeListener) {
        for (Purchase purchase : owned) {
            if (purchase.g().equals(params.token)) { acknowledgeListener.a(new i(0)); return; }
        }
        acknowledgeListener.a(new i(8));
    }
}

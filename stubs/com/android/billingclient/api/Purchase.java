// Stand-in for Play Billing's purchase (see e_2): state 1 is purchased.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public class Purchase {
    private final List<String> products;
    private final String orderId, token;
    private final long time = System.currentTimeMillis();
    Purchase(String productId, int number) {
        products = Collections.singletonList(productId);
        orderId = "GPA.0000-" + number;
        token = "token-" + number + "-" + productId;
    }
    public String a() { return orderId; }
    public List<String> d() { return products; }
    /**
     * Always 1; Play Billing purchases can also be pending.
     */
    public int e() { return 1; }
    public long f() { return time; }
    public String g() { return token; }
}

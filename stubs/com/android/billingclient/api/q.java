// Stand-in for Play Billing's purchases query (see e_2): the store holds one product type, so the type is not kept.
package com.android.billingclient.api;

public class q {
    public static Builder a() { return new Builder(); }
    public static class Builder {
        public Builder b(String type) { return this; }
        public q a() { return new q(); }
    }
}

// Stand-in for Play Billing's purchases query (see e_2): the product type.
package com.android.billingclient.api;

public class q {
    final String type;
    private q(String type) { this.type = type; }
    public static Builder a() { return new Builder(); }
    public static class Builder {
        private String type;
        public Builder b(String type) { this.type = type; return this; }
        public q a() { return new q(type); }
    }
}

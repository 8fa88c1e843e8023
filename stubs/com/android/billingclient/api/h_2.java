// Stand-in for Play Billing's flow parameters (see e_2): the product details to buy.
package com.android.billingclient.api;

import java.util.List;

public class h_2 {
    final List<b_2> products;
    private h_2(List<b_2> products) { this.products = products; }
    public static Builder a() { return new Builder(); }
    public static class Builder {
        private List<b_2> products;
        public Builder b(List<b_2> products) { this.products = products; return this; }
        /**
         * Builds without checks, so a null or empty list passes in this stub; Play Billing rejects
         * both.
         */
        public h_2 a() { return new h_2(products); }
    }

    public static class b_2 {
        final k details;
        private b_2(k details) { this.details = details; }
        public static Builder a() { return new Builder(); }
        public static class Builder {
            private k details;
            public Builder b(k details) { this.details = details; return this; }
            public b_2 a() { return new b_2(details); }
        }
    }
}

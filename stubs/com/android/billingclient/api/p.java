// Stand-in for Play Billing's product details query (see e_2): the ids asked for (the store holds one product type).
package com.android.billingclient.api;

import java.util.List;

public class p {
    final List<b_2> products;
    private p(List<b_2> products) { this.products = products; }
    public static Builder a() { return new Builder(); }
    public static class Builder {
        private List<b_2> products;
        public Builder b(List<b_2> products) { this.products = products; return this; }
        public p a() { return new p(products); }
    }

    public static class b_2 {
        final String id;
        private b_2(String id) { this.id = id; }
        public static Builder a() { return new Builder(); }
        public static class Builder {
            private String id;
            public Builder b(String id) { this.id = id; return this; }
            /**
             * The type is dropped; Play Billing keeps it per product.
             */
            public Builder c(String type) { return this; }
            public b_2 a() { return new b_2(id); }
        }
    }
}

// Stand-in for Play Billing's product details (see e_2): the id, and the offer's formatted price and currency.
package com.android.billingclient.api;

public class k {
    public static class Offer {
        private final String price, currency;
        Offer(String price, String currency) { this.price = price; this.currency = currency; }
        public String a() { return price; }
        public String b() { return currency; }
    }
    private final String productId;
    private final Offer offer;
    k(String productId, String price, String currency) {
        this.productId = productId;
        this.offer = new Offer(price, currency);
    }
    public Offer a() { return offer; }
    public String b() { return productId; }
}

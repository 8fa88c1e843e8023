// Stand-in for Play Billing's acknowledge parameters (see e_2): the purchase token.
package com.android.billingclient.api;

public class a {
    final String token;
    private a(String token) { this.token = token; }
    public static Builder b() { return new Builder(); }
    public static class Builder {
        private String token;
        public Builder b(String token) { this.token = token; return this; }
        public a a() { return new a(token); }
    }
}

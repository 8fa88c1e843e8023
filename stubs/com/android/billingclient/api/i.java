// Stand-in for Play Billing's result (see e_2): 0 OK, 1 user canceled, 7 already owned.
package com.android.billingclient.api;

public class i {
    private final int responseCode;
    public i(int responseCode) { this.responseCode = responseCode; }
    public int b() { return responseCode; }
}

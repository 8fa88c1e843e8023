// Stand-in for Play Billing's setup listener (see e_2).
package com.android.billingclient.api;

public interface g_2 {
    void a(i billingResult);
    void onBillingServiceDisconnected();
}

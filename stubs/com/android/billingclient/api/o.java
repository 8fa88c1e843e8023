// Stand-in for Play Billing's purchases listener (see e_2).
package com.android.billingclient.api;

import java.util.List;

public interface o {
    void a(i billingResult, List<Purchase> purchases);
}

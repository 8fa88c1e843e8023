// Stand-in for Play Billing's product details listener (see e_2).
package com.android.billingclient.api;

import java.util.List;

public interface l {
    void a(i billingResult, List<k> productDetailsList);
}

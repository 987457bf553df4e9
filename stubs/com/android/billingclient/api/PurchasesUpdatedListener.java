// Stand-in for Play Billing 3.x, which no registry here serves: billing is not rebuilt.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}

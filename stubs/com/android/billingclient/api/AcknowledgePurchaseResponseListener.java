// Stand-in for Play Billing 3.x, which no registry here serves: billing is not rebuilt.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}

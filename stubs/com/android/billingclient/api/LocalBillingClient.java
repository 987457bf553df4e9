// Stand-in for Play Billing 3.x, which no registry here serves: billing is not rebuilt.
// A local store: it sells what catalog.json beside this file lists, and every purchase flow ends
// unpaid (USER_CANCELED), so it owns nothing. Listeners run later on the main looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class LocalBillingClient extends BillingClient {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesListener;

    public LocalBillingClient(PurchasesUpdatedListener purchasesListener) {
        this.purchasesListener = purchasesListener;
    }

    static BillingResult result(int responseCode) {
        return BillingResult.newBuilder().setResponseCode(responseCode).build();
    }

    @Override
    public void startConnection(BillingClientStateListener listener) {
        // Reports setup as OK at once without binding to any service, unlike the real client,
        // which connects to Google Play first.
        handler.post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK)));
    }

    @Override
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> found = new ArrayList<>();
        try (InputStream in = LocalBillingClient.class.getResourceAsStream("catalog.json")) {
            JSONArray catalog = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (int i = 0; i < catalog.length(); i++) {
                SkuDetails details = new SkuDetails(catalog.getJSONObject(i).toString());
                if (details.getType().equals(params.getSkuType()) && params.getSkusList().contains(details.getSku())) {
                    found.add(details);
                }
            }
        } catch (IOException | JSONException e) {
            // A catalog that can't be read or parsed throws here rather than reaching the listener
            // as an error code.
            throw new IllegalStateException("catalog.json", e);
        }
        handler.post(() -> listener.onSkuDetailsResponse(result(BillingResponseCode.OK), found));
    }

    @Override
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        handler.post(() -> purchasesListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null));
        return result(BillingResponseCode.OK);
    }

    @Override
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK), new ArrayList<>());
    }

    @Override
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        // Reports OK for any token without checking it against an owned purchase, as
        // acknowledgePurchase below does too.
        handler.post(() -> listener.onConsumeResponse(result(BillingResponseCode.OK), params.getPurchaseToken()));
    }

    @Override
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        handler.post(() -> listener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK)));
    }
}

/*
 * Checks InappHelper against the game's interface by recording, as short strings in one list,
 * every callback and every store call that OwningStore sees, then comparing that list after idling
 * the main looper. Each test starts from openBilling, which registers coins_pack as a consumable
 * in-app product, no_ads as a non-consumable one and vip_month as a subscription. The names and
 * ids in the expected lines come from there. Tests that need owned purchases or a record of store
 * calls swap helper.billingClient for an OwningStore after draining the readiness callback.
 */
package com.dorleLia.tallking.game;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClient.SkuType;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.LocalBillingClient;
import com.android.billingclient.api.Purchase;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InappHelperTest {
    /** Plays the game's scripts: records every callback. */
    private final List<String> calls = new ArrayList<>();
    private final InappHelper.InappHelperInterface game = new InappHelper.InappHelperInterface() {
        public void get_inAPP_basic_info(String ime, String id, String cena, String title, String opis) {
            // Lines read "info name id price", "kupljen id name" and "status id owned name"; the
            // field order differs between callbacks.
            calls.add("info " + ime + " " + id + " " + cena);
        }
        public void get_inAPP_kupljen(String id, String ime) {
            calls.add("kupljen " + id + " " + ime);
        }
        public void get_inAPP_status_promenjen(String id, Boolean status, String ime) {
            calls.add("status " + id + " " + status + " " + ime);
        }
        public void BillingSpreman() {
            calls.add("spreman");
        }
        public void OnError() {
            calls.add("error");
        }
    };
    private InappHelper helper;

    /** The stand-in store, holding what a test says the player owns, and telling what it was asked. */
    private class OwningStore extends LocalBillingClient {
        /**
         * Returned by queryPurchases for in-app products only; any other type gets an empty list.
         */
        final List<Purchase> owned = new ArrayList<>();

        OwningStore() {
            // Hands the helper in as the purchases listener, so an OwningStore must be built after
            // openBilling has set helper.
            super(helper);
        }

        @Override
        public Purchase.PurchasesResult queryPurchases(String skuType) {
            return new Purchase.PurchasesResult(null, skuType.equals(SkuType.INAPP) ? owned : new ArrayList<>());
        }

        @Override
        public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
            calls.add("flow " + params.getSkuDetails().getSku());
            // Records first, then delegates, so the local flow still runs.
            return super.launchBillingFlow(activity, params);
        }

        @Override
        public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
            calls.add("consume " + params.getPurchaseToken());
            super.consumeAsync(params, listener);
        }

        @Override
        public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
            calls.add("acknowledge " + params.getPurchaseToken());
            super.acknowledgePurchase(params, listener);
        }
    }

    /**
     * Builds a purchase from JSON with an empty signature; the token is the product id prefixed
     * with t-, so coins_pack gets t-coins_pack.
     */
    private static Purchase purchase(String id, int state, boolean acknowledged) throws Exception {
        JSONObject json = new JSONObject().put("productId", id).put("purchaseToken", "t-" + id)
                .put("purchaseState", state).put("acknowledged", acknowledged);
        return new Purchase(json.toString(), "");
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    /**
     * Idles first so posted callbacks land, then returns and clears them, so each assertion sees
     * only what happened since the previous call.
     */
    private List<String> callsAfterIdle() {
        ShadowLooper.idleMainLooper();
        List<String> made = new ArrayList<>(calls);
        calls.clear();
        return made;
    }

    /** As the game's scripts do: create the helper with the activity, hand in the interface, register. */
    @Before
    public void openBilling() {
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // The activity is passed for both constructor arguments.
        helper = new InappHelper(activity, activity);
        helper.setInterstitialHelperInterface(game);
        helper.dodaj_inAPP("coins", "coins_pack", "inapp", true);
        helper.dodaj_inAPP("noads", "no_ads", "inapp", false);
        helper.dodaj_inAPP("vip", "vip_month", "subs", false);
    }

    @Test
    public void billingReadyThenDetailsOfEachProduct() {
        // Readiness arrives only once the looper runs, and product details only after
        // inAPP_IncijalizacijaPodataka: one line per product in registration order, with the
        // prices the local client reports.
        assertEquals(Arrays.asList("spreman"), callsAfterIdle());
        helper.inAPP_IncijalizacijaPodataka();
        assertEquals(Arrays.asList("info coins coins_pack $0.99", "info noads no_ads $2.99", "info vip vip_month $4.99"),
                callsAfterIdle());
    }

    @Test
    public void buyingLaunchesAFlowForAKnownProductOnlyAndACancelGrantsNothing() {
        // Drains the readiness callback so it does not land in the first assertion; the other
        // tests start the same way.
        callsAfterIdle();
        helper.billingClient = new OwningStore();
        helper.inAPP_Kupi("vip_month");
        // Neither gems_pack nor the name gems was registered, so no flow is launched for them; the
        // flow for vip_month brings no callback to the game either.
        helper.inAPP_Kupi("gems_pack");
        assertEquals(Arrays.asList("flow vip_month"), callsAfterIdle());
        helper.inAPP_Kupi_ime("coins");
        helper.inAPP_Kupi_ime("gems");
        assertEquals(Arrays.asList("flow coins_pack"), callsAfterIdle());
    }

    @Test
    public void paidPurchasesAreConsumedOrAcknowledgedThenGranted() throws Exception {
        callsAfterIdle();
        helper.billingClient = new OwningStore();
        // An unacknowledged consumable is consumed by its token before the game hears that it was
        // bought.
        helper.onPurchasesUpdated(result(BillingResponseCode.OK), Arrays.asList(purchase("coins_pack", Purchase.PurchaseState.PURCHASED, false)));
        assertEquals(Arrays.asList("consume t-coins_pack", "kupljen coins_pack coins"), callsAfterIdle());

        // A non-consumable is acknowledged instead of consumed.
        helper.onPurchasesUpdated(result(BillingResponseCode.OK), Arrays.asList(purchase("no_ads", Purchase.PurchaseState.PURCHASED, false)));
        assertEquals(Arrays.asList("acknowledge t-no_ads", "kupljen no_ads noads"), callsAfterIdle());

        // An already acknowledged purchase gives only a status line and no store call; the pending
        // purchase produces nothing at all.
        helper.onPurchasesUpdated(result(BillingResponseCode.OK), Arrays.asList(purchase("vip_month", Purchase.PurchaseState.PURCHASED, true),
                purchase("no_ads", Purchase.PurchaseState.PENDING, false)));
        assertEquals(Arrays.asList("status vip_month true vip"), callsAfterIdle());

        // An error with a null list reaches the game as OnError alone.
        helper.onPurchasesUpdated(result(BillingResponseCode.ERROR), null);
        assertEquals(Arrays.asList("error"), callsAfterIdle());
    }

    @Test
    public void ownedItemsAreRestoredTheSameWay() throws Exception {
        callsAfterIdle();
        OwningStore store = new OwningStore();
        helper.billingClient = store;
        store.owned.add(purchase("no_ads", Purchase.PurchaseState.PURCHASED, true));
        store.owned.add(purchase("coins_pack", Purchase.PurchaseState.PURCHASED, false));
        // Restoring treats owned purchases like new ones: the acknowledged no_ads gives a status
        // line, and the unacknowledged coins_pack is consumed and reported as bought.
        helper.inAPP_ima_li_kupljenih();
        assertEquals(Arrays.asList("status no_ads true noads", "consume t-coins_pack", "kupljen coins_pack coins"), callsAfterIdle());

        // remove(int) drops index 1, the coins_pack purchase, leaving only no_ads owned.
        store.owned.remove(1);
        // ITEM_ALREADY_OWNED with no list makes the helper query the store again, which now
        // reports only no_ads.
        helper.onPurchasesUpdated(result(BillingResponseCode.ITEM_ALREADY_OWNED), null);
        assertEquals(Arrays.asList("status no_ads true noads"), callsAfterIdle());
    }

    @Test
    public void itemStatusTellsWhetherTheStoreHoldsItAsPurchased() throws Exception {
        callsAfterIdle();
        // With the default local client nothing is owned, so no_ads reports false.
        helper.proveri_status_artikla("no_ads");
        assertEquals(Arrays.asList("status no_ads false noads"), callsAfterIdle());

        OwningStore store = new OwningStore();
        helper.billingClient = store;
        store.owned.add(purchase("no_ads", Purchase.PurchaseState.PURCHASED, true));
        store.owned.add(purchase("coins_pack", Purchase.PurchaseState.PENDING, false));
        helper.proveri_status_artikla("no_ads");
        // A pending purchase counts as not owned.
        helper.proveri_status_artikla("coins_pack");
        assertEquals(Arrays.asList("status no_ads true noads", "status coins_pack false coins"), callsAfterIdle());
    }
}

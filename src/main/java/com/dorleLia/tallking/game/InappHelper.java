/*
 * Wraps a Play Billing client for one activity. Products are registered with dodaj_inAPP, their
 * store details are fetched and reported, purchases are launched by store id or by registered ime,
 * and owned purchases are then consumed or acknowledged. The constructor connects at once, and an
 * OK setup sets isInitialized and calls BillingSpreman, so the listener must be set before setup
 * finishes. Results come back only through InappHelperInterface callbacks. Both onPurchasesUpdated
 * and the owned-purchase scan feed owned items into TryToAcknowledgePurchase, which chooses
 * consume or acknowledge from the registered product's isConsumable flag. The fields o_inApp,
 * m_inApp, skuList, listaKupovine and skuDetailsInapp carry state from a call to its asynchronous
 * response.
 */
package com.dorleLia.tallking.game;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

public class InappHelper implements PurchasesUpdatedListener {
    Activity activity;
    BillingClient billingClient;
    /**
     * Gates Loge: while true, every Loge message is written at error level under the tag "!!!".
     */
    boolean mTest = true;
    InappHelperInterface inappHelperInterface = null;

    /**
     * Becomes true only when billing setup reports OK; inAPP_ima_li_kupljenih does nothing until
     * then.
     */
    boolean isInitialized = false;
    /**
     * Holds the SKU details that subKupovina launches; it is written by the detail callbacks of
     * inAPP_Kupi and inAPP_Kupi_ime just before each launch.
     */
    SkuDetails skuDetailsInapp;

    /**
     * Registry filled by dodaj_inAPP. Lookups by google_ID or ime scan the whole list and keep the
     * last match, so with duplicates the later entry wins.
     */
    List<inApp_Artikal> inApp_lista = new ArrayList<>();



    /**
     * Ids sent to the detail query in GetInappDetails; inAPP_IncijalizacijaPodataka refills it
     * once for each product type.
     */
    List<String> skuList = new ArrayList<>();

    /**
     * One-element id list used for the detail query that comes before a purchase launch.
     */
    List<String> listaKupovine = new ArrayList<>();
    Context context;

    /**
     * Product chosen by the latest purchase request; its skuType decides which type the detail
     * query asks for.
     */
    inApp_Artikal o_inApp = new inApp_Artikal();
    /**
     * Product matched by the latest TryToAcknowledgePurchase; the consume and acknowledge
     * callbacks read its ime when they report.
     */
    inApp_Artikal m_inApp = new inApp_Artikal();

    ///INTERFEJS----------------------------
    public interface InappHelperInterface {
        /**
         * Called once for each SKU detail the store returns, with ime taken from the registry, or
         * "<x>" when no registered product has that SKU.
         */
        void get_inAPP_basic_info(String m_Ime, String m_ID, String m_Cena, String m_Title, String m_Description);
        /**
         * Called after a consume or an acknowledgement succeeds.
         */
        void get_inAPP_kupljen(String m_ID, String m_Ime);
        /**
         * Called by proveri_status_artikla with the looked-up state, and with true when a purchase
         * was already acknowledged.
         */
        void get_inAPP_status_promenjen(String m_ID, Boolean status, String ime);
        /**
         * Called once billing setup returns OK.
         */
        void BillingSpreman();
        /**
         * Called when a purchase update reports ERROR.
         */
        void OnError();



    }

    /**
     * Every billing callback goes to this listener, so set it before the connection started in the
     * constructor completes.
     */
    public void setInterstitialHelperInterface(InappHelperInterface inappHelperInterface) {
        this.inappHelperInterface = inappHelperInterface;
    }


    /**
     * Starts the billing connection right away. The activity is used both to build the client and
     * to launch purchase flows.
     */
    public InappHelper(Context context, Activity activity) {
        this.context=context;
        this.activity=activity;
        SetupBillingClient();


    }


    private void SetupBillingClient() {
        // Pending purchases are enabled and this object receives purchase updates through
        // onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(activity).enablePendingPurchases().setListener(this).build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Any other setup code leaves isInitialized false and sends no callback.
                if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // The billing client is ready. You can query purchases here.
                    isInitialized=true;
                    inappHelperInterface.BillingSpreman();
                }
            }
            // A disconnect is not handled: isInitialized stays as it was and no reconnect is
            // attempted.
            @Override
            public void onBillingServiceDisconnected() {

            }
        });
    }




    /**
     * Requests details for registered products, first those of type "inapp" and then those of type
     * "subs", compared without regard to case. A product with any other type is in neither query.
     * After each query is issued, the owned-purchase scan runs; because the queries are
     * asynchronous, the scan does not wait for the details.
     */
    public void inAPP_IncijalizacijaPodataka(){
        skuList.clear();
        for(inApp_Artikal inAp:inApp_lista){if(inAp.skuType.equalsIgnoreCase("inapp")){skuList.add(inAp.google_ID);}}
        GetInappDetails(BillingClient.SkuType.INAPP);

        inAPP_ima_li_kupljenih();


        skuList.clear();
        for(inApp_Artikal inAp:inApp_lista){if(inAp.skuType.equalsIgnoreCase("subs")){skuList.add(inAp.google_ID);}}
        GetInappDetails(BillingClient.SkuType.SUBS);

        inAPP_ima_li_kupljenih();

    }





    /**
     * Asks the store for the details of the ids in skuList of the given type, and reports each
     * result through get_inAPP_basic_info. Nothing is reported when the response is not OK or the
     * list is null.
     */
    public void GetInappDetails(String sku_Type){
        Loge("222'1");
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(sku_Type);
        billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult,List<SkuDetails> skuDetailsList) {
                Loge("222'2");
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null)
                {    Loge("222'3"+skuDetailsList.size()+skuList.size());

                    for (SkuDetails skuDetails : skuDetailsList)
                    {    Loge("222'4"+skuDetails.getSku()+"'");
                        // Stays "<x>" when no registered product has this SKU. Otherwise it ends
                        // as the ime of the last matching entry.
                        String ime="<x>";
                        for(inApp_Artikal inA:inApp_lista)
                        {    Loge(ime+"222'5"+skuDetails.getSku()+"'");if(inA.google_ID.equals(skuDetails.getSku())){ime=inA.ime;}}
                        Loge(ime+"222'"+skuDetails.getSku()+"'");

                        // Price is the formatted price string from SkuDetails, passed on
                        // unchanged.
                        inappHelperInterface.get_inAPP_basic_info(ime,skuDetails.getSku(),skuDetails.getPrice(),skuDetails.getTitle(),skuDetails.getDescription());
                    }
                }
            }
        });

    }

    /**
     * Purchase by store id. If the id is not registered, o_inApp remains a fresh default entry
     * whose skuType is "inapp", so the query is made as an in-app product.
     */
    public void inAPP_Kupi(String m_ID){
        o_inApp=new inApp_Artikal();
        for(inApp_Artikal i:inApp_lista){
            if(i.google_ID.equals(m_ID)){o_inApp=i;}
        }

        listaKupovine.clear();
        listaKupovine.add(m_ID);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(listaKupovine).setType(o_inApp.skuType);
        billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult,List<SkuDetails> skuDetailsList) {

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null)
                {
                    // Each returned detail is stored and launched in turn; the request names a
                    // single id.
                    for (SkuDetails skuDetails : skuDetailsList)
                    {
                        skuDetailsInapp=skuDetails;
                        subKupovina();
                    }
                }
            }
        });

    }



    /**
     * Purchase by registered ime. If no entry matches, the default entry's google_ID and skuType
     * ("inapp") are used for the query.
     */
    public void inAPP_Kupi_ime(String m_Ime){
        o_inApp=new inApp_Artikal();

        for(inApp_Artikal i:inApp_lista){
            if(i.ime.equals(m_Ime)){o_inApp=i;Loge("!!! consumable"+i.google_ID);}
        }

        listaKupovine.clear();
        listaKupovine.add(o_inApp.google_ID);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(listaKupovine).setType(o_inApp.skuType);
        billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult,List<SkuDetails> skuDetailsList) {

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null)
                {
                    for (SkuDetails skuDetails : skuDetailsList)
                    {
                        skuDetailsInapp=skuDetails;
                        subKupovina();
                    }
                }
            }
        });

    }



    /**
     * Opens the store's purchase screen for skuDetailsInapp; the outcome arrives later in
     * onPurchasesUpdated.
     */
    private void subKupovina(){
        Loge("!!! kupujem:"+skuDetailsInapp.getSku());
        billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(skuDetailsInapp).build());
    }





    /**
     * Reads the client's purchase lists synchronously, in-app first and then subscriptions. Each
     * PURCHASED item is passed to TryToAcknowledgePurchase, and pending items are skipped. The
     * method does nothing before setup succeeds.
     */
    public void inAPP_ima_li_kupljenih(){
        if(isInitialized) {
            Purchase.PurchasesResult r_InApp = billingClient.queryPurchases(BillingClient.SkuType.INAPP);

            if (r_InApp.getPurchasesList() != null) {
                for (Purchase item : r_InApp.getPurchasesList()) {
                    if (item.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        Loge("vec posedujes " + item.getSku());
                        TryToAcknowledgePurchase(item);

                    }
                }
            }

            Purchase.PurchasesResult r_Subs = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
            if(r_Subs.getPurchasesList() != null) {
                for (Purchase sub_item : r_Subs.getPurchasesList()) {
                    if (sub_item.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        TryToAcknowledgePurchase(sub_item);
                    }
                }
            }
        }
    }






    /**
     * Reports through get_inAPP_status_promenjen whether the store's purchases (INAPP and SUBS)
     * hold m_ID as PURCHASED, with the registered product's name.
     */
    public void proveri_status_artikla(String m_ID){
        // ime stays empty when m_ID is not registered.
        String ime="";
        for(inApp_Artikal i:inApp_lista){if(i.google_ID.equals(m_ID)){ime=i.ime;}}

        boolean kupljen=false;
        // Both product types are checked, and one PURCHASED match in either is enough to set
        // kupljen.
        for(String tip:new String[]{BillingClient.SkuType.INAPP,BillingClient.SkuType.SUBS}) {
            Purchase.PurchasesResult r_Tip = billingClient.queryPurchases(tip);
            if (r_Tip.getPurchasesList() != null) {
                for (Purchase item : r_Tip.getPurchasesList()) {
                    if (item.getSku().equals(m_ID) && item.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        kupljen=true;
                    }
                }
            }
        }
        // The callback always fires, including when the result is false.
        inappHelperInterface.get_inAPP_status_promenjen(m_ID,kupljen,ime);
    }







    /**
     * Appends a product without checking for duplicates. m_Type must be "inapp" or "subs" (any
     * case) for the product to join a detail query. The google title and opis start empty.
     */
    public void dodaj_inAPP(String m_Ime, String m_ID, String m_Type, Boolean isConsumable){

        inApp_lista.add(new inApp_Artikal(
                m_Ime,
                m_ID,
                m_Type,
                isConsumable,
                "", ""
        ));

    }






    ///////////////INTERFEJS INTERFEJS/--------------------------------------------------------------------------------
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // On OK, each returned purchase goes through handlePurchase.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
           }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            // Handle an error caused by a user cancelling the purchase flow.
            Loge("onPurchasesUpdated USER_CANCELED");
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // An already-owned item triggers a rescan, so it still gets consumed or acknowledged.
            inAPP_ima_li_kupljenih();
        } else if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.ERROR) {
            Loge("onPurchasesUpdated ERROR");
            // Response codes not handled here are ignored without logging.
            inappHelperInterface.OnError();
        }
    }


    /**
     * Only PURCHASED items are processed further. PENDING and unspecified items are only logged
     * and are picked up by a later update or scan once they complete.
     */
    public void handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // Grant entitlement to the user.
            TryToAcknowledgePurchase(purchase);
        }
        else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
            Loge("handlePurchase PENDING");
        }else if (purchase.getPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE) {
            Loge("handlePurchase UNSPECIFIED_STATE");
        }
    }





    private void TryToAcknowledgePurchase(Purchase purchase) {
        Loge("TryToAcknowledgePurchase");


        m_inApp=new inApp_Artikal();
        // Replaces the default entry's isConsumable of true, so a purchase with no registered
        // product is acknowledged instead of consumed.
        m_inApp.isConsumable=false;
        for(inApp_Artikal i:inApp_lista){if(i.google_ID.equals(purchase.getSku())){m_inApp=i;}}


        // CONSUME PRODUCT -------------------------------------------------------------
        if (m_inApp.isConsumable) {
            // A consumable is consumed so it can be bought again. For example, a registered coin
            // pack with isConsumable true is consumed and reported through get_inAPP_kupljen on
            // every purchase.
            ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

            ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(final BillingResult billingResult, String purchaseToken) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    inappHelperInterface.get_inAPP_kupljen(purchase.getSku(),m_inApp.ime);
                    Loge("jeste Consumed");
                }
                else {
                    Loge("nije Consumed");
                }
            }
        };

            // The consume result arrives asynchronously; failures are only logged and send no
            // callback.
            billingClient.consumeAsync(consumeParams, listener);

        //ACKNOWLEDGE PURCHASE---------------------------------------------------
        }else {
         // A non-consumable is acknowledged only the first time. For example, a first purchase
         // reports get_inAPP_kupljen after an OK acknowledgement, and later scans of the same
         // purchase report get_inAPP_status_promenjen with true.
         if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(final BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        inappHelperInterface.get_inAPP_kupljen(purchase.getSku(),m_inApp.ime);
                        Loge("jeste AcknowledgePurchase");
                    }else {
                        Loge("nije AcknowledgePurchase");
                    }
                }
            };



            AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
            billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
        }else {

                // The purchase was already acknowledged earlier, so ownership is reported as a
                // status rather than as a new purchase.
                inappHelperInterface.get_inAPP_status_promenjen(purchase.getSku(),true,m_inApp.ime);

                Loge("vec bio AcknowledgePurchase za " + purchase.getSku());
            }
        }
    }







    ///////////////--------------------------Helperi HelperI--------------------------------------------------------------------------------

    class inApp_Artikal {

        String ime;
        String google_ID;
        String skuType;
        Boolean isConsumable;
        String google_title;
        String google_opis;


        /**
         * Builds a registry entry from the values given to dodaj_inAPP.
         */
        inApp_Artikal(String m_Ime, String m_ID, String m_Type, Boolean isConsumable,String g_title, String g_opis){
            this.ime=m_Ime;this.google_ID=m_ID;this.skuType=m_Type;this.isConsumable=isConsumable;this.google_title=g_title;this.google_opis=g_opis;
        }

        /**
         * Default entry used when a lookup fails: type "inapp" and consumable.
         */
        inApp_Artikal(){
            ime="";this.google_ID="";skuType="inapp"; this.isConsumable=true;this.google_title="";this.google_opis="";
        }


        public String getIme() {
            return ime;
        }
        public void setIme(String ime) {
            this.ime = ime;
        }
        public String getGoogle_ID() {
            return google_ID;
        }
        public void setGoogle_ID(String google_ID) {
            this.google_ID = google_ID;
        }
        public String getSkuType() {
            return skuType;
        }
        public void setSkuType(String skuType) {
            this.skuType = skuType;
        }
        public Boolean getConsumable() {
            return isConsumable;
        }
        public void setConsumable(Boolean consumable) {
            isConsumable = consumable;
        }




        public String getGoogle_title() {
            return google_title;
        }
        public void setGoogle_title(String google_title) {
            this.google_title = google_title;
        }
        public String getGoogle_opis() {
            return google_opis;
        }
        public void setGoogle_opis(String google_opis) {
            this.google_opis = google_opis;
        }

    }

    /**
     * Writes nothing while mTest is false.
     */
    private void Loge(String poruka){
        if (mTest) Log.e("!!!", poruka);
    }




}

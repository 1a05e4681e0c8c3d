/*
 * Process-wide holder of one IabHelper. Construction starts asynchronous billing setup; on success
 * it registers the given receiver for purchase-update broadcasts and queries inventory. Each
 * inventory result holding a free_ads purchase disables ads, saves the free-ads flag and reports
 * an analytics event. init turns true once setup answers either way, available only on success,
 * and callers check both before refreshSkus. Purchase-flow results come in through
 * handleActivityResult, which the hosting activity must forward.
 */
package com.ixdalio.radiocent.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.symedor.ads.AdsUtils;
import com.ixdalio.radiocent.R;
import com.ixdalio.radiocent.impl.service.FactoryService;
import com.ixdalio.radiocent.impl.service.PropertiesManagementService;
import com.yandex.metrica.YandexMetrica;

public class PurchaseHelper {

    private static PurchaseHelper instance;

    private static final String BILLING_TAG = "Radiocent billing";

    private IabHelper iabHelper;
    private Context context;
    private PropertiesManagementService lContext;

    private boolean init = false;
    private boolean available =false;
    private IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
            Log.d(BILLING_TAG, "Query inventory finished.");
            if (iabHelper == null) return;
            if (result.isFailure()) {
                Log.e(BILLING_TAG, "Failed to query inventory: " + result);
                return;
            }
            Log.d(BILLING_TAG, "Query inventory was successful.");
            // Only the free_ads purchase is checked, and its absence leaves the stored flag as it
            // was, so nothing here ever sets it back to false.
            Purchase purchase = inv.getPurchase("free_ads");
            if(purchase != null){
                AdsUtils.getInstance(context).destroy();
                lContext.setFreeAds(true);
                String yaText = "{\"Good payed\":\"Free ADS\"}";
                YandexMetrica.reportEvent("PURCHASES", yaText);
            }
            Log.d(BILLING_TAG, "Initial inventory query finished; enabling main UI.");
        }
    };

    private PurchaseHelper(Context context, IabBroadcastReceiver mBroadcastReceiver) {

        this.context = context;
        lContext = FactoryService.getInstance(context).getPropertiesMS();
        String base64EncodedPublicKey = context.getString(R.string.purchase_api_key);
        iabHelper = new IabHelper(context, base64EncodedPublicKey);
        iabHelper.enableDebugLogging(true);
        // Setup is asynchronous, so both flags stay false after the constructor returns until this
        // callback runs.
        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    init = true;
                    available = false;
                }else if(iabHelper == null) {
                    init = true;
                    available = false;
                }else {
                    init = true;
                    available = true;
                    IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                    // Registered only after successful setup, so broadcast-driven refreshes happen
                    // only when billing works.
                    context.registerReceiver(mBroadcastReceiver, broadcastFilter);
                    refreshSkus();
                }
            }
        });
    }

    public static PurchaseHelper getInstance(Context context, IabBroadcastReceiver mBroadcastReceiver) {
        // Fast path reads without locking; the synchronized block checks again so two concurrent
        // first calls still build one instance.
        PurchaseHelper helper = instance;
        if (helper != null) {
            return helper;
        }

        synchronized (PurchaseHelper.class) {
            if (instance != null) {
                return instance;
            }
            instance = new PurchaseHelper(context, mBroadcastReceiver);
            return instance;
        }
    }

    /**
     * Returns null until the two-argument overload has run once.
     */
    public static PurchaseHelper getInstance() {
        return instance;
    }

    public boolean isInit() {
        return init;
    }

    public boolean isAvailable() {
        return available;
    }

    public void refreshSkus(){
        Log.d(BILLING_TAG, "Received broadcast notification. Querying inventory.");
        try {
            // A query while another async operation is running throws; it is logged and dropped,
            // so that refresh is lost rather than retried.
            iabHelper.queryInventoryAsync(mGotInventoryListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            Log.e(BILLING_TAG, "Error querying inventory. Another async operation in progress.");
        }
    }

    public void buy(Activity activity, String id, int reqCode, IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener, String extraData){
        try {
            // On the same exception, the flow is not launched and the caller's listener is never
            // invoked.
            iabHelper.launchPurchaseFlow(activity, id, reqCode, mPurchaseFinishedListener, extraData);
        } catch (IabHelper.IabAsyncInProgressException e) {
            Log.e(BILLING_TAG, "Error launching purchase flow. Another async operation in progress.");
        }
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data){
        // The hosting activity must pass its onActivityResult arguments here for a flow started by
        // buy to finish and reach its listener.
        return iabHelper.handleActivityResult(requestCode,resultCode,data);
    }

}

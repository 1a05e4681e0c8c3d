/*
 * Keeps in-app billing reachable as a bound, sticky service. It obtains the shared PurchaseHelper
 * and re-queries inventory after any finished purchase or purchase-update broadcast, but only once
 * setup has succeeded. Bound clients use the binder to start the free_ads purchase.
 */
package com.ixdalio.radiocent.util;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;

public class BillingService extends Service implements IabBroadcastReceiver.IabBroadcastListener{

    private PurchaseHelper pHelper;

    private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener () {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase)
        {
            // Refreshes regardless of the purchase result, so the inventory query decides whether
            // ads get disabled; the flags skip querying before setup answers or when it failed.
            if(pHelper.isInit() && pHelper.isAvailable()){
                pHelper.refreshSkus();
            }
        }
    };

    @Override
    public void receivedBroadcast() {
        if(pHelper.isInit() && pHelper.isAvailable()){
            pHelper.refreshSkus();
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return new BillingBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        IabBroadcastReceiver mBroadcastReceiver = new IabBroadcastReceiver(this);
        // Only the first caller anywhere creates the helper, so this receiver is registered only
        // if this service got there first.
        pHelper = PurchaseHelper.getInstance(getApplicationContext(), mBroadcastReceiver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    public class BillingBinder extends Binder {
        public void buyFreeAds(Activity activity, int request){
            pHelper.buy(activity,"free_ads", request, mPurchaseFinishedListener, "");
        }
    }
}

/*
 * Android service that runs two ad pipelines while the ad-free setting is off. Play broadcasts
 * from the player trigger a DigitalBox SDK ad load, at most once per 20 minutes, tagged with the
 * device, Android and advertising IDs; SDK events are reported to Yandex Metrica. Separately,
 * clients start and stop polling through the binder; each poll fetches an app from
 * AdsManagementService once a minute. It then broadcasts either that app or a notice that its
 * package is already installed. onCreate has to run first, because the receiver, the loaders and
 * the binder all read propertiesMS and adsMS, which it sets.
 */
package com.symedor.ads;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.ixdalio.radiocent.impl.service.FactoryService;
import com.ixdalio.radiocent.impl.service.PropertiesManagementService;
import com.ixdalio.radiocent.impl.utils.ConnectionParamsHolder;
import com.ixdalio.radiocent.impl.utils.StringUtils;
import com.ixdalio.radiocent.impl.utils.URLHolder;
import com.yandex.metrica.YandexMetrica;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import ru.telvetro.sdk.DigitalBoxSdk;
import ru.telvetro.sdk.ad.AdInfo;
import ru.telvetro.sdk.request.AdRequest;

public class AdsService extends Service {

    /**
     * A single thread runs DBox loads one after another, so several play events queue up instead
     * of overlapping.
     */
    private Executor adsDBoxLoadExecutor = Executors.newSingleThreadExecutor();
    /**
     * Each binder start() submits a new polling loop. The old loop only exits after its current
     * sleep, so up to ten loops can run at once.
     */
    private Executor adsITVALoadExecutor = Executors.newFixedThreadPool(10);
    private AdsManagementService adsMS;
    /**
     * Only the most recent loader is kept; stop and onDestroy deactivate it through this
     * reference.
     */
    private ItvaAdsLoader currentItvaLoader;
    /**
     * Zero means no DBox load has been started yet. The value is set when an attempt starts, not
     * when it succeeds.
     */
    private long lastStartAdsTime = 0;
    private PropertiesManagementService propertiesMS;

    private BroadcastReceiver playerBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // propertiesMS is always set here, because the receiver is registered in onCreate only
            // after propertiesMS is assigned.
            if ((intent != null) && !propertiesMS.isFreeAds()){
                final String action = intent.getStringExtra(ConnectionParamsHolder.ACTION_PARAM);
                if (StringUtils.isEmpty(action))
                  return;
                try {
                    if (action.equals(ConnectionParamsHolder.PLAY_ACTION)){
                        // Example: if the last start was at 1,000,000 ms, a play at 2,100,000 is
                        // skipped because 2,200,000 is not earlier. A play at 2,300,000 starts a
                        // new load.
                        if ((lastStartAdsTime == 0)
                                || (lastStartAdsTime + ADS_FREE_PERIOD < System.currentTimeMillis())){
                            adsDBoxLoadExecutor.execute(new DBoxAdsLoader());
                        }
                    }
                } catch (NullPointerException e) {
                    //NOP
                }
            }
        }
    };

    /**
     * 20 minutes (20 * 60 * 1000 ms), measured from the start of the previous DBox load.
     */
    private static final long ADS_FREE_PERIOD = 1200000; // 20минут. 20 * 60 * 1000

    private AdsUtils adsUtils;

    /**
     * Empty until GetterAdvertisingId finishes, so a DBox load that runs earlier sends an empty
     * advertising ID.
     */
    private String advertisingId = "";

    /**
     * Runs on its own thread because AdvertisingIdClient.getAdvertisingIdInfo blocks and refuses
     * to run on the main thread.
     */
    private class GetterAdvertisingId implements Runnable{

        public void start() {
            Thread thread = new Thread(this);
            thread.start();
        }

        @Override
        public void run() {
            AdvertisingIdClient.Info adInfo;
            try {
                adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
                // On any failure the previous value, usually empty, is kept.
                advertisingId = adInfo.getId();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns an empty string instead of null, so the ID can be put into the init URL and the
     * request builder.
     */
    private String getAndroidId() {
        String android_id = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
        if (android_id == null) {
            android_id = "";
        }

        return android_id;
    }

    private class DBoxAdsLoader implements Runnable {

        @Override
        public void run() {
            if (!propertiesMS.isFreeAds()) {

                // The timestamp is set before the attempt, so a failed load still starts the
                // 20-minute pause.
                lastStartAdsTime = System.currentTimeMillis();

                try {

                    final DigitalBoxSdk digitalBoxSdk = DigitalBoxSdk.getInstance();
                    final AdRequest.Builder adBuilder = digitalBoxSdk.createAdBuilder("interakt");

                    adBuilder.setAndroidId(getAndroidId());
                    adBuilder.setAdvertisingId(advertisingId);
                    adBuilder.setContentSource("interakt");

                    final AdRequest adRequest = adBuilder.build();

                    // The load runs inside the SDK; its outcome arrives later as events at
                    // eventListener.
                    digitalBoxSdk.load(adRequest);
                    YandexMetrica.reportEvent("DBox", "Start load ads");
                } catch (Exception e){
                    //NOP
                }
            }
        }
    }

    private class ItvaAdsLoader implements Runnable {

        /**
         * volatile so a setActive call from the binder's caller is seen by the pool thread that
         * runs the loop.
         */
        private volatile boolean active = true;

        public void setActive(boolean loadActive){
            active = loadActive;
        }

        @Override
        public void run() {
            // The loop ends when the loader is deactivated or ad-free mode is turned on. Both are
            // checked only between one-minute sleeps.
            while (active && !propertiesMS.isFreeAds()) {
                try {
                    final AdsApp app = adsMS.getAds();
                    // active is checked again because the request may have blocked while stop()
                    // ran; a stopped loader must not broadcast.
                    if ((adsLoadListener != null) && active) {
                        adsLoadListener.successAds(app);
                    }
                } catch (AdsException e) {
                    e.printStackTrace();
                }
                try {
                    // An interrupt is only logged, and the loop then continues with its next
                    // check.
                    TimeUnit.MINUTES.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Clients get this binder through AdsUtils; it only controls the polling loop.
     */
    public class AdsServiceBinder extends Binder {
        /**
         * Replaces any running loader: the old one is flagged inactive before the new one is
         * submitted.
         */
        public void start() {
            if (!propertiesMS.isFreeAds()) {
                if (currentItvaLoader != null) {
                    currentItvaLoader.setActive(false);
                }
                currentItvaLoader = new ItvaAdsLoader();
                adsITVALoadExecutor.execute(currentItvaLoader);
            }
        }

        /**
         * Only sets a flag, so the loop finishes its current request or sleep before it exits.
         */
        public void stop() {
            if (currentItvaLoader != null) {
                currentItvaLoader.setActive(false);
            }
        }
    }


    private AdsLoader.AdsLoaderListener adsLoadListener = new AdsLoader.AdsLoaderListener() {
        @Override
        public void successAds(AdsApp app) {
            // A null app, from a failed fetch, is ignored, and so is any result that arrives after
            // ad-free mode is turned on.
            if ((app != null) && !propertiesMS.isFreeAds()) {
                String yaParams = "{\"Load ads\":\"" + app.getName() + "\"}";
                YandexMetrica.reportEvent("ITVA ads", yaParams);
                // A package that is already installed gets an APP_INSTALLED broadcast without the
                // app, instead of the offer.
                if (!AdsUtils.appInstalled(app.getPack(), getApplicationContext())) {
                    Intent intent = new Intent(AdsUtils.BROADCAST_ACTION);
                    intent.putExtra(AdsUtils.PARAM_ACTION, AdsUtils.ACTION_SUCCESS_ADS);
                    // The whole AdsApp travels as a Serializable extra under EXTRA_SUBJECT.
                    intent.putExtra(Intent.EXTRA_SUBJECT, app);
                    sendBroadcast(intent);
                } else {
                    Intent intent = new Intent(AdsUtils.BROADCAST_ACTION);
                    intent.putExtra(AdsUtils.PARAM_ACTION, AdsUtils.ACTION_APP_INSTALLED);
                    sendBroadcast(intent);
                }
            }
        }
    };

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        // A new binder is made per bind, but every binder works on this service's shared loader
        // fields.
        return new AdsServiceBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The advertising ID is fetched again on each start command, but only when ads are
        // enabled.
        if (!propertiesMS.isFreeAds()) {
            (new GetterAdvertisingId()).start();
        }
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    private DigitalBoxSdk.EventListener eventListener = new DigitalBoxSdk.EventListener() {

        @Override
        public void onEventTriggered(String eventName) {
            // COMPLETED and STOPPED are also registered in onCreate but match no case, so they are
            // ignored.
            switch (eventName) {
                case DigitalBoxSdk.EVENT_NO_AD_AVAILABLE:
                    YandexMetrica.reportEvent("DBox", "{\"Ads not available\":\"null\"}");
                    break;
                case DigitalBoxSdk.EVENT_AD_LOADED:
                    final AdInfo adInfo = DigitalBoxSdk.getInstance().getAdInfo();

                    if (adInfo != null) {
                        String yaParams = "{\"Ads loaded\":\"" + adInfo.text + " - " + adInfo.link + "\"}";
                        YandexMetrica.reportEvent("DBox", yaParams);
                    }
                    break;
            }
        }
    };

    @Override
    public void onDestroy() {
        if (currentItvaLoader != null) {
            currentItvaLoader.setActive(false);
        }
        // The listener is removed before the SDK is destroyed, so no event reaches a service that
        // is going away.
        DigitalBoxSdk.getInstance().unregisterListener(eventListener);
        DigitalBoxSdk.getInstance().destroy();
        // unregisterReceiver throws when the receiver was never registered, as in ad-free mode
        // where onCreate skips registration; the catch absorbs that.
        try {
            unregisterReceiver(playerBroadcast);
        } catch (Exception e) {
          //NOP
        }
        super.onDestroy();

    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first, because every later branch and callback reads it.
        propertiesMS = FactoryService.getInstance(getApplicationContext()).getPropertiesMS();
        if (!propertiesMS.isFreeAds()) {
            // The first AdsUtils.getInstance call binds back to this service and sets up the image
            // loader.
            adsUtils = AdsUtils.getInstance(getApplicationContext());
            adsMS = AdsManagementService.getInstance();

            final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            // Stays empty when no telephony service is available.
            String deviceid = "";
            if (telephonyManager != null) {
                deviceid = telephonyManager.getDeviceId();
            }

            // The SDK's init URL carries the device and Android IDs as query parameters and is
            // passed through URLHolder.local.
            DigitalBoxSdk.getInstance().initWithURL(URLHolder.local("https://ad.mail.ru/vast/3364?puid1=374&puid2=1&puid3=1&puid4=2&puid5=1&eid1=interakt" +
                    "&device_id=" + deviceid +
                    "&android_id=" + getAndroidId()));

            DigitalBoxSdk.getInstance().registerListener(DigitalBoxSdk.EVENT_AD_LOADED, eventListener);
            DigitalBoxSdk.getInstance().registerListener(DigitalBoxSdk.EVENT_AD_COMPLETED, eventListener);
            DigitalBoxSdk.getInstance().registerListener(DigitalBoxSdk.EVENT_AD_STOPPED, eventListener);

            // The receiver gets every main player broadcast and picks out the play action from its
            // extra.
            IntentFilter playerBroadCastFilter = new IntentFilter(ConnectionParamsHolder.MAIN_BROADCAST_ACTION);
            registerReceiver(playerBroadcast, playerBroadCastFilter);
        }
    }
}

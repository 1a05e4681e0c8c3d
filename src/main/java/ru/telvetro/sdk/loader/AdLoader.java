/*
 * Singleton that loads one ad from the server URL stored in settings, turns the parsed VAST
 * response into an AudioBannerAd and notifies registered callbacks. load() hands the request to
 * ServerClient, whose result runnables run on the main thread. A bad response or a failed ad build
 * goes to onAdLoadFailed, and a built ad goes to onAdReady once it has been prepared.
 */
package ru.telvetro.sdk.loader;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;

import ru.telvetro.sdk.DigitalBoxSdk;
import ru.telvetro.sdk.SdkService;
import ru.telvetro.sdk.ad.AudioBannerAd;
import ru.telvetro.sdk.loader.model.VastAdResponse;
import ru.telvetro.sdk.request.AdRequest;
import ru.telvetro.sdk.settings.Settings;

/**
 * it loads ad from VAST-server,
 */
public class AdLoader {

    /**
     * Created eagerly when the class loads, so every caller shares one callback list and one
     * ServerClient.
     */
    private static AdLoader instance = new AdLoader();

    public static AdLoader getInstance() {
        return instance;
    }

    private AdLoader() {
        callbacks = new ArrayList<>();
    }

    /**
     * Registered listeners, without duplicates because of addCallback. Both report methods loop
     * over a copy, so a callback may add or remove itself while being notified without a
     * ConcurrentModificationException.
     */
    private ArrayList<AdCallback> callbacks;
    private ServerClient serverClient = new ServerClient();



    /**
     * DigitalBoxSdk must already hold a context, because the server URL is read from settings
     * through it.
     */
    public void load(final AdRequest request) {
        // 1. prepare request
        Context context = DigitalBoxSdk.getInstance().getContext();
        String digitalBoxUrl = Settings.getDigitalBoxUrl(context);
        // 2. load
        serverClient.loadAd(digitalBoxUrl, request, new ServerClient.ParamRunnable<VastAdResponse>() {
            @Override
            public void run(VastAdResponse response) {
                // An empty response only sends the no-ad SDK event, and registered callbacks
                // receive neither onAdReady nor onAdLoadFailed.
                if (response.empty) {
                    SdkService.sendEvent(DigitalBoxSdk.EVENT_NO_AD_AVAILABLE);
                } else {
                    if (response.checkIntegrity()) {
                        //create our ad here
                        try {
                            final AudioBannerAd ad = new AudioBannerAd(response);
                            reportSuccess(request, ad);
                        } catch (IOException e) {
                            Log.e("load", "Failed load ad", e);
                            e.printStackTrace();
                            reportFail(e);
                        }

                    } else {
                        Log.e("load", "Check integrity failed");
                        reportFail(new Exception("Check integrity failed"));
                    }
                }
            }
        }, new ServerClient.FailRunnable() {
            @Override
            public void run(Exception param) {
                reportFail(param);
            }
        });
    }

    private void reportFail(Exception ex) {
        for (AdCallback callback : new ArrayList<>(callbacks)) {
            callback.onAdLoadFailed(ex);
        }
    }

    private void reportSuccess(final AdRequest request, final AudioBannerAd ad) {
        // Listeners are notified from inside the runnable given to prepare, so they receive the ad
        // only after prepare has run that runnable.
        ad.prepare(new Runnable() {
            @Override
            public void run() {
                for (AdCallback callback : new ArrayList<>(callbacks)) {
                    callback.onAdReady(request, ad);
                }
            }
        });

    }

    public void addCallback(AdCallback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void removeCallback(AdCallback callback) {
        callbacks.remove(callback);
    }

    public interface AdCallback {
        void onAdReady(AdRequest request, AudioBannerAd ad);

        void onAdLoadFailed(Exception ex);
    }
}

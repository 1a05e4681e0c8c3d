/*
 * A Service that carries out the Intent actions sent by DigitalBoxSdk. onStartCommand dispatches
 * each action to a handler that drives the current AudioBannerAd, asks the shared AdLoader to
 * load, or has ServerClient resend events. The service registers as the AdLoader callback in
 * onCreate and removes itself in onDestroy. In between, onAdReady stores the ad and reports an
 * error, no ad, or a loaded ad back as DigitalBoxSdk events. It does not allow binding and returns
 * START_NOT_STICKY for every command.
 */
package ru.telvetro.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import ru.telvetro.sdk.ad.AudioBannerAd;
import ru.telvetro.sdk.loader.AdLoader;
import ru.telvetro.sdk.loader.ServerClient;
import ru.telvetro.sdk.request.AdRequest;

public class SdkService extends Service implements AdLoader.AdCallback {

    public static final String ACTION_LOAD = "ru.telvetro.sdk.action.load";
    public static final String EXTRA_AD_REQUEST = "ru.telvetro.sdk.action.load.ad.request";
    public static final String ACTION_PLAY = "ru.telvetro.sdk.action.play";
    public static final String ACTION_PAUSE = "ru.telvetro.sdk.action.pause";
    public static final String ACTION_RESUME = "ru.telvetro.sdk.action.resume";
    public static final String ACTION_CLOSE = "ru.telvetro.sdk.action.close";
    public static final String ACTION_SKIP = "ru.telvetro.sdk.action.skip";
    public static final String ACTION_CLICK = "ru.telvetro.sdk.action.click";
    public static final String ACTION_UPLOAD_EVENTS = "ru.telvetro.sdk.action.upload.events";
    public static final String ACTION_RESUME_APP = "ru.telvetro.sdk.action.resume.app";

    /**
     * This is the shared AdLoader singleton, not an instance owned by this service.
     */
    private AdLoader adLoader;
    /**
     * Replaced on each onAdReady, including results that have errors or are empty.
     */
    private AudioBannerAd ad;

    public SdkService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or action ends the command without doing anything, and unknown actions
        // fall through the switch.
        if (intent == null) {
            return START_NOT_STICKY;
        }

        String action = intent.getAction();
        if (action == null) {
            return START_NOT_STICKY;
        }

        switch (action) {
            case ACTION_LOAD:
                // The request is read back from its serialized extra; if the extra is missing, it
                // is null and passed on as is.
                AdRequest adRequest = (AdRequest)intent.getSerializableExtra(EXTRA_AD_REQUEST);
                handleLoad(adRequest);
                break;
            case ACTION_PLAY:
                handlePlay();
                break;
            case ACTION_PAUSE:
                handlePause();
                break;
            case ACTION_RESUME:
                handleResume();
                break;
            case ACTION_CLOSE:
                handleClose();
                break;
            case ACTION_SKIP:
                handleSkip();
                break;
            case ACTION_CLICK:
                handleClick();
                break;
            case ACTION_UPLOAD_EVENTS:
                handleUploadEvents();
                break;
            case ACTION_RESUME_APP:
                handleResumeApp();
                break;
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        adLoader = AdLoader.getInstance();
        adLoader.addCallback(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        adLoader.removeCallback(this);
    }

    private void handleLoad(AdRequest adRequest) {
        adLoader.load(adRequest);
    }

    /**
     * ad stays null until onAdReady has run; play, pause, resume and click before that do nothing,
     * and close and skip only send EVENT_AD_STOPPED.
     */
    private void handlePlay() {
        if (ad != null) {
            ad.play();
        }
    }

    private void handlePause() {
        if (ad != null) {
            ad.pause();
            // The service sends the paused event itself, and that event is what sets the SDK's
            // paused flag.
            sendEvent(DigitalBoxSdk.EVENT_AD_PAUSED);
        }
    }

    private void handleResume() {
        if (ad != null) {
            // Resume reuses ad.play and sends no event here, so the SDK stays paused until
            // EVENT_AD_STARTED arrives.
            ad.play();
        }
    }

    private void handleClose() {
        if (ad != null) {
            ad.close();
        }
        // EVENT_AD_STOPPED is sent even when there is no ad, so the SDK state is reset either way.
        sendEvent(DigitalBoxSdk.EVENT_AD_STOPPED);
    }

    private void handleSkip() {
        if (ad != null) {
            ad.skip();
        }
        sendEvent(DigitalBoxSdk.EVENT_AD_STOPPED);
    }

    private void handleClick() {
        if (ad != null) {
            ad.click();
        }
    }

    private void handleUploadEvents() {
        // A new ServerClient is created for each upload request.
        ServerClient serverClient = new ServerClient();
        serverClient.resendEvents();
    }

    private void handleResumeApp() {
        if (ad != null) {
            ad.onResumeApp();
        }
    }

    @Override
    public void onAdReady(AdRequest adRequest, AudioBannerAd ad) {
        // The ad is kept before it is checked. Only an ad with no errors that is not empty is
        // published as adInfo, and this happens before EVENT_AD_LOADED so listeners can read it.
        this.ad = ad;

        if (ad.hasErrors()) {
            sendEvent(DigitalBoxSdk.EVENT_AD_LOAD_ERROR);
        } else if (ad.isEmpty()) {
            sendEvent(DigitalBoxSdk.EVENT_NO_AD_AVAILABLE);
        } else {
            DigitalBoxSdk.getInstance().setAdInfo(ad);
            sendEvent(DigitalBoxSdk.EVENT_AD_LOADED);
        }
    }

    @Override
    public void onAdLoadFailed(Exception e) {
        // A failed load leaves any earlier ad in place.
        sendEvent(DigitalBoxSdk.EVENT_AD_LOAD_ERROR);
    }

    /**
     * A static bridge to the package-private DigitalBoxSdk.sendEvent; DigitalBoxSdk.play also uses
     * it.
     */
    public static void sendEvent(String event) {
        DigitalBoxSdk.getInstance().sendEvent(event);
    }
}

/*
 * A singleton front end for ad playback. The app calls onCreate to keep the application Context,
 * then initWithURL to validate and save the server URL, and then load, play, pause and resume,
 * each of which becomes an Intent action handled by SdkService. SdkService reports results back
 * through sendEvent, which fans each event name out to the listeners registered under it. An
 * internal listener turns those events into loaded, playing and paused flags plus the current
 * adInfo, and these flags decide which control calls reach the service. Every method that builds
 * an intent or uses Settings needs onCreate to have run first, since context is null until then.
 */
package ru.telvetro.sdk;

import android.content.Context;
import android.content.Intent;
import android.net.UrlQuerySanitizer;
import android.text.TextUtils;
import android.webkit.URLUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.telvetro.sdk.ad.AdInfo;
import ru.telvetro.sdk.request.AdRequest;
import ru.telvetro.sdk.settings.Settings;

public class DigitalBoxSdk {

    // Events
    public static final String EVENT_AD_LOADED = "ru.telvetro.sdk.event.ad.loaded";
    public static final String EVENT_NO_AD_AVAILABLE = "ru.telvetro.sdk.event.no.ad.available";
    public static final String EVENT_AD_LOAD_ERROR = "ru.telvetro.sdk.event.ad.load.error";
    public static final String EVENT_AD_TICK = "ru.telvetro.sdk.event.ad.tick";
    public static final String EVENT_AD_STARTED = "ru.telvetro.sdk.event.ad.started";
    public static final String EVENT_AD_COMPLETED = "ru.telvetro.sdk.event.ad.completed";
    public static final String EVENT_AD_STOPPED = "ru.telvetro.sdk.event.ad.stopped";
    public static final String EVENT_AD_SHOW_CLOSE = "ru.telvetro.sdk.event.ad.show.close";
    public static final String EVENT_AD_SHOW_SKIP = "ru.telvetro.sdk.event.ad.show.skip";
    public static final String EVENT_AD_PAUSED = "ru.telvetro.sdk.event.ad.paused";

    /**
     * Kept in AdInfo.type. setBannerEnabled(false) switches a banner ad that has not started to
     * ADTYPE_ACTIVE_TEXT.
     */
    public enum AdType {
        ADTYPE_BANNER,
        ADTYPE_ACTIVE_TEXT,
        ADTYPE_STATIC_TEXT
    }

    public enum BannerColorScheme {
        DARK,
        LIGHT
    }

    /**
     * A listener receives the event name, so one instance registered under several names can tell
     * the events apart.
     */
    public interface EventListener {
        void onEventTriggered(String event);
    }

    /**
     * Created when the class loads. The constructor is private, so getInstance is the only way to
     * reach it.
     */
    private static DigitalBoxSdk instance = new DigitalBoxSdk();

    /**
     * Creates the list for an event name on first use. Adding the same listener twice (by equals)
     * is ignored, so each listener is called at most once per event, in registration order.
     */
    public void registerListener(String eventName, EventListener eventListener) {
        List<EventListener> eventListeners = listeners.get(eventName);
        if (eventListeners == null) {
            eventListeners = new ArrayList<>();
            listeners.put(eventName, eventListeners);
        }

        if (!eventListeners.contains(eventListener)) {
            eventListeners.add(eventListener);
        }
    }

    /**
     * Unknown event names are ignored, and an emptied list stays in the map.
     */
    public void unregisterListener(String eventName, EventListener eventListener) {
        List<EventListener> eventListeners = listeners.get(eventName);
        if (eventListeners != null) {
            eventListeners.remove(eventListener);
        }
    }

    /**
     * Removes the listener from every event name it was registered under.
     */
    public void unregisterListener(EventListener eventListener) {
        for(String eventName : listeners.keySet()) {
            List<EventListener> eventListeners = listeners.get(eventName);
            if (eventListeners != null) {
                eventListeners.remove(eventListener);
            }
        }
    }

    /**
     * Reached through SdkService.sendEvent. Listeners run on the calling thread, and an event with
     * no registrations is dropped.
     */
    void sendEvent(String event) {
        List<EventListener> eventListeners = listeners.get(event);
        if (eventListeners != null) {
            for(EventListener eventListener : eventListeners) {
                eventListener.onEventTriggered(event);
            }
        }
    }

    public static DigitalBoxSdk getInstance() {
        return instance;
    }

    public void setDebugOutputEnabled(boolean enabled) {
        isDebugEnabled = enabled;
    }

    /**
     * A protocol-relative URL starting with // passes the second isValidUrl check and then gets
     * the http: prefix in checkUrlParameters. Validation runs before Settings.saveDigitalBoxUrl,
     * so a rejected URL is never stored.
     */
    public void initWithURL(String url) throws IllegalArgumentException, IllegalStateException {

        if (context == null) {
            throw new IllegalStateException("Call onCreate first");
        }

        if (!URLUtil.isValidUrl(url) && !URLUtil.isValidUrl("http:" + url)) {
            throw new IllegalArgumentException("Invalid url");
        }

        url = checkUrlParameters(url);

        Settings.saveDigitalBoxUrl(context, url);

        // The internal state listener is attached here, so the loaded, playing and paused flags
        // only follow events that arrive after initWithURL.
        registerListener();
        Intent startIntent = createServiceIntent(SdkService.ACTION_UPLOAD_EVENTS);

        context.startService(startIntent);
    }

    public AdInfo getAdInfo() {
        return adInfo;
    }

    void setAdInfo(AdInfo info) {
        adInfo = info;
    }

    /**
     * SdkService passes this on to the current ad's onResumeApp, if an ad exists.
     */
    public void onResume() {
        Intent resumeIntent = createServiceIntent(SdkService.ACTION_RESUME_APP);
        context.startService(resumeIntent);
    }

    /**
     * Keeps the application Context rather than the caller's, so the long-lived singleton does not
     * hold on to an Activity.
     */
    public void onCreate(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Re-enabling banners later does not bring back a banner that was already dropped, because
     * adInfo.banner was set to null.
     */
    public void setBannerEnabled(boolean enabled) {
        bannerEnabled = enabled;

        // a banner ad that has not started yet is turned into an active text ad
        if (!bannerEnabled && adInfo != null && adInfo.timePlayed == 0 && adInfo.type.equals(AdType.ADTYPE_BANNER) && !isAdPlaying) {
            adInfo.banner = null;
            adInfo.type = AdType.ADTYPE_ACTIVE_TEXT;
        }
    }

    public boolean getBannerEnabled() {
        return bannerEnabled;
    }

    public void setColorScheme(BannerColorScheme colorScheme) {
        Settings.saveColorScheme(context, colorScheme);
    }

    /**
     * Checks the query parameters in order and throws at the first failure. puid1 and puid2 must
     * be non-empty, puid3 must be 1 or 2, puid4 must be 2 and puid5 must be 1; for example,
     * puid3=3 throws "puid3 should be either 1 or 2". It returns the URL with the http: prefix
     * added when needed.
     */
    private String checkUrlParameters(String url) throws IllegalArgumentException {

        // The prefix gives the URL a scheme before UrlQuerySanitizer parses it and before it is
        // saved.
        if (url.startsWith("//")) {
            url = "http:" + url;
        }

        UrlQuerySanitizer sanitizer = new UrlQuerySanitizer(url);

        if (!sanitizer.hasParameter("puid1") || TextUtils.isEmpty(sanitizer.getValue("puid1"))) {
            throw new IllegalArgumentException("puid1 is not set");
        }

        if (!sanitizer.hasParameter("puid2") || TextUtils.isEmpty(sanitizer.getValue("puid2"))) {
            throw new IllegalArgumentException("puid2 is not set");
        }

        String puid3Value = sanitizer.getValue("puid3");
        if (TextUtils.isEmpty(puid3Value)) {
            throw new IllegalArgumentException("puid3 is not set");
        }

        if (!puid3Value.equals("1") && !puid3Value.equals("2")) {
            throw new IllegalArgumentException("puid3 should be either 1 or 2");
        }

        String puid4Value = sanitizer.getValue("puid4");
        if (TextUtils.isEmpty(puid4Value)) {
            throw new IllegalArgumentException("puid4 is not set");
        }

        if (!puid4Value.equals("2")) {
            throw new IllegalArgumentException("puid4 should be equal 2");
        }

        String puid5Value = sanitizer.getValue("puid5");
        if (TextUtils.isEmpty(puid5Value)) {
            throw new IllegalArgumentException("puid5 is not set");
        }

        if (!puid5Value.equals("1")) {
            throw new IllegalArgumentException("puid5 should be equal 1");
        }

        return url;
    }

    /**
     * Does nothing before onCreate. It detaches only the internal listener and stops SdkService;
     * listeners the app registered remain, and the flags and adInfo keep their values.
     */
    public void destroy() {
        if (context != null) {
            unregisterListener(eventListener);
            Intent intent = createServiceIntent(SdkService.ACTION_LOAD);
            context.stopService(intent);
        }
    }

    /**
     * Covers the seven events that change state or are matched by the internal listener; tick,
     * show-close and show-skip events are not subscribed.
     */
    private void registerListener() {
        registerListener(EVENT_AD_LOADED, eventListener);
        registerListener(EVENT_NO_AD_AVAILABLE, eventListener);
        registerListener(EVENT_AD_LOAD_ERROR, eventListener);
        registerListener(EVENT_AD_STARTED, eventListener);
        registerListener(EVENT_AD_COMPLETED, eventListener);
        registerListener(EVENT_AD_STOPPED, eventListener);
        registerListener(EVENT_AD_PAUSED, eventListener);
    }

    /**
     * Tracks state from events. LOADED marks the ad as loaded. STARTED clears paused and marks
     * playing. COMPLETED or STOPPED clears every flag and drops adInfo. PAUSED marks paused.
     * NO_AD_AVAILABLE and LOAD_ERROR are registered but change nothing.
     */
    private EventListener eventListener = new EventListener() {

        @Override
        public void onEventTriggered(String event) {
            switch (event) {
                case EVENT_AD_LOADED:
                    isAdLoaded = true;
                    break;
                case EVENT_AD_STARTED:
                    isAdPaused = false;
                    isAdPlaying = true;
                    break;
                case EVENT_AD_COMPLETED:
                case EVENT_AD_STOPPED:
                    isAdPaused = false;
                    isAdLoaded = false;
                    isAdPlaying = false;
                    adInfo = null;
                    break;
                case EVENT_AD_PAUSED:
                    isAdPaused = true;
                    break;
            }
        }
    };

    /**
     * Listener lists keyed by event name.
     */
    private Map<String, List<EventListener>> listeners = new HashMap<>();
    private Context context;
    private boolean isDebugEnabled;
    /**
     * Banners are allowed by default until setBannerEnabled(false).
     */
    private boolean bannerEnabled = true;
    private boolean isAdLoaded = false;
    private boolean isAdPaused = false;
    private boolean isAdPlaying = false;
    private AdInfo adInfo = null;

    private DigitalBoxSdk() {
    }

    public Context getContext() {
        return context;
    }

    public AdRequest.Builder createAdBuilder(String contentSource) {
        return new AdRequest.Builder(contentSource);
    }

    /**
     * The isLoaded guard only turns true once EVENT_AD_LOADED arrives, so calls made while a load
     * is still pending each start another load. The request travels as a Serializable extra, and
     * an event upload is triggered alongside.
     */
    public void load(AdRequest adRequest) {
        if (isLoaded()) {
            return;
        }

        Intent loadIntent = createServiceIntent(SdkService.ACTION_LOAD);
        loadIntent.putExtra(SdkService.EXTRA_AD_REQUEST, adRequest);
        context.startService(loadIntent);
        Intent startEventIntent = createServiceIntent(SdkService.ACTION_UPLOAD_EVENTS);
        context.startService(startEventIntent);
    }

    /**
     * Without a loaded ad, this sends EVENT_NO_AD_AVAILABLE to listeners at once instead of
     * starting the service. isPlaying stays true while paused, so play during a pause does
     * nothing; use resume instead.
     */
    public void play() {
        if (!isLoaded()) {
            SdkService.sendEvent(EVENT_NO_AD_AVAILABLE);
            return;
        }

        if (isPlaying()) {
            return;
        }

        Intent playIntent = createServiceIntent(SdkService.ACTION_PLAY);
        context.startService(playIntent);
    }

    /**
     * Only a loaded ad that is playing and not already paused gets a pause request.
     */
    public void pause() {
        if (!isLoaded() || !isPlaying() || isPaused()) {
            return;
        }

        Intent pauseIntent = createServiceIntent(SdkService.ACTION_PAUSE);
        context.startService(pauseIntent);
    }

    /**
     * Proceeds for a loaded ad that is either paused or not yet playing. A loaded ad that was
     * never started therefore also gets ACTION_RESUME, which SdkService handles with ad.play, the
     * same as play.
     */
    public void resume() {
        if (!isLoaded() || (isPlaying() && !isPaused())) {
            return;
        }

        Intent resumeIntent = createServiceIntent(SdkService.ACTION_RESUME);
        context.startService(resumeIntent);
    }

    public boolean isPlaying() {
        return isAdPlaying;
    }

    public boolean isLoaded() {
        return isAdLoaded;
    }

    public boolean isPaused() { return isAdPaused; }

    /**
     * Builds an explicit intent aimed at SdkService, so only the action string selects the
     * handler.
     */
    private Intent createServiceIntent(String action) {
        Intent intent = new Intent();
        intent.setClass(context, SdkService.class);
        intent.setAction(action);
        return intent;
    }

    public boolean isDebugEnabled() {
        return isDebugEnabled;
    }
}

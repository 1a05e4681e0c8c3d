/*
 * Robolectric tests that run the app against a local HTTP server serving canned data. Each test
 * sets the server's address in the radiocent.server system property, starts the launcher in a
 * chosen skin and binds the ads service by hand. It then drives playback and checks screens,
 * server hits, Metrica log lines and the BASS volume. Set-up starts the server before each test.
 * Tear-down stops the station and runs pending work before the server goes down.
 */
package com.ixdalio.radiocent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.ixdalio.radiocent.impl.player.PlayerService;
import com.ixdalio.radiocent.impl.service.FactoryService;
import com.ixdalio.radiocent.view.BannerActivity;
import com.ixdalio.radiocent.view.LoaderActivity;
import com.ixdalio.radiocent.view.MainActivity;
import com.ixdalio.radiocent.view.ModernMainActivity;
import com.symedor.ads.AdsService;
import com.symedor.ads.AdsUtils;
import com.un4seen.bass.BASS;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ru.telvetro.sdk.DigitalBoxSdk;
import ru.telvetro.sdk.SdkService;
import ru.telvetro.sdk.ad.AdInfo;
import ru.telvetro.sdk.ad.AudioBannerAd;
import ru.telvetro.sdk.loader.AdLoader;
import ru.telvetro.sdk.loader.model.RequestPool;
import ru.telvetro.sdk.loader.model.VastAdResponse;
import ru.telvetro.sdk.request.AdRequest;
import ru.telvetro.sdk.settings.Settings;
import standin.StandInServer;

/** Promoted apps in both skins, the VAST audio ad with its banner screen and tracking, the retry of failed events, Metrica, ad-free. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest extends Host {

    /**
     * Not final because anEventThatFailsIsKeptAndSentAgain replaces it with a new server on the
     * same port.
     */
    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start();
        // Set before any activity or service of the test starts, so all of them see this server's
        // address.
        System.setProperty("radiocent.server", server.url());
        // the ad's audio as MediaPlayer sees it: 5 s, as <Duration> says
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(5000, 0));
    }

    @After
    public void stopServer() throws Exception {
        // the station stops before its server goes, so no reconnecting player outlives the test
        app().startService(new Intent(app(), PlayerService.class).putExtra("action", "stop"));
        // Running the queued work here lets the stop command finish while the server is still up.
        idle();
        server.stop();
        // Cleared so that a later test cannot pick up an address whose server is gone.
        System.clearProperty("radiocent.server");
    }

    /**
     * What BIND_AUTO_CREATE does for the binding Radiocent.onCreate makes through AdsUtils. Robolectric calls
     * Radiocent.onTerminate after Host.dropProcess, which makes a new AdsUtils in the last test's process; the
     * singleton is dropped here so that Radiocent.onCreate's AdsUtils.getInstance binds in this one.
     */
    private void connectAdsService() throws Exception {
        Field stale = AdsUtils.class.getDeclaredField("instance");
        stale.setAccessible(true);
        // Sets the static instance field to null through reflection, so the next getInstance
        // builds a fresh AdsUtils in this test's application.
        stale.set(null, null);
        AdsUtils.getInstance(app());
        Intent intent = new Intent(app(), AdsService.class);
        // Only connections whose class is declared inside AdsUtils are picked out, so other
        // bindings in the app are left alone.
        for (ServiceConnection c : shadowOf(app()).getBoundServiceConnections()) {
            if (c.getClass().getEnclosingClass() == AdsUtils.class) {
                // Hands each connection the binder from the service's own onBind, just as the
                // system would once the bind completes.
                c.onServiceConnected(new ComponentName(app(), AdsService.class), service(AdsService.class).onBind(intent));
            }
        }
    }

    /** From the launcher, with the skin stored, as far as its main screen. */
    private <T extends Activity> T startSkin(Class<T> skin) throws Exception {
        // The stored skin is 1 for the modern screen and 0 for the old one, and it is set before
        // the launcher reads it.
        FactoryService.getInstance(app()).getPropertiesMS().setCurrentSkin(skin == ModernMainActivity.class ? 1 : 0);
        // Services are bound and the ads connection made before the launcher starts, since the
        // launcher is what moves on to the skin's screen.
        bindServices();
        connectAdsService();
        LoaderActivity loader = Robolectric.buildActivity(LoaderActivity.class).setup().get();
        // Waits up to 20 s for the launcher to start its next activity.
        waitFor("the main screen", 20000, () -> shadowOf(loader).peekNextStartedActivity() != null);
        // the system's connectivity broadcast, which a device delivers to the app's receiver on registration
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        return next(loader, skin);
    }

    private void playStation() {
        // Asks the player to start one fixed station by its source parameter.
        app().startService(new Intent(app(), PlayerService.class).putExtra("action", "play_outer").putExtra("source_param", "034252"));
    }

    private void tick(int seconds) {
        for (int i = 0; i < seconds; i++) {
            // Advances the main looper's clock one second at a time, running queued work after
            // each step, so each second's timers fire before the next.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            idle();
        }
    }

    private List<String> metrica() {
        List<String> events = new ArrayList<>();
        // Metrica events are read back from the log lines written under this tag.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("YandexMetrica")) events.add(item.msg);
        return events;
    }

    /** Plays a station in the old skin and waits for the VAST ad to open its banner screen. */
    private BannerActivity loadAd(MainActivity main) throws InterruptedException {
        playStation();
        waitFor("the banner screen", 20000, () -> shadowOf(main).peekNextStartedActivity() != null);
        return next(main, BannerActivity.class);
    }

    @Test
    public void oldSkinShowsThePromotedApp() throws Exception {
        MainActivity main = startSkin(MainActivity.class);
        View block = main.findViewById(R.id.adsBlock);
        waitFor("the promoted app", 20000, () -> block.getVisibility() == View.VISIBLE);
        // The title and description come from the server's canned promoted-app data.
        assertEquals("Radio Clock", ((TextView) block.findViewById(R.id.adsText)).getText().toString());
        assertEquals("An alarm clock that wakes you with radio", ((TextView) block.findViewById(R.id.adsDescription)).getText().toString());
        // The icon is fetched after the block is shown, so the wait is separate.
        waitFor("its icon", 10000, () -> server.hit("/icons/app.png"));
        block.performClick();
        // A click on the block opens the store page of the promoted package.
        assertEquals("market://details?id=com.example.radioclock", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void modernSkinShowsThePromotedAppAndReportsItToMetrica() throws Exception {
        ModernMainActivity main = startSkin(ModernMainActivity.class);
        View block = main.findViewById(R.id.adsBlock);
        waitFor("the promoted app", 20000, () -> block.getVisibility() == View.VISIBLE);
        assertEquals("Radio Clock", ((TextView) block.findViewById(R.id.adsText)).getText().toString());
        waitFor("its icon", 10000, () -> server.hit("/icons/app.png"));
        block.performClick();
        assertEquals("market://details?id=com.example.radioclock", shadowOf(main).getNextStartedActivity().getDataString());
        assertTrue(metrica().containsAll(List.of("event ITVA ads {\"Load ads\":\"Radio Clock\"}",
                "event ITVA ads {\"Show ads\":\"Radio Clock\"}", "event ITVA ads {\"Click ads\":\"Radio Clock\"}")));
        // Activation is expected to be the first Metrica line, before any ads event.
        assertTrue(metrica().get(0).startsWith("activate"));
    }

    @Test
    public void playingAStationLoadsTheVastAd() throws Exception {
        MainActivity main = startSkin(MainActivity.class);
        BannerActivity banner = loadAd(main);
        AdInfo ad = DigitalBoxSdk.getInstance().getAdInfo();
        assertEquals(DigitalBoxSdk.AdType.ADTYPE_BANNER, ad.type);
        assertEquals("Visit our site", ad.text);
        assertEquals(server.url() + "/click", ad.link);
        // Checks the exact ad request, including its fixed puid parameters and an empty device_id.
        assertTrue(server.hit("/vast/3364?puid1=374&puid2=1&puid3=1&puid4=2&puid5=1&eid1=interakt&device_id="));
        // Tracking events are fired after the banner screen opens, so they are awaited rather than
        // asserted at once.
        waitFor("the impression and creativeView events", 5000, () -> server.hit("/t/impression") && server.hit("/t/creativeView"));
        assertTrue(metrica().contains("event DBox Start load ads"));
        assertFalse(banner.isFinishing());
    }

    @Test
    public void theAdPlaysMutedRadioInTheBannerScreenUntilSkipped() throws Exception {
        MainActivity main = startSkin(MainActivity.class);
        BannerActivity banner = loadAd(main);
        waitFor("the ad to start", 10000, () -> server.hit("/t/start"));
        // While the ad plays, the radio's BASS volume is 0.
        assertEquals(0f, (float) ReflectionHelpers.getStaticField(BASS.class, "volume"), 0f);
        tick(3);
        AdInfo ad = DigitalBoxSdk.getInstance().getAdInfo();
        // The ad is 5 s long, so after three ticks less than 5 s remain.
        assertTrue(ad.timeRemaining < 5);
        assertEquals(app().getString(R.string.ads_time_remaining, ad.timeRemaining), ((TextView) banner.findViewById(R.id.timeRemaining)).getText().toString());
        assertEquals(View.VISIBLE, banner.findViewById(R.id.skipBtn).getVisibility());
        banner.findViewById(R.id.skipBtn).performClick();
        idle();
        assertTrue(banner.isFinishing());
        waitFor("the firstQuartile and skip events", 10000, () -> server.hit("/t/firstQuartile") && server.hit("/t/skipAd"));
        // After the skip, the radio is back at the stored volume, which is kept on a 0..100 scale
        // and given to BASS as 0..1.
        assertEquals(FactoryService.getInstance(app()).getPropertiesMS().getCurrentVolume() / 100f, (float) ReflectionHelpers.getStaticField(BASS.class, "volume"), 0f);
        // Skipping unloads the ad.
        assertFalse(DigitalBoxSdk.getInstance().isLoaded());
    }

    @Test
    public void anEventThatFailsIsKeptAndSentAgain() throws Exception {
        MainActivity main = startSkin(MainActivity.class);
        BannerActivity banner = loadAd(main);
        waitFor("the ad to start", 10000, () -> server.hit("/t/start"));
        // Keeps the port so the new server can answer at the same address the saved event points
        // to.
        int port = Integer.parseInt(server.url().substring(server.url().lastIndexOf(':') + 1));
        // With the server down, the skip event's request fails and has to be kept.
        server.stop();
        tick(3);
        banner.findViewById(R.id.skipBtn).performClick();
        // Reads the SDK's table of unsent events directly.
        RequestPool pool = new RequestPool(app());
        waitFor("the skip event kept", 10000, () -> pool.selectActualRecords().size() > 0);

        // A new server on the same port serves the same canned data.
        server = new StandInServer(port, new File("stubs/server/data"));
        Robolectric.setupService(AdsService.class);   // the service restarted: initWithURL uploads the kept events
        waitFor("the kept event sent", 10000, () -> server.hit("/t/skipAd"));
        waitFor("the pool emptied", 10000, () -> pool.selectActualRecords().isEmpty());
    }

    @Test
    public void aSkipBeforeAnyAdHasLoadedOnlyReportsTheAdStopped() {
        List<String> events = new ArrayList<>();
        // Collects every EVENT_AD_STOPPED the SDK reports.
        DigitalBoxSdk.getInstance().registerListener(DigitalBoxSdk.EVENT_AD_STOPPED, events::add);
        app().startService(new Intent(app(), SdkService.class).setAction(SdkService.ACTION_SKIP));
        idle();
        // Exactly one stop event is reported, and the skip does nothing else without a loaded ad.
        assertEquals(List.of(DigitalBoxSdk.EVENT_AD_STOPPED), events);
    }

    @Test
    public void anAdWhoseAudioCannotBeOpenedDoesNotStartAndCanBeSkipped() throws Exception {
        MainActivity main = startSkin(MainActivity.class);
        BannerActivity banner = loadAd(main);
        String media = ReflectionHelpers.getField(DigitalBoxSdk.getInstance().getAdInfo(), "mediaFileUri");
        // Makes opening the ad's media URI throw, so the ad's audio never prepares.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app(), Uri.parse(media)), new IOException("unreadable"));
        idle();   // the banner screen's play
        banner.findViewById(R.id.skipBtn).performClick();
        idle();
        assertTrue(banner.isFinishing());
        // The start event is never sent for an ad that did not play.
        assertFalse(server.hit("/t/start"));
    }

    @Test
    public void aListenerMayRemoveItselfWhenTheAdIsReady() throws Exception {
        MainActivity main = startSkin(MainActivity.class);
        List<AudioBannerAd> ready = new ArrayList<>();
        AdLoader.getInstance().addCallback(new AdLoader.AdCallback() {
            @Override public void onAdReady(AdRequest request, AudioBannerAd ad) {
                ready.add(ad);
                // The callback removes itself while the loader is delivering to it. Exactly one
                // delivery shows the removal neither breaks that delivery nor lets the callback
                // run again.
                AdLoader.getInstance().removeCallback(this);
            }

            @Override public void onAdLoadFailed(Exception ex) {
            }
        });
        loadAd(main);
        assertEquals(1, ready.size());
    }

    @Test
    public void aCallWhileTheAdPreparesHoldsItUntilTheCallEnds() throws Exception {
        // The second MediaInfo argument is the preparation delay, so the ad's audio takes 1 s to
        // prepare.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(5000, 1000));
        MainActivity main = startSkin(MainActivity.class);
        loadAd(main);
        idle();   // the banner screen's play: the ad prepares for 1 s
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) app().getSystemService(TelephonyManager.class));
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        // Two seconds of ringing outlast the 1 s preparation, so preparation completes during the
        // call.
        tick(2);
        MediaPlayer player = ReflectionHelpers.getStaticField(AudioBannerAd.class, "mediaPlayer");
        assertFalse(player.isPlaying());
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        idle();
        // The ad starts playing once the call ends.
        assertTrue(player.isPlaying());
    }

    @Test
    public void theBannerIsTheIconsImageEvenWithItsClickThrough() throws Exception {
        String vast;
        // Fetches the raw VAST document from the server.
        try (InputStream in = new URL(server.url() + "/vast/3364").openStream()) {
            vast = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Adds a click-through inside the icon, right after its image resource, to check it does
        // not take the place of the banner image.
        VastAdResponse ad = new VastAdResponse(vast.replace("</StaticResource>",
                "</StaticResource><IconClicks><IconClickThrough>" + server.url() + "/click</IconClickThrough></IconClicks>"));
        assertEquals(server.url() + "/banner.png", ad.bannerUrl);
    }

    @Test
    public void aSchemeRelativeVastUrlIsTakenAsHttp() {
        // Drops the "http:" prefix, leaving a URL that starts with "//".
        String url = server.url().substring("http:".length()) + "/vast/3364?puid1=374&puid2=1&puid3=1&puid4=2&puid5=1";
        DigitalBoxSdk.getInstance().onCreate(app());
        DigitalBoxSdk.getInstance().initWithURL(url);
        assertEquals("http:" + url, Settings.getDigitalBoxUrl(app()));
    }

    @Test
    public void anAdPlayedToItsEndStopsListeningToTheVolume() throws Exception {
        MainActivity main = startSkin(MainActivity.class);
        BannerActivity banner = loadAd(main);
        waitFor("the ad to start", 10000, () -> server.hit("/t/start"));
        // Six seconds outlast the 5 s ad, so it ends by itself.
        tick(6);
        assertTrue(banner.isFinishing());
        // No receiver is left registered for the volume-changed broadcast.
        assertFalse(shadowOf(app()).hasReceiverForIntent(new Intent("android.media.VOLUME_CHANGED_ACTION")));
    }

    @Test
    public void withAdFreeNoAdStarts() throws Exception {
        FactoryService.getInstance(app()).getPropertiesMS().setFreeAds(true);
        MainActivity main = startSkin(MainActivity.class);
        playStation();
        // A request for the stream shows the station really started.
        waitFor("the station", 20000, () -> server.hit("/stream/101/"));
        tick(2);
        assertEquals(View.GONE, main.findViewById(R.id.adsBlock).getVisibility());
        // None of the promoted-app, VAST or tracking paths were requested.
        assertFalse(server.hit("/api/ads/v1/ads"));
        assertFalse(server.hit("/vast/"));
        assertFalse(server.hit("/t/"));
        // No banner screen or other activity was started.
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }
}

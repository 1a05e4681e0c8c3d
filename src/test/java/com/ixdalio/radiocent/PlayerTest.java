/*
 * Robolectric tests play stations through PlayerService and Player against a local StandInServer
 * and follow the player by the broadcasts it sends. Before each test, a fresh server is started
 * and its URL is put in the "radiocent.server" system property. LoaderActivity then runs until it
 * starts its next activity, and a receiver appends every broadcast for
 * "ru.itva.radiocent.lite.MainActivity" to heard. Tests start playback with
 * PlayerUtils.playSource, a broadcast to PlayerService or startService. They then wait on the
 * "action" extras collected in heard and read BASS handles out of the running Player by
 * reflection. After each test, the player and server are stopped and the property is cleared.
 */
package com.ixdalio.radiocent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.ixdalio.radiocent.domain.IRadioStation;
import com.ixdalio.radiocent.impl.domain.Song;
import com.ixdalio.radiocent.impl.player.Player;
import com.ixdalio.radiocent.impl.player.PlayerMode;
import com.ixdalio.radiocent.impl.player.PlayerService;
import com.ixdalio.radiocent.impl.player.PlayerUtils;
import com.ixdalio.radiocent.impl.player.TagHelper;
import com.ixdalio.radiocent.impl.service.FactoryService;
import com.ixdalio.radiocent.impl.utils.StationUrlHolder;
import com.ixdalio.radiocent.view.LoaderActivity;
import com.ixdalio.radiocent.view.MainActivity;
import com.ixdalio.radiocent.view.NotificationClickActivity;
import com.un4seen.bass.BASS;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.StandInServer;

/** Playing a shipped station from the stand-in stream server through PlayerService, Player and the BASS stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest extends Host {

    private StandInServer server;
    /**
     * Every status broadcast the receiver got, in arrival order. It is never cleared within a
     * test, so counts such as played(2) include earlier plays.
     */
    private final List<Intent> heard = new ArrayList<>();
    /**
     * Lines of titles.txt, the titles a stream's metadata may carry; title checks look them up
     * here.
     */
    private List<String> titles;

    @Before
    public void start() throws Exception {
        server = StandInServer.start();
        // Set before LoaderActivity runs, so the stream URLs the app builds start with
        // server.url(), as several tests assert.
        System.setProperty("radiocent.server", server.url());
        titles = Files.readAllLines(Paths.get("stubs/server/data/titles.txt"), StandardCharsets.UTF_8);
        LoaderActivity loader = Robolectric.buildActivity(LoaderActivity.class).setup().get();
        // Waits up to 20 s for the loader to start its next activity, taken as the sign that the
        // shipped station database is ready.
        waitFor("the shipped database", 20000, () -> shadowOf(loader).peekNextStartedActivity() != null);
        // Every test starts with the same net buffer setting of 2.
        FactoryService.getInstance(app()).getPropertiesMS().setNetBuffer(2);
        // Registered on the application context and kept for the whole test. It only records
        // intents and leaves their interpretation to the heard helpers.
        app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, new IntentFilter("ru.itva.radiocent.lite.MainActivity"));
    }

    @After
    public void stop() throws Exception {
        // The static Player.player stays null in tests that never started a Player, hence the
        // check.
        Object player = field(Player.class, "player");
        if (player != null) {
            ((Player) player).stop();
            // A short pause lets the stopped player react before the server closes.
            Thread.sleep(100);
        }
        // Cleared so the next test, which starts its own server, does not inherit this URL.
        System.clearProperty("radiocent.server");
        server.stop();
    }

    private IRadioStation station(String id) {
        return FactoryService.getInstance(app()).getRadioStationMS().getRadioStationById(id);
    }

    /**
     * Returns the broadcasts whose "action" extra equals action, in arrival order. An intent
     * without that extra never matches, since action.equals(null) is false.
     */
    private List<Intent> heard(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent i : heard) if (action.equals(i.getStringExtra("action"))) found.add(i);
        return found;
    }

    /**
     * count is 1-based: played(2) waits for two "play" broadcasts and returns the second, at index
     * 1.
     */
    private Intent played(int count) throws InterruptedException {
        waitFor("play #" + count, 20000, () -> heard("play").size() >= count);
        return heard("play").get(count - 1);
    }

    private PlayerService.PlayerBinder binder() {
        // Calls onBind on the running service instance directly, with an "owner" extra of 1,
        // instead of going through bindService.
        return (PlayerService.PlayerBinder) service(PlayerService.class).onBind(new Intent().putExtra("owner", 1));
    }

    /** The player's current BASS user (channel, fx handles), read from the running Player. */
    private Object field(Object from, String name) throws Exception {
        // from is either a Class, for a static field read with a null receiver, or an instance.
        // getDeclaredField looks only at that exact class, not its superclasses, and setAccessible
        // opens private fields.
        Field f = (from instanceof Class ? (Class<?>) from : from.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(from instanceof Class ? null : from);
    }

    private Object user() throws Exception {
        // Two hops: first the static Player.player, then that player's currentUser.
        return field(field(Player.class, "player"), "currentUser");
    }

    private void call(int state) {
        // The call state is set on the TelephonyManager reached through the service's base
        // context, the context the service itself runs on.
        TelephonyManager tm = (TelephonyManager) service(PlayerService.class).getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setCallState(state);
    }

    private void network(NetworkInfo info) {
        // The active NetworkInfo is set on both the application's and the service's
        // ConnectivityManager, and null means no active network. The broadcast and idle() then let
        // connectivity receivers run.
        for (Context c : new Context[]{app(), service(PlayerService.class).getBaseContext()}) {
            shadowOf((ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
        }
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    @Test
    public void startIntentPlaysWithBufferTitleAndNotificationWhoseStopActionStops() throws Exception {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        PlayerUtils.playSource(station("034252"), screen);
        Intent play = played(1);
        // Station "034252" resolves to the server's /stream/101/128 path, and the played station
        // carries that URL.
        assertEquals(server.url() + "/stream/101/128", ((IRadioStation) play.getParcelableExtra("source_param")).getUrl());
        List<String> order = new ArrayList<>();
        // order keeps the first appearance of each action, so the assertion compares when
        // "connection", "load" and "play" were first heard.
        for (Intent i : heard) if (!order.contains(i.getStringExtra("action"))) order.add(i.getStringExtra("action"));
        assertTrue(order.toString(), order.indexOf("connection") < order.indexOf("play") && order.indexOf("load") < order.indexOf("play"));
        // At least one "load" broadcast reports a value above 0 and at most 75 under the extra
        // "load_percen".
        assertTrue(heard("load").stream().anyMatch(i -> i.getLongExtra("load_percen", -1) > 0 && i.getLongExtra("load_percen", -1) <= 75));
        // A "change_meta" broadcast must carry one of the known titles in "meta_info".
        waitFor("a title", 10000, () -> heard("change_meta").stream().anyMatch(i -> titles.contains(i.getStringExtra("meta_info"))));

        // The foreground notification's text is updated to that title too.
        waitFor("the title in the notification", 5000, () -> titles.contains(
                shadowOf(service(PlayerService.class)).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT)));
        Notification n = shadowOf(service(PlayerService.class)).getLastForegroundNotification();
        // Tapping the notification opens NotificationClickActivity, which in turn starts
        // MainActivity.
        n.contentIntent.send();
        Intent tap = shadowOf(app()).getNextStartedActivity();
        assertEquals(NotificationClickActivity.class.getName(), tap.getComponent().getClassName());
        NotificationClickActivity click = Robolectric.buildActivity(NotificationClickActivity.class, tap).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(click).getNextStartedActivity().getComponent().getClassName());

        // The first notification action is labelled Stop. Sending its intent leads to a "stop"
        // broadcast and then to STOPPED mode.
        assertEquals("Stop", n.actions[0].title.toString());
        n.actions[0].actionIntent.send();
        waitFor("stop", 10000, () -> !heard("stop").isEmpty());
        waitFor("stopped", 5000, () -> binder().getPlayerMode() == PlayerMode.STOPPED);
    }

    @Test
    public void broadcastCommandsAndTheBoundApiWithTheSpectrum() throws Exception {
        // Bound before playback starts so the audio-data listener is set in time to get the first
        // chunks.
        PlayerService.PlayerBinder binder = binder();
        // Synchronized because the listener appends while this thread reads the size and the last
        // element.
        List<byte[]> data = Collections.synchronizedList(new ArrayList<>());
        binder.setOnAudioDataChangeListener(data::add);
        // The command goes out as a broadcast with "action" set to play and the station as the
        // Parcelable "source_param".
        app().sendBroadcast(new Intent("ru.itva.radiocent.lite.PlayerService").putExtra("action", "play")
                .putExtra("source_param", (android.os.Parcelable) station("03425E")));
        played(1);
        waitFor("playing", 5000, () -> binder.getPlayerMode() == PlayerMode.PLAY);
        assertTrue(binder.isBinderAlive());

        waitFor("audio data", 10000, () -> data.size() > 2);
        byte[] tone = Files.readAllBytes(Paths.get("stubs/server/data/tone.pcm"));
        // ISO-8859-1 maps each byte to one char and back, so byte chunks can be compared as
        // strings. Doubling the tone lets a chunk that wraps from its end to its start still
        // match: for tone bytes ABCD, the loop ABCDABCD contains DA.
        String loop = new String(tone, StandardCharsets.ISO_8859_1) + new String(tone, StandardCharsets.ISO_8859_1);
        byte[] last = data.get(data.size() - 1);
        assertTrue("the samples come from the stream", loop.contains(new String(last, StandardCharsets.ISO_8859_1)));

        app().sendBroadcast(new Intent("ru.itva.radiocent.lite.PlayerService").putExtra("action", "stop"));
        waitFor("stop", 10000, () -> !heard("stop").isEmpty());
        waitFor("stopped", 5000, () -> binder.getPlayerMode() == PlayerMode.STOPPED);
        // isBinderAlive goes from true while playing to false after the stop.
        assertTrue(!binder.isBinderAlive());
    }

    @Test
    public void anotherBitratePlaysItsStream() throws Exception {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        PlayerUtils.playSource(station("03425D"), screen);
        IRadioStation playing = played(1).getParcelableExtra("source_param");
        // After playing 03425D, the URL holder has keys 128 and 32 in that order, and
        // getNextUrl(1) takes the entry at index 1, the 32 one.
        assertEquals(List.of(128, 32), StationUrlHolder.getKeys());
        playing.setUrl(StationUrlHolder.getNextUrl(1).get(StationUrlHolder.URL));
        PlayerUtils.playSource(playing, screen);
        assertEquals(server.url() + "/stream/106/32", ((IRadioStation) played(2).getParcelableExtra("source_param")).getUrl());
        // The server's log holds a request for that path followed by RadioCent.
        assertTrue(server.hit("/stream/106/32 RadioCent"));
    }

    @Test
    public void equalizerValuesReachTheChannel() throws Exception {
        binder();
        PlayerUtils.playSource(station("034251"), Robolectric.buildActivity(Activity.class).setup().get());
        played(1);
        // The 100 setting must end up on the first fx handle and the 13000 one on the sixth (index
        // 5). Each handle holds its gain as fGain and its first argument as fCenter.
        FactoryService.getInstance(app()).getPropertiesMS().setEQ(100, 6);
        FactoryService.getInstance(app()).getPropertiesMS().setEQ(13000, -4);
        FactoryService.getInstance(app()).getPropertiesMS().setEQReverb(10);
        // "refresh_eq" makes the player reapply the stored values, and idle() lets the broadcast
        // be delivered before the handles are read.
        app().sendBroadcast(new Intent("ru.itva.radiocent.lite.PlayerService").putExtra("action", "refresh_eq"));
        idle();

        int[] fx = (int[]) field(user(), "fx");
        BASS.BASS_DX8_PARAMEQ eq = new BASS.BASS_DX8_PARAMEQ();
        assertTrue(BASS.BASS_FXGetParameters(fx[0], eq));
        assertEquals(6f, eq.fGain, 0);
        assertEquals(100f, eq.fCenter, 0);
        BASS.BASS_FXGetParameters(fx[5], eq);
        assertEquals(-4f, eq.fGain, 0);
        assertEquals(13000f, eq.fCenter, 0);
        BASS.BASS_DX8_REVERB reverb = new BASS.BASS_DX8_REVERB();
        BASS.BASS_FXGetParameters((int) field(user(), "mReverb"), reverb);
        // The reverb mix is 20·ln(level/20): a level of 10 gives 20·ln(0.5) ≈ −13.863, checked to
        // within 0.001.
        assertEquals((float) (Math.log(10 / 20.0) * 20), reverb.fReverbMix, 0.001);
    }

    @Test
    public void aPhoneCallPausesAndTheEndOfTheCallResumes() throws Exception {
        PlayerUtils.playSource(station("034252"), Robolectric.buildActivity(Activity.class).setup().get());
        played(1);
        // The channel handle is read while playing, so the positions below refer to the same
        // stream.
        int channel = (int) field(user(), "channel");
        call(TelephonyManager.CALL_STATE_RINGING);
        idle();
        // Ringing produces exactly one "break_timer" broadcast.
        assertEquals(1, heard("break_timer").size());
        // The stream's file position stays the same for 300 ms while the phone rings, and moves
        // past it once the call state returns to idle.
        long at = BASS.BASS_StreamGetFilePosition(channel, 0);
        Thread.sleep(300);
        assertEquals(at, BASS.BASS_StreamGetFilePosition(channel, 0));
        call(TelephonyManager.CALL_STATE_IDLE);
        Thread.sleep(300);
        assertTrue(BASS.BASS_StreamGetFilePosition(channel, 0) > at);
    }

    @Test
    public void playOuterPlaysAStationByIdWithoutHandingItOut() throws Exception {
        // play_outer passes the station as its id string, not as a Parcelable.
        app().startService(new Intent(app(), PlayerService.class).putExtra("action", "play_outer").putExtra("source_param", "03425F"));
        Intent play = played(1);
        // The resulting "play" broadcast carries only the id, under "source_id_param". The
        // trailing space in the hit check keeps a longer path from matching.
        assertNull(play.getParcelableExtra("source_param"));
        assertEquals("03425F", play.getStringExtra("source_id_param"));
        assertTrue(server.hit("/stream/104/64 "));
    }

    @Test
    public void theStreamsEndReplaysTheStation() throws Exception {
        PlayerUtils.playSource(station("034252"), Robolectric.buildActivity(Activity.class).setup().get());
        played(1);
        // Closing the server's streams ends playback. The player then plays the same URL again, a
        // second request the server counts.
        server.closeStreams();
        assertEquals(server.url() + "/stream/101/128", ((IRadioStation) played(2).getParcelableExtra("source_param")).getUrl());
        // The trailing space in the prefix excludes paths that merely start with /stream/101/128.
        assertEquals(2, server.hits.stream().filter(h -> h.startsWith("/stream/101/128 ")).count());
    }

    @Test
    public void aStreamThatEndsWithoutNetworkRestartsWhenTheNetworkComesBack() throws Exception {
        PlayerUtils.playSource(station("034252"), Robolectric.buildActivity(Activity.class).setup().get());
        played(1);
        // The current active network, saved so it can be restored after the outage.
        NetworkInfo up = ((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // The network goes away before the stream ends, so the end of the stream meets no network.
        network(null);
        server.closeStreams();
        waitFor("stop", 10000, () -> !heard("stop").isEmpty());
        // After 1.5 s there is still only one "play", which shows no replay was tried while
        // offline. Restoring the network brings the second play.
        Thread.sleep(1500);
        assertEquals(1, heard("play").size());
        network(up);
        played(2);
        waitFor("playing again", 5000, () -> binder().getPlayerMode() == PlayerMode.PLAY);
    }

    @Test
    public void anUnreachableStreamListServerReportsTheNetworkError() throws Exception {
        // With the server stopped, the station's stream cannot be reached, so the player reports
        // Player.ERROR_NETWORK and ends up STOPPED.
        server.stop();
        PlayerUtils.playSource(station("034252"), Robolectric.buildActivity(Activity.class).setup().get());
        waitFor("the error", 10000, () -> !heard("error").isEmpty());
        assertEquals(Player.ERROR_NETWORK, heard("error").get(0).getIntExtra("error_code", -1));
        waitFor("stopped", 5000, () -> binder().getPlayerMode() == PlayerMode.STOPPED);
    }

    @Test
    public void aSongWhoseFileCannotBeOpenedReportsAndStops() throws Exception {
        // gone.mp3 is never written to the files directory, so the player cannot open it.
        Song gone = new Song("Gone", new File(app().getFilesDir(), "gone.mp3"), station("034252"), 0L);
        PlayerUtils.playSource(gone, Robolectric.buildActivity(Activity.class).setup().get());
        waitFor("stop", 10000, () -> !heard("stop").isEmpty());
        // The default 0 differs from the expected -1, so the value must come from the error
        // broadcast, which is read once the stop has been heard.
        assertEquals(-1, heard("error").get(0).getIntExtra("error_code", 0));
        assertEquals(PlayerMode.STOPPED, binder().getPlayerMode());
    }

    @Test
    public void anMmsStationPlaysAndReportsItsStation() throws Exception {
        IRadioStation mms = station("034252");
        // The same server path with the scheme swapped from http to mms; the played station keeps
        // that mms URL, and the player reaches PLAY.
        mms.setUrl(server.url().replace("http://", "mms://") + "/stream/101/128");
        PlayerUtils.playSource(mms, Robolectric.buildActivity(Activity.class).setup().get());
        assertEquals(mms.getUrl(), ((IRadioStation) played(1).getParcelableExtra("source_param")).getUrl());
        waitFor("playing", 5000, () -> binder().getPlayerMode() == PlayerMode.PLAY);
    }

    @Test
    public void aStreamTitleReadAsCp1252IsDecodedAsCp1251() throws Exception {
        String title = "Кино - Группа крови";
        // The title's cp1251 bytes read as cp1252 give misdecoded text. getTitle must take it out
        // of the StreamTitle='...'; metadata and return the original.
        String read = new String(title.getBytes("cp1251"), "cp1252");
        assertEquals(title, TagHelper.getTitle("StreamTitle='" + read + "';StreamUrl='';", station("034252")));
    }
}

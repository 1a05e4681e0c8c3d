/*
 * Exercises the app's network paths against a local HTTP server whose address reaches the app
 * through the radiocent.server system property. The paths are a catalogue refresh that rebuilds
 * the station tables, a station's stream list that StationUrlHolder keeps per bitrate, and a
 * ring-back-tone search started from a track title. Before each test the server starts and the
 * loader activity runs until it launches its next activity, the point the setup treats as the
 * shipped database being in place. After each test the property is cleared and the server stopped.
 * The refresh helper passes a main-looper Handler and waits for the update-finished status, so
 * assertions only ever see a completed refresh.
 */
package com.ixdalio.radiocent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import com.ixdalio.radiocent.domain.IRadioStation;
import com.ixdalio.radiocent.impl.domain.RBTContent;
import com.ixdalio.radiocent.impl.player.PlayerService;
import com.ixdalio.radiocent.impl.service.FactoryService;
import com.ixdalio.radiocent.impl.service.NetworkManagementService;
import com.ixdalio.radiocent.impl.utils.StationUrlHolder;
import com.ixdalio.radiocent.service.IRadioStationManagementService;
import com.ixdalio.radiocent.view.LoaderActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import standin.StandInServer;

/** The catalogue refresh, the stream list of a station and the ring-back-tone search, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest extends Host {

    /**
     * A new server for each test; the tests call its hit method to check that the app requested a
     * given path.
     */
    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start();
        // Set before the loader is built so every request made during the test goes to this
        // server; a test that points it elsewhere must point it back before using this server
        // again.
        System.setProperty("radiocent.server", server.url());
        LoaderActivity loader = Robolectric.buildActivity(LoaderActivity.class).setup().get();
        // A started next activity is the only readiness signal; no test touches the database
        // before it, and the wait allows up to 20000 ms.
        waitFor("the shipped database", 20000, () -> shadowOf(loader).peekNextStartedActivity() != null);
    }

    @After
    public void stopServer() throws Exception {
        System.clearProperty("radiocent.server");
        server.stop();
    }

    private IRadioStationManagementService radio() {
        return FactoryService.getInstance(app()).getRadioStationMS();
    }

    /**
     * Reads StationName from every remaining row in cursor order and closes the cursor, so each
     * call needs a fresh cursor that is not used again afterwards.
     */
    private List<String> names(Cursor c) {
        List<String> names = new ArrayList<>();
        while (c.moveToNext()) names.add(c.getString(c.getColumnIndexOrThrow("StationName")));
        c.close();
        return names;
    }

    /**
     * The flag is atomic because the handler sets it on the main looper while the waitFor
     * condition reads it.
     */
    private void refresh() throws InterruptedException {
        AtomicBoolean done = new AtomicBoolean();
        FactoryService.getInstance(app()).getNetworkMS().updateRadioList(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(android.os.Message msg) {
                // Only the message whose STATUS_NM equals UPDATE_RADIO_STATIONS ends the wait; any
                // other status the service posts is ignored.
                if (msg.getData().getInt(NetworkManagementService.STATUS_NM) == NetworkManagementService.UPDATE_RADIO_STATIONS) done.set(true);
            }
        });
        waitFor("the refresh", 20000, done::get);
    }

    @Test
    public void catalogueRefreshRefillsTheEmptiedTables() throws Exception {
        // Opens the app's database file directly and empties three tables, so any rows seen
        // afterwards must have been written by the refresh.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app().getDatabasePath("RadioStations").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        for (String table : new String[]{"RadioStations", "Genries", "Countries"}) db.execSQL("DELETE FROM " + table);
        db.close();
        // Passing -1 in both numeric slots returns all 6 stations after the refresh, while 2 or 3
        // in one slot narrows the result to two, so -1 acts as no filter.
        assertEquals(0, names(radio().getFilteredStationsCursor(null, -1, -1)).size());

        refresh();

        assertTrue(server.hit("/convert/?format=json"));
        assertEquals(6, names(radio().getFilteredStationsCursor(null, -1, -1)).size());
        assertEquals(List.of("Rock Wave", "Euro Hits"), names(radio().getFilteredStationsCursor(null, 2, -1)));
        assertEquals(List.of("Jazz Cafe", "Nuit Jazz"), names(radio().getFilteredStationsCursor(null, -1, 3)));
        // A station's bitrates are stored as one space-separated string, here 64 then 128.
        assertEquals("64 128", radio().getRadioStationById("034252").getBitrate());
    }

    /** A download that breaks off on a malformed line ends its update: the next refresh can write the catalogue. */
    @Test
    public void aBrokenCatalogueDownloadLeavesTheNextRefreshWorking() throws Exception {
        // Port 0 lets the system pick any free loopback port; the URL below reads it back with
        // getLocalPort.
        ServerSocket broken = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // A bare HTTP responder: each request gets a 200 whose JSON body breaks off after an
        // opening key, so the catalogue parse fails partway through a record.
        Thread answer = new Thread(() -> {
            try {
                while (true) {
                    try (Socket s = broken.accept()) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                        // The empty loop body only consumes request lines up to the blank line
                        // that ends the headers.
                        for (String l = in.readLine(); l != null && !l.isEmpty(); l = in.readLine()) ;
                        s.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n{\"id\":\n".getBytes());
                    }
                }
            } catch (IOException e) {
                // closed below
            }
        });
        answer.start();
        // Only the first refresh goes to the broken socket; the property is pointed back to the
        // good server before the second.
        System.setProperty("radiocent.server", "http://127.0.0.1:" + broken.getLocalPort());
        // This wait must succeed, meaning the failed download still delivered the finished status;
        // otherwise the helper's 20000 ms wait expires here.
        refresh();
        // Closing the socket makes the blocked accept throw, which ends the loop, so join returns.
        broken.close();
        answer.join();

        System.setProperty("radiocent.server", server.url());
        refresh();
        assertTrue(server.hit("/convert/?format=json"));
        // Six rows after the second refresh show that the failed update did not block writing the
        // catalogue.
        assertEquals(6, names(radio().getFilteredStationsCursor(null, -1, -1)).size());
    }

    @Test
    public void streamListOfAShippedStationIsHeldByBitrate() throws Exception {
        IRadioStation station = radio().getRadioStationById("03425D");
        // StationUrlHolder is read straight after this call, so the stream list must be filled by
        // the time getRadioUrl returns.
        FactoryService.getInstance(app()).getNetworkMS().getRadioUrl(station);
        assertTrue(server.hit("/pls/106 "));
        // Keys come highest bitrate first, 128 then 32, and each getNextUrl() call advances one
        // entry, as the next two assertions show.
        assertEquals(List.of(128, 32), StationUrlHolder.getKeys());
        assertEquals(server.url() + "/stream/106/128", StationUrlHolder.getNextUrl().get(StationUrlHolder.URL));
        assertEquals(server.url() + "/stream/106/32", StationUrlHolder.getNextUrl().get(StationUrlHolder.URL));
        // Each entry also holds a USER_AGENT value, expected here as RadioCent.
        assertEquals("RadioCent", StationUrlHolder.getNextUrl(1).get(StationUrlHolder.USER_AGENT));
    }

    @Test
    public void aStreamAddressWithAQueryIsKeptWhole() throws Exception {
        FactoryService.getInstance(app()).getNetworkMS().getRadioUrl(radio().getRadioStationById("034250"));
        // The ?sid=3 query must stay attached to the stream address after the playlist is parsed.
        assertEquals(server.url() + "/stream/103/96?sid=3", StationUrlHolder.getNextUrl().get(StationUrlHolder.URL));
    }

    @Test
    public void aLatinTitleFindsTheCyrillicToneThroughTranslit() throws Exception {
        IRadioStation station = radio().getRadioStationById("034252");
        // The artist and title text is handed straight to the service, and the search result is
        // read only from the broadcasts sent afterwards.
        service(PlayerService.class).onMetaChange(station, "Kino - Gruppa krovi");
        waitFor("the tone", 20000, () -> found() != null);
        // The found tone travels as a Serializable extra under source_param.
        RBTContent tone = (RBTContent) found().getSerializableExtra("source_param");
        assertEquals("5001", tone.getId());
        assertEquals("Кино", tone.getArtist());
        // Two searches are required: one with the Latin title as typed, lower-cased and
        // form-encoded, and one with a percent-encoded query that returns the tone with the
        // Cyrillic artist.
        assertTrue(server.hit("/typeahead_search.php?query=kino+++gruppa+krovi "));
        assertTrue(server.hit("/typeahead_search.php?query=%D0%BA%D0%B8%D0%BD%D0%BE"));
    }

    @Test
    public void aToneFoundAtTheFirstLookupIsAnnouncedOnce() throws Exception {
        PlayerService player = service(PlayerService.class);
        player.onMetaChange(radio().getRadioStationById("034252"), "The Beatles - Let It Be");
        waitFor("the tone", 20000, () -> found() != null);
        ((ExecutorService) ReflectionHelpers.getField(player, "singleLoadRBTContentExecutor")).submit(() -> { }).get(20, TimeUnit.SECONDS);
        // Exactly one log line under this tag may start with "event RBT" for one found tone.
        assertEquals(1, ShadowLog.getLogsForTag("YandexMetrica").stream().filter(l -> l.msg.startsWith("event RBT")).count());
    }

    /**
     * Returns the first broadcast so far whose action extra is found_rbt_content, or null;
     * Robolectric gives each test a fresh application, so only this test's broadcasts are seen.
     */
    private Intent found() {
        for (Intent i : shadowOf(app()).getBroadcastIntents()) {
            if ("found_rbt_content".equals(i.getStringExtra("action"))) return i;
        }
        return null;
    }
}

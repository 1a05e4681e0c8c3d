/*
 * Runs the modern skin end to end against a local StandInServer, which is started before each test
 * and stopped after it. start() stores skin 1 in the app's properties, launches LoaderActivity and
 * returns the ModernMainActivity it opens. Helpers look up rows in a ListView's adapter by station
 * or filter name, tap or long-press them, pick items from the popup menu in the topmost window and
 * render screens to PNG files under target. Each test drives the UI through clicks and direct
 * listener calls, then polls with Host.waitFor until the player, the bookmark store or the server
 * shows the effect. The last two tests call the bookmark and history loaders directly.
 */
package com.ixdalio.radiocent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixdalio.radiocent.domain.IFilter;
import com.ixdalio.radiocent.domain.IPlayable;
import com.ixdalio.radiocent.domain.IRadioStation;
import com.ixdalio.radiocent.impl.domain.HistoryRadio;
import com.ixdalio.radiocent.impl.service.BookmarksLoader;
import com.ixdalio.radiocent.impl.service.FactoryService;
import com.ixdalio.radiocent.impl.service.HistoryLoader;
import com.ixdalio.radiocent.impl.service.PropertiesManagementService;
import com.ixdalio.radiocent.view.AlarmManagerActivity;
import com.ixdalio.radiocent.view.LoaderActivity;
import com.ixdalio.radiocent.view.MainActivity;
import com.ixdalio.radiocent.view.ModernMainActivity;
import com.ixdalio.radiocent.view.ModernSourcesActivity;
import com.ixdalio.radiocent.view.fragment.CurrentNetSourceFragment;
import com.ixdalio.radiocent.view.fragment.EqualizerDialogFragment;
import com.ixdalio.radiocent.view.fragment.TimerDialogFragment;
import com.ixdalio.radiocent.view.fragment.UpdateStationsFragment;
import com.un4seen.bass.BASS;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.StandInServer;

/** The modern skin (skin 1): ModernMainActivity, ModernSourcesActivity and their fragments. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ModernMainTest extends Host {

    /**
     * A new server per test, set in startServer and stopped in stopServer.
     */
    private StandInServer server;
    /**
     * Set by start(), or earlier by a test that must store something before launch; the assertions
     * read stored volume, bookmarks, alarm source and skin from it.
     */
    private PropertiesManagementService properties;

    @Before
    public void startServer() throws Exception {
        // The URL goes into the system property before any activity is built; stopServer clears it
        // again.
        server = StandInServer.start();
        System.setProperty("radiocent.server", server.url());
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        System.clearProperty("radiocent.server");
    }

    /** From the launcher with skin 1 stored, as far as the modern main screen. */
    private ModernMainActivity start() throws Exception {
        // Skin 1 must be stored before the loader runs, because next() fails unless
        // ModernMainActivity is among the activities it starts.
        properties = FactoryService.getInstance(app()).getPropertiesMS();
        properties.setCurrentSkin(1);
        properties.setNetBuffer(2);
        bindServices();
        // Unlike AppStart, the loader is built without an intent.
        LoaderActivity loader = Robolectric.buildActivity(LoaderActivity.class).setup().get();
        // This waits only for some activity to be started; next() then skips any ad screen queued
        // before ModernMainActivity.
        waitFor("the main screen", 20000, () -> shadowOf(loader).peekNextStartedActivity() != null);
        // the system's connectivity broadcast, which a device delivers to the app's receiver on registration
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        return next(loader, ModernMainActivity.class);
    }

    /**
     * Measures and lays out the root at exactly w x h, draws it into a new bitmap, writes that as
     * PNG under target and returns the bitmap for pixel checks. IOException is wrapped unchecked
     * because draw is called inside a BooleanSupplier lambda, which cannot throw checked
     * exceptions.
     */
    private Bitmap draw(View root, int w, int h, String file) {
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File("target", file))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bitmap;
    }

    /**
     * Names come in adapter order; an item that is neither IPlayable nor IFilter adds nothing.
     */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof IPlayable) names.add(((IPlayable) item).getName());
            if (item instanceof IFilter) names.add(((IFilter) item).getName());
        }
        return names;
    }

    /**
     * The first adapter position whose IPlayable or IFilter name equals name, or -1 if there is
     * none; the list's adapter must not be null.
     */
    private static int row(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof IPlayable && name.equals(((IPlayable) item).getName())) return i;
            if (item instanceof IFilter && name.equals(((IFilter) item).getName())) return i;
        }
        return -1;
    }

    private View waitRow(ListView list, String name) throws Exception {
        // The adapter is checked for null first because row() dereferences it.
        waitFor(name + " in the list", 10000, () -> list.getAdapter() != null && row(list, name) >= 0);
        int i = row(list, name);
        // A fresh row view from the adapter (convertView null), not the one on screen; clicks on
        // its children reach whatever listeners the adapter set on it.
        return list.getAdapter().getView(i, null, list);
    }

    private void tap(ListView list, String name) throws Exception {
        View view = waitRow(list, name);
        // The position is looked up again after waiting, and performItemClick hands the list's
        // click listener the adapter's id for that row.
        int i = row(list, name);
        list.performItemClick(view, i, list.getAdapter().getItemId(i));
    }

    /** Long-presses the row and picks the item of the popup menu that opens. */
    private void longPress(ListView list, String name, String item) throws Exception {
        View view = waitRow(list, name);
        int i = row(list, name);
        // The long-click listener is called directly, with no touch event.
        list.getOnItemLongClickListener().onItemLongClick(list, view, i, list.getAdapter().getItemId(i));
        idle();
        // The last window view registered with WindowManagerGlobal is taken to be the popup the
        // long press just opened.
        ArrayList<View> windows = ReflectionHelpers.callInstanceMethod(WindowManagerGlobal.getInstance(), "getWindowViews");
        // The first ListView found depth first in that window; its adapter's items are MenuItems,
        // matched by title.
        ListView menu = find(windows.get(windows.size() - 1), ListView.class);
        for (int k = 0; k < menu.getAdapter().getCount(); k++) {
            if (item.equals(((MenuItem) menu.getAdapter().getItem(k)).getTitle().toString())) {
                // The position k is passed as the item id too.
                menu.performItemClick(menu.getAdapter().getView(k, null, menu), k, k);
                idle();
                return;
            }
        }
        // Reached only when no menu title equals item.
        throw new AssertionError("no menu item " + item);
    }

    /**
     * Pre-order depth-first search that returns the first view of the type, the root included, or
     * null if none matches.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String text(View root, int id) {
        // Throws ClassCastException if the view with that id is not a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private Intent nextStarted(android.app.Activity from) {
        // Takes the intent off the shadow's queue, so each call returns the next started activity,
        // or null once the queue is empty.
        return shadowOf(from).getNextStartedActivity();
    }

    /** Phone: the playlist screen plays a station; the main screen's title, visualizer and controls follow it. */
    @Test
    public void playlistScreenPlaysAndTheMainScreenControlsThePlayingStation() throws Exception {
        ModernMainActivity main = start();
        // The playlist item starts ModernSourcesActivity, and next() skips any ad screen started
        // ahead of it.
        shadowOf(main).clickMenuItem(R.id.playlistMenuItem);
        ModernSourcesActivity sources = next(main, ModernSourcesActivity.class);
        tap((ListView) sources.findViewById(R.id.radioList), "Radio One");
        // Resolved against the working directory; the song title shown must equal one of this
        // file's lines.
        List<String> titles = Files.readAllLines(Paths.get("stubs/server/data/titles.txt"));
        // The tap happened on the sources screen, but the main screen, still built, must show both
        // the station and a song title.
        waitFor("a title from the stream", 15000, () -> "Radio One".equals(text(main, R.id.currentSourceTitle))
                && titles.contains(text(main, R.id.currentSongTitle)));
        // The sheet is looked up by tag in the sources activity's fragment manager, not the main
        // one.
        CurrentNetSourceFragment sheet = (CurrentNetSourceFragment) sources.getSupportFragmentManager()
                .findFragmentByTag("current_source_fragment");
        waitFor("the sheet's title", 5000, () -> titles.contains(text(sheet.getView(), R.id.currentSongTitle)));
        assertEquals("Radio One", text(sheet.getView(), R.id.currentSourceTitle));
        assertEquals("128 kbps", text(sheet.getView(), R.id.bitrateValue));

        // the spectrum: bars drawn in the visualizer's strip, once the player's data thread has sent a block
        View visualizer = main.findViewById(R.id.visualizerView);
        assertEquals(View.VISIBLE, visualizer.getVisibility());
        // Receives the visualizer's x and y in the window; only at[1], the top, is used.
        int[] at = new int[2];
        // Each poll redraws the whole window into modern-playing.png and counts opaque white
        // pixels (0xffffffff) along the row 2 pixels below the visualizer's top, over columns 0 to
        // its width. More than 20 such pixels counts as bars drawn.
        waitFor("bars in the visualizer", 5000, () -> {
            Bitmap screen = draw(main.getWindow().getDecorView(), 480, 800, "modern-playing.png");
            visualizer.getLocationInWindow(at);
            int white = 0;
            for (int x = 0; x < visualizer.getWidth(); x++) if (screen.getPixel(x, at[1] + 2) == 0xffffffff) white++;
            return white > 20;
        });

        // like, then unlike the playing station
        main.findViewById(R.id.favoriteBtn).performClick();
        // The toast is read right after the click, but the stored bookmark appears later, so it is
        // polled.
        assertEquals(app().getString(R.string.add_bookmark_done), ShadowToast.getTextOfLatestToast());
        // Both the station store's bookmarks and the property's bookmark ids must contain the
        // current station.
        waitFor("the bookmark", 5000, () -> names(FactoryService.getInstance(app()).getRadioStationMS().getAllBookmarks()).contains("Radio One")
                && properties.getBookmarks().contains(properties.getCurrentSource()));
        main.findViewById(R.id.favoriteBtn).performClick();
        assertEquals(app().getString(R.string.remove_bookmark_done), ShadowToast.getTextOfLatestToast());
        // A second click on the same button removes the bookmark again.
        waitFor("no bookmark", 5000, () -> FactoryService.getInstance(app()).getRadioStationMS().getAllBookmarks().isEmpty());

        // share
        main.findViewById(R.id.shareBtn).performClick();
        // The share intent is the first activity started after the click.
        Intent share = nextStarted(main);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(app().getString(R.string.share_current_radio_text, "Radio One"), share.getStringExtra(Intent.EXTRA_TEXT));

        // volume
        SeekBar volume = (SeekBar) main.findViewById(R.id.volumeSeekBar);
        // Called directly with fromUser true; progress 40 is stored as 40 and sets BASS's volume
        // to 0.4, that is progress / 100.
        shadowOf(volume).getOnSeekBarChangeListener().onProgressChanged(volume, 40, true);
        assertEquals(40, properties.getCurrentVolume());
        assertEquals(0.4f, (float) ReflectionHelpers.getStaticField(BASS.class, "volume"), 0.001f);

        // the other bitrate
        Spinner bitrate = (Spinner) main.findViewById(R.id.bitrateSpinner);
        assertEquals(2, bitrate.getAdapter().getCount());
        // Position 1 of the two bitrates is the 64 kbps stream, which counts as chosen only once
        // the server has been hit at /stream/101/64.
        bitrate.getOnItemSelectedListener().onItemSelected(bitrate, null, 1, 1);
        waitFor("the 64 kbps stream", 10000, () -> server.hit("/stream/101/64"));

        // stop
        waitFor("playing again", 10000, () -> "Radio One".equals(text(main, R.id.currentSourceTitle)));
        main.findViewById(R.id.playBtn).performClick();
        waitFor("stopped", 10000, () -> text(main, R.id.currentSourceTitle).isEmpty());
        // INVISIBLE, not GONE, so the visualizer still keeps its space in the layout.
        assertEquals(View.INVISIBLE, visualizer.getVisibility());
    }

    /** The playlist screen, left and come back to, still shows what the player finds: the ring-back tone of the title playing. */
    @Test
    public void playlistScreenResumedStillFollowsThePlayer() throws Exception {
        ModernMainActivity main = start();
        shadowOf(main).clickMenuItem(R.id.playlistMenuItem);
        // The intent is taken by hand instead of through next(), so the ActivityController is kept
        // for pause and resume; the loop skips any ad screen.
        Intent open = nextStarted(main);
        while (!ModernSourcesActivity.class.getName().equals(open.getComponent().getClassName())) open = nextStarted(main);
        ActivityController<ModernSourcesActivity> sources = Robolectric.buildActivity(ModernSourcesActivity.class, open).setup();
        // Paused and resumed before the tap, so the screen must still follow the player after
        // onResume.
        sources.pause().resume();
        tap((ListView) sources.get().findViewById(R.id.radioList), "Radio One");
        waitFor("the tone's block", 20000, () -> sources.get().findViewById(R.id.rbtBlock).getVisibility() == View.VISIBLE);
    }

    /** Tablet: the sources panel's Search, Favorites and History tabs, the dialogs and the row menus. */
    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletSourcesPanelSearchesFiltersBookmarksAndRemembers() throws Exception {
        // With sw600dp the station list sits on the main screen itself, not on a separate sources
        // screen.
        ModernMainActivity main = start();
        ListView list = (ListView) main.findViewById(R.id.radioList);
        waitRow(list, "Nuit Jazz");
        // Drawn at 1024x768 to target/modern-tablet.png.
        draw(main.getWindow().getDecorView(), 1024, 768, "modern-tablet.png");

        // live name search
        ((TextView) main.findViewById(R.id.searchText)).setText("nuit");
        // Setting the text is enough to filter; "nuit" must leave exactly one station.
        waitFor("the name filter", 5000, () -> names(list).equals(List.of("Nuit Jazz")));
        ((TextView) main.findViewById(R.id.searchText)).setText("");
        // Clearing the text brings back the full list, 6 stations.
        waitFor("all stations", 5000, () -> names(list).size() == 6);

        // the country and genre dialogs
        main.findViewById(R.id.countryBlock).performClick();
        // Idling runs the fragment transaction, so the dialog and its view exist before the lookup
        // by tag.
        idle();
        android.support.v4.app.DialogFragment countries = (android.support.v4.app.DialogFragment)
                main.getSupportFragmentManager().findFragmentByTag("get_country_dialog");
        tap((ListView) countries.getView().findViewById(R.id.filterList), "Germany");
        // Only the two German stations remain, in adapter order.
        waitFor("the country filter", 5000, () -> names(list).equals(List.of("Rock Wave", "Euro Hits")));
        assertEquals(app().getString(R.string.country_label_template, "Germany"), text(main, R.id.countryLabel));
        main.findViewById(R.id.genreBlock).performClick();
        idle();
        android.support.v4.app.DialogFragment genres = (android.support.v4.app.DialogFragment)
                main.getSupportFragmentManager().findFragmentByTag("get_genre_dialog");
        tap((ListView) genres.getView().findViewById(R.id.filterList), "Rock");
        // Genre and country filters combine, leaving one station.
        waitFor("both filters", 5000, () -> names(list).equals(List.of("Rock Wave")));
        assertEquals(app().getString(R.string.genre_label_template, "Rock"), text(main, R.id.genreLabel));

        // the heart on a row, then the Favorites tab
        waitRow(list, "Rock Wave").findViewById(R.id.addBookmarkBtnBlock).performClick();
        waitFor("the bookmark", 5000, () -> names(FactoryService.getInstance(app()).getRadioStationMS().getAllBookmarks()).contains("Rock Wave"));

        // the row menu: alarm source, copy, share
        longPress(list, "Rock Wave", app().getString(R.string.alarm_set_source));
        // Rock Wave is the only bookmark, so index 0 is it; the stored alarm source must be its
        // id.
        IRadioStation rock = FactoryService.getInstance(app()).getRadioStationMS().getAllBookmarks().get(0);
        assertEquals(rock.getId(), properties.getAlarmSource());
        longPress(list, "Rock Wave", app().getString(R.string.copy_to_clipboard));
        assertEquals("Rock Wave", ((ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
        longPress(list, "Rock Wave", app().getString(R.string.share));
        assertEquals(app().getString(R.string.share_current_radio_text, "Rock Wave"), nextStarted(main).getStringExtra(Intent.EXTRA_TEXT));

        // a tap plays here without the sheet; History lists it
        tap(list, "Rock Wave");
        // On a tablet a tap plays at once, and no current_source_fragment sheet is added.
        waitFor("playing", 15000, () -> "Rock Wave".equals(text(main, R.id.currentSourceTitle)));
        assertEquals(null, main.getSupportFragmentManager().findFragmentByTag("current_source_fragment"));
        main.findViewById(R.id.historyActionBarBtn).performClick();
        idle();
        // The list is looked up again after each tab switch, and its adapter is awaited before the
        // names are compared.
        ListView history = (ListView) main.findViewById(R.id.radioList);
        waitFor("the history", 5000, () -> history.getAdapter() != null && names(history).equals(List.of("Rock Wave")));

        main.findViewById(R.id.favoriteActionBarBtn).performClick();
        idle();
        ListView favorites = (ListView) main.findViewById(R.id.radioList);
        waitFor("the favorites", 5000, () -> favorites.getAdapter() != null && names(favorites).equals(List.of("Rock Wave")));
        // Delete from the Favorites row menu empties both the store and this list.
        longPress(favorites, "Rock Wave", app().getString(R.string.delete));
        waitFor("the bookmark removed", 5000, () -> FactoryService.getInstance(app()).getRadioStationMS().getAllBookmarks().isEmpty());
        assertEquals(List.of(), names(favorites));
    }

    /** The main screen as it opens, its toolbar icons, buttons and options menu. */
    @Test
    public void mainScreenMenuAndButtons() throws Exception {
        properties = FactoryService.getInstance(app()).getPropertiesMS();
        // Timer status is stored before launch, so the toolbar shows the timer icon and hides the
        // alarm icon.
        properties.setTimerStatus(true);
        ModernMainActivity main = start();
        draw(main.getWindow().getDecorView(), 480, 800, "modern.png");
        android.support.v7.widget.Toolbar toolbar = (android.support.v7.widget.Toolbar) main.findViewById(R.id.statusesBlock);
        assertTrue(toolbar.getMenu().findItem(R.id.timer).isVisible());
        assertTrue(!toolbar.getMenu().findItem(R.id.alarm).isVisible());

        // toolbar icons: timer dialog; alarm opens the timer dialog until the alarm manager is unlocked
        main.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.timer));
        idle();
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("timer_fragment") instanceof TimerDialogFragment);
        shadowOf(main).clickMenuItem(R.id.alarmManager);
        assertEquals(AlarmManagerActivity.class.getName(), nextStarted(main).getComponent().getClassName());

        main.findViewById(R.id.eqBtn).performClick();
        idle();
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("equalizer_dialog") instanceof EqualizerDialogFragment);

        shadowOf(main).clickMenuItem(R.id.addStation);
        // The Add station item opens an intent whose data is this catalogue URL.
        assertEquals("http://www.stations-catalog.example/stations/add", nextStarted(main).getDataString());

        // random station
        shadowOf(main).clickMenuItem(R.id.randomStation);
        // Any non-empty station title counts as the random station playing.
        waitFor("a random station", 15000, () -> !text(main, R.id.currentSourceTitle).isEmpty());

        // refresh the catalogue
        shadowOf(main).clickMenuItem(R.id.updateRadioList);
        idle();
        UpdateStationsFragment update = (UpdateStationsFragment) main.getSupportFragmentManager().findFragmentByTag("update_stations_dialog");
        update.getView().findViewById(R.id.okBtn).performClick();
        // Waits up to 20 seconds for the success toast, then checks that the server's /country/
        // path was requested.
        waitFor("the refresh", 20000, () -> app().getString(R.string.success_refresh_stations).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.hit("/country/"));

        // exit, and the switch to the old skin
        shadowOf(main).clickMenuItem(R.id.exit);
        // Read straight from the shadow's queue, before any idle() could deliver it to the
        // service.
        assertEquals("stop_service", shadowOf(app()).getNextStartedService().getStringExtra("action"));
        assertTrue(main.isFinishing());
        // Even after exit, the old-design item starts MainActivity and stores skin 0.
        shadowOf(main).clickMenuItem(R.id.oldDesign);
        assertEquals(MainActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        assertEquals(0, properties.getCurrentSkin());
    }

    /** The favorites screen re-attaches to its loader when its view comes back (rotation); the load may have ended meanwhile. */
    @Test
    public void aBookmarksLoadThatEndedReachesTheListenerSetAfterIt() throws Exception {
        // Thread-safe, so the polling main thread sees any result added from another thread.
        List<List<IRadioStation>> got = new CopyOnWriteArrayList<>();
        BookmarksLoader.LoadBookmarksListener favorites = new BookmarksLoader.LoadBookmarksListener() {
            public void startLoad() { }
            public void finishLoad(List<IRadioStation> result) { got.add(result); }
        };
        BookmarksLoader loader = new BookmarksLoader(FactoryService.getInstance(app()).getRadioStationMS(), favorites);
        loader.start();
        waitFor("the load", 10000, () -> got.size() == 1);
        // The load has already ended, so setting the listener again must deliver the kept result
        // at once, without idling, which brings the count from 1 to 2.
        loader.setListener(favorites);
        assertEquals(2, got.size());
    }

    /** The same for the history screen. */
    @Test
    public void aHistoryLoadThatEndedReachesTheListenerSetAfterIt() throws Exception {
        List<List<HistoryRadio>> got = new CopyOnWriteArrayList<>();
        HistoryLoader.LoadHistoryListener history = new HistoryLoader.LoadHistoryListener() {
            public void startLoad() { }
            public void finishLoad(List<HistoryRadio> result) { got.add(result); }
        };
        HistoryLoader loader = new HistoryLoader(FactoryService.getInstance(app()).getRadioStationMS(), history);
        loader.start();
        waitFor("the load", 10000, () -> got.size() == 1);
        // As with bookmarks: the finished history result reaches the listener set again, with no
        // idle in between.
        loader.setListener(history);
        assertEquals(2, got.size());
    }

    /**
     * The names of a plain station list, in list order, for comparing bookmarks.
     */
    private static List<String> names(List<IRadioStation> stations) {
        List<String> names = new ArrayList<>();
        for (IRadioStation s : stations) names.add(s.getName());
        return names;
    }
}

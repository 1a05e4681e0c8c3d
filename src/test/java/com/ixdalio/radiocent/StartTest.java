/*
 * Robolectric tests of app start-up through LoaderActivity. They check that the first start builds
 * the station catalogue, places an alarm sound under the app's data directory and moves bookmarks
 * from an old Bookmarks database. They also check that a recreated loader still opens MainActivity
 * and that a later start keeps bookmarks added meanwhile. Each start waits up to 20 s for the
 * loader to launch its next activity.
 */
package com.ixdalio.radiocent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import com.ixdalio.radiocent.impl.service.FactoryService;
import com.ixdalio.radiocent.service.IRadioStationManagementService;
import com.ixdalio.radiocent.view.LoaderActivity;
import com.ixdalio.radiocent.view.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends Host {

    /**
     * Reads every row's StationName in cursor order and closes the cursor, so each call consumes
     * the cursor it is given.
     */
    private List<String> names(Cursor c) {
        List<String> names = new ArrayList<>();
        while (c.moveToNext()) names.add(c.getString(c.getColumnIndexOrThrow("StationName")));
        c.close();
        return names;
    }

    private LoaderActivity start() throws InterruptedException {
        LoaderActivity loader = Robolectric.buildActivity(LoaderActivity.class).setup().get();
        // Peeks without taking the intent, so a later check could still read it.
        waitFor("the main screen", 20000, () -> shadowOf(loader).peekNextStartedActivity() != null);
        return loader;
    }

    @Test
    public void firstStartCopiesTheCatalogueAndOpensTheOldSkin() throws Exception {
        LoaderActivity loader = Robolectric.buildActivity(LoaderActivity.class).setup().get();
        assertEquals("Radiocent", ((TextView) loader.findViewById(R.id.loadAppLabel)).getText().toString());
        waitFor("the main screen", 20000, () -> shadowOf(loader).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(loader).getNextStartedActivity().getComponent().getClassName());
        // Checked after the launch, so the label must still show the loading text when the main
        // screen opens.
        assertEquals(app().getString(R.string.loading_title), ((TextView) loader.findViewById(R.id.loadingActionLabel)).getText().toString());
        assertTrue(new File(app().getApplicationInfo().dataDir, "alarm/alarm.mp3").isFile());

        IRadioStationManagementService radio = FactoryService.getInstance(app()).getRadioStationMS();
        // With no name and -1 for both numbers, all six catalogue stations are expected.
        assertEquals(6, names(radio.getFilteredStationsCursor(null, -1, -1)).size());
        // The second argument set to 2 must give only these two stations, in this order.
        assertEquals(List.of("Rock Wave", "Euro Hits"), names(radio.getFilteredStationsCursor(null, 2, -1)));
        assertEquals(List.of("Jazz Cafe", "Nuit Jazz"), names(radio.getFilteredStationsCursor(null, -1, 3)));
        // The lower-case "nuit" is expected to find "Nuit Jazz", so the name filter is taken to
        // ignore case.
        assertEquals(List.of("Nuit Jazz"), names(radio.getFilteredStationsCursor("nuit", -1, 3)));
        assertEquals(1, radio.getCountStation(1, 1, null));
    }

    @Test
    public void theLoaderScreenTurnedWhileLoadingOpensTheMainScreenAndCloses() throws Exception {
        ActivityController<LoaderActivity> loader = Robolectric.buildActivity(LoaderActivity.class).setup();
        // recreate replaces the activity as a configuration change such as a rotation does; the
        // new instance must still launch the main screen and finish.
        loader.recreate();
        waitFor("the main screen", 20000, () -> shadowOf(loader.get()).peekNextStartedActivity() != null);
        assertTrue(loader.get().isFinishing());
    }

    @Test
    public void firstStartMovesLegacyBookmarksAndLaterStartsKeepTheData() throws Exception {
        // Made before any start, under the name Bookmarks, with an old table holding one row, so
        // only the first start can find it.
        SQLiteDatabase legacy = SQLiteDatabase.openOrCreateDatabase(app().getDatabasePath("Bookmarks"), null);
        legacy.execSQL("CREATE TABLE Bookmarks (StationName TEXT, StationID TEXT, StationGenre INTEGER, StationBitrate TEXT)");
        legacy.execSQL("INSERT INTO Bookmarks VALUES ('Jazz Cafe', '67', 3, '96')");
        legacy.close();
        start();
        IRadioStationManagementService radio = FactoryService.getInstance(app()).getRadioStationMS();
        // The moved row must come back as the first bookmark, keeping its name.
        assertEquals("Jazz Cafe", radio.getAllBookmarks().get(0).getName());

        radio.addBookmark(radio.getRadioStationById("034251"));
        start();
        // Two bookmarks after the second start means the moved one survived and the added one was
        // kept; a rebuilt database would hold fewer.
        assertEquals(2, radio.getAllBookmarks().size());
    }
}

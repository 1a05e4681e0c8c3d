/*
 * Robolectric tests of bookmark sync. The cloud tree is kept in a temp file named by the
 * radiocent.firebase.file property, and that file exists only once something has been written. One
 * test adds a bookmark under an account and checks the JSON under a hashed account key. It then
 * wipes the app's data, starts again with the same account, and expects the bookmark back together
 * with a refresh broadcast. The other test starts with no account and expects no file at all.
 */
package com.ixdalio.radiocent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.ixdalio.radiocent.domain.IRadioStation;
import com.ixdalio.radiocent.impl.player.PlayerService;
import com.ixdalio.radiocent.impl.service.FactoryService;
import com.ixdalio.radiocent.impl.utils.ConnectionParamsHolder;
import com.ixdalio.radiocent.service.IRadioStationManagementService;
import com.ixdalio.radiocent.view.LoaderActivity;
import com.ixdalio.radiocent.view.MainActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/** Bookmark sync through the cloud database stand-in, whose tree lives in a temp file. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest extends Host {

    private File tree;

    @Before
    public void treeFile() throws Exception {
        tree = File.createTempFile("firebase", ".json");
        // createTempFile reserves a unique name; deleting the file at once lets its existence
        // signal the first push.
        tree.delete();
        System.setProperty("radiocent.firebase.file", tree.getPath());
    }

    @After
    public void dropTree() {
        tree.delete();
        System.clearProperty("radiocent.firebase.file");
    }

    private IRadioStationManagementService radio() {
        return FactoryService.getInstance(app()).getRadioStationMS();
    }

    private List<String> bookmarks() {
        List<String> ids = new ArrayList<>();
        for (IRadioStation rs : radio().getAllBookmarks()) ids.add(rs.getId());
        return ids;
    }

    private MainActivity start(String account) throws Exception {
        // Stored before the loader runs; null leaves any account unset.
        if (account != null) FactoryService.getInstance(app()).getPropertiesMS().setSyncAccount(account);
        bindServices();
        LoaderActivity loader = Robolectric.buildActivity(LoaderActivity.class).setup().get();
        waitFor("the main screen", 20000, () -> shadowOf(loader).peekNextStartedActivity() != null);
        return next(loader, MainActivity.class);
    }

    @Test
    public void aBookmarkIsPushedUnderTheAccountAndAFreshInstallGetsItBack() throws Exception {
        MainActivity main = start("ann.lee@example.com");
        main.addRemoveBookmark(radio().getRadioStationById("034252"));
        waitFor("the push", 10000, () -> tree.exists());
        // The key is the MD5 of a fixed prefix joined to the account with its dots turned into
        // underscores. BigInteger(1, …) keeps the value positive, and %032x pads it to 32 hex
        // digits, so leading zero bytes are not lost.
        String account = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5")
                .digest("SALT_PLACEHOLDERann_lee@example_com".getBytes())));
        JSONObject stored = new JSONObject(new String(Files.readAllBytes(tree.toPath())))
                .getJSONObject("radio-users").getJSONObject(account).getJSONObject("bookmarks");
        // Bookmarks are stored as an object keyed by index, "0" for the first one.
        assertEquals("{\"0\":\"034252\"}", stored.toString());

        // A fresh install: no app data, the same account chosen again.
        dropProcess();
        shadowOf(app()).clearStartedServices();
        // Clearing the preferences and the RadioStations database below drops the account and the
        // bookmarks, like a new install.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().clear().commit();
        app().deleteDatabase("RadioStations");
        app().onCreate();
        service(PlayerService.class).onCreate();
        // Earlier broadcasts are cleared so that the check below sees only those sent after the
        // restart.
        shadowOf(app()).clearBroadcastIntents();
        start("ann.lee@example.com");
        // The restore is asynchronous, so this waits up to 10 s for the bookmark.
        waitFor("the restore", 10000, () -> bookmarks().contains("034252"));
        assertEquals(List.of("034252"), bookmarks());
        assertTrue(shadowOf(app()).getBroadcastIntents().stream().anyMatch(i -> ConnectionParamsHolder.MAIN_BROADCAST_ACTION.equals(i.getAction())
                && ConnectionParamsHolder.REFRESH_SOURCE_ACTION.equals(i.getStringExtra(ConnectionParamsHolder.ACTION_PARAM))));
    }

    @Test
    public void withoutAnAccountNothingIsSent() throws Exception {
        MainActivity main = start(null);
        main.addRemoveBookmark(radio().getRadioStationById("034252"));
        waitFor("the bookmark", 10000, () -> bookmarks().contains("034252"));
        // Gives any background push time to write the file before checking.
        Thread.sleep(500);
        idle();
        // If the file exists, its content becomes the failure message.
        assertFalse(tree.exists() ? new String(Files.readAllBytes(tree.toPath())) : "", tree.exists());
    }
}

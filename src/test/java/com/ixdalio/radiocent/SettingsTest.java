/*
 * Robolectric tests follow the app from LoaderActivity into either skin's main screen, then
 * through settings, About, the rate prompt and the update-stations dialog. start() starts a local
 * StandInServer, stores the skin that matches the requested class and runs the loader. It returns
 * a controller for the screen the loader opened, so tests can pause and resume it to run the
 * on-resume checks. Settings are driven as a user would: a menu item opens SettingsActivity, and
 * its PreferenceFragment is worked by row taps and EditTextPreference dialogs. Results are read
 * back from the PropertiesManagementService that FactoryService holds, and the server is stopped
 * after each test.
 */
package com.ixdalio.radiocent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdalio.radiocent.impl.service.FactoryService;
import com.ixdalio.radiocent.impl.service.PropertiesManagementService;
import com.ixdalio.radiocent.impl.utils.ConnectionParamsHolder;
import com.ixdalio.radiocent.view.LoaderActivity;
import com.ixdalio.radiocent.view.MainActivity;
import com.ixdalio.radiocent.view.ModernMainActivity;
import com.ixdalio.radiocent.view.RateDialog;
import com.ixdalio.radiocent.view.SettingsActivity;
import com.ixdalio.radiocent.view.fragment.AboutDialogFragment;
import com.ixdalio.radiocent.view.fragment.UpdateStationsFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import standin.StandInServer;

/** Settings, About, the rate prompt and the update-stations dialog, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends Host {

    private StandInServer server;

    private PropertiesManagementService props() {
        return FactoryService.getInstance(app()).getPropertiesMS();
    }

    /** The launcher, then the main screen of the skin it opens. */
    private <T extends Activity> ActivityController<T> start(Class<T> main) throws Exception {
        server = StandInServer.start();
        // Set before the loader runs so the app's requests, including the stream and the station
        // update, go to this server.
        System.setProperty("radiocent.server", server.url());
        // MainActivity maps to OLD_SKIN and any other class to IPHONE_SKIN. The choice is stored
        // before the loader runs, since the loader is expected to open the matching screen.
        props().setCurrentSkin(main == MainActivity.class ? PropertiesManagementService.OLD_SKIN : PropertiesManagementService.IPHONE_SKIN);
        bindServices();
        LoaderActivity loader = Robolectric.buildActivity(LoaderActivity.class).setup().get();
        waitFor("the main screen", 20000, () -> shadowOf(loader).peekNextStartedActivity() != null);
        Intent next = shadowOf(loader).getNextStartedActivity();
        // Fails the test if the loader opened a different screen than the skin chosen above.
        assertEquals(main.getName(), next.getComponent().getClassName());
        // The loader's own intent is used so the screen gets any extras the loader added.
        return Robolectric.buildActivity(main, next).setup();
    }

    @After
    public void stopServer() throws Exception {
        if (server != null) server.stop();
        System.clearProperty("radiocent.server");
    }

    private PreferenceFragment settingsFrom(Activity main, int menuItem) {
        // The menu item id differs by skin: R.id.settings on the old screen, R.id.settingsMenuItem
        // on the modern one.
        main.onOptionsItemSelected(new RoboMenuItem(menuItem));
        SettingsActivity settings = next(main, SettingsActivity.class);
        idle();
        // The preferences fragment is looked up in the activity's content container.
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** A tap on the preference's row in the settings list. */
    private void tap(PreferenceFragment f, String key) {
        // Finds the adapter position holding this very Preference object (compared with ==) and
        // clicks that position with no view. A key without a row in the adapter ends in an
        // AssertionError.
        ListView list = f.getView().findViewById(android.R.id.list);
        Preference p = f.findPreference(key);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == p) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no row for " + key);
    }

    /** Taps the row, types into its dialog and presses OK. */
    private void type(PreferenceFragment f, String key, String text) {
        // The tap opens the preference's dialog; text typed into its EditText only takes effect
        // once OK is pressed.
        tap(f, key);
        EditTextPreference p = (EditTextPreference) f.findPreference(key);
        p.getEditText().setText(text);
        ((AlertDialog) p.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void oldSkinSettingsReachThePlayerOnResume() throws Exception {
        ActivityController<MainActivity> main = start(MainActivity.class);
        PreferenceFragment settings = settingsFrom(main.get(), R.id.settings);
        // The proxy address stays disabled until proxy_enabled is switched on below.
        assertFalse(settings.findPreference("proxy_address").isEnabled());
        type(settings, "net_buffer", "12345");  // more than 4 digits: refused
        type(settings, "net_buffer", "8");
        tap(settings, "orientation_lock");
        tap(settings, "proxy_enabled");
        // Port 0 lets the system pick a free port. The socket acts as the proxy and only records
        // the request sent to it.
        try (ServerSocket proxy = new ServerSocket(0)) {
            type(settings, "proxy_address", "127.0.0.1");
            type(settings, "proxy_port", String.valueOf(proxy.getLocalPort()));
            tap(settings, "proxy_authorization_enabled");
            type(settings, "proxy_login", "ann");
            type(settings, "proxy_password", "secret");
            // The summary shows asterisks rather than the typed password.
            assertEquals("******", settings.findPreference("proxy_password").getSummary().toString());

            assertEquals(8, props().getNetBuffer());
            // reduce((a, b) -> b) keeps the last matching broadcast, the one from the accepted
            // value 8; get() fails if none was sent.
            Intent buffer = shadowOf(app()).getBroadcastIntents().stream()
                    .filter(i -> "set_net_buffer_lenght".equals(i.getStringExtra("action"))).reduce((a, b) -> b).get();
            assertEquals(8, buffer.getIntExtra(ConnectionParamsHolder.NET_BUFFER_LENGHT_PARAM, -1));

            // The pause and resume apply what changed: the orientation is locked and the
            // proxy-changed flag is cleared.
            main.pause().resume();
            idle();
            assertNotEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, main.get().getRequestedOrientation());
            assertFalse(props().proxyIsChanged());

            // The next play goes through the proxy with the login.
            com.ixdalio.radiocent.impl.player.PlayerUtils.playSource(
                    FactoryService.getInstance(app()).getRadioStationMS().getRadioStationById("034252"), main.get());
            idle();
            List<String> request = new ArrayList<>();
            try (Socket s = acceptWhileIdling(proxy)) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                // Header lines are read until the blank line that ends them, or until the end of
                // the stream.
                for (String line; (line = in.readLine()) != null && !line.isEmpty(); ) request.add(line);
            }
            // A request through an HTTP proxy names the absolute URL, so the first line must start
            // with GET and the server's stream path.
            assertTrue(request.get(0), request.get(0).startsWith("GET " + server.url() + "/stream/101/"));
            // HTTP Basic authentication: the typed login and password are joined by a colon and
            // Base64-encoded after "Basic ".
            assertTrue(request.toString(), request.contains("Proxy-Authorization: Basic "
                    + java.util.Base64.getEncoder().encodeToString("ann:secret".getBytes())));
        }
    }

    private Socket acceptWhileIdling(ServerSocket proxy) throws Exception {
        // accept() gives up every 100 ms so idle() can run the main looper in between; a single
        // blocking accept would wait on work queued on that looper. The whole wait ends with an
        // AssertionError after 20 s.
        proxy.setSoTimeout(100);
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            try {
                return proxy.accept();
            } catch (java.net.SocketTimeoutException e) {
                if (System.currentTimeMillis() > end) throw new AssertionError("nothing came through the proxy");
                idle();
            }
        }
    }

    @Test
    public void modernSkinSettingsStorePickedAccount() throws Exception {
        ActivityController<ModernMainActivity> main = start(ModernMainActivity.class);
        PreferenceFragment settings = settingsFrom(main.get(), R.id.settingsMenuItem);
        // The tap starts an account picker for a result, and the test answers it with RESULT_OK
        // and an account name under KEY_ACCOUNT_NAME.
        tap(settings, "sync_account");
        Activity screen = settings.getActivity();
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("com.google.android.gms", picker.getPackage());
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "ann.lee@example.com"));
        // The name is stored, shown as the summary and flagged as changed until the screen's next
        // resume clears the flag.
        assertEquals("ann.lee@example.com", props().getSyncAccount());
        assertEquals("ann.lee@example.com", settings.findPreference("sync_account").getSummary().toString());
        assertTrue(props().syncAccountIsChange());
        main.pause().resume();
        assertFalse(props().syncAccountIsChange());
    }

    private static View withText(View v, String text) {
        // Like byText in OldSkinScreenTest, but contentEquals compares against whatever
        // CharSequence the TextView holds, styled text included, without converting it first.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = withText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void aboutShowsVersionAndTheTapSequenceUnlocks() throws Exception {
        MainActivity main = start(MainActivity.class).get();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.about));
        idle();
        View about = ((AboutDialogFragment) main.getSupportFragmentManager().findFragmentByTag("about_dialog")).getView();
        TextView version = about.findViewById(R.id.version);
        // The version line combines the version name and the build number.
        assertEquals("Version 2.0.0 (build 200)", version.getText().toString());

        about.findViewById(R.id.site).performClick();  // out of order: nothing
        assertFalse(props().haveAlarmManager());
        // The unlock sequence is: long-press the version, tap the logo, tap the version, tap the
        // site link. The last tap sets both the alarm-manager and the sky-blue-design flags.
        version.performLongClick();
        about.findViewById(R.id.logo).performClick();
        version.performClick();
        about.findViewById(R.id.site).performClick();
        assertTrue(props().haveAlarmManager());
        assertTrue(props().haveSkyBlueDesign());
    }

    @Test
    public void ratePromptButtons() throws Exception {
        ActivityController<MainActivity> main = start(MainActivity.class);  // the install arms the prompt
        // 8 days back is 8 × 24 × 3600 × 1000 = 691,200,000 ms, past the 7-day span, so the next
        // resume opens RateDialog.
        props().setRateDate(new Date(System.currentTimeMillis() - 8L * 24 * 3600 * 1000));
        main.pause().resume();
        RateDialog rate = next(main.get(), RateDialog.class);
        View root = rate.getWindow().getDecorView();

        withText(root, app().getString(R.string.rate_later)).performClick();  // later: asks again in 7 days
        assertTrue(rate.isFinishing());
        // Later moves the rate date to the present, within the last minute, so a resume right
        // after opens nothing.
        assertTrue(props().getRateDate().getTime() > System.currentTimeMillis() - 60000);
        main.pause().resume();
        assertNull(shadowOf(main.get()).getNextStartedActivity());

        // Date(0) puts the rate date far in the past, making the prompt due again.
        props().setRateDate(new Date(0));
        main.pause().resume();
        rate = next(main.get(), RateDialog.class);
        root = rate.getWindow().getDecorView();
        // Share sends ACTION_SEND with the app's share text; rate now opens the store page and
        // marks the prompt as shown.
        withText(root, app().getString(R.string.share)).performClick();
        Intent share = shadowOf(rate).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(app().getString(R.string.share_app_text), share.getStringExtra(Intent.EXTRA_TEXT));
        withText(root, app().getString(R.string.rate_now)).performClick();
        assertEquals("market://details?id=com.ixdalio.radiocent", shadowOf(rate).getNextStartedActivity().getDataString());
        assertTrue(props().shownRate());

        // Clearing the shown flag brings the prompt back, and with dont_show checked even a later
        // tap marks it shown.
        props().setShowRate(false);
        main.pause().resume();
        rate = next(main.get(), RateDialog.class);
        ((CheckBox) rate.findViewById(R.id.dont_show)).setChecked(true);
        withText(rate.getWindow().getDecorView(), app().getString(R.string.rate_later)).performClick();
        assertTrue(props().shownRate());
    }

    @Test
    public void updateStationsAsksThenShowsProgressAndDone() throws Exception {
        ModernMainActivity main = start(ModernMainActivity.class).get();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.updateRadioList));
        idle();
        UpdateStationsFragment dialog = (UpdateStationsFragment) main.getSupportFragmentManager().findFragmentByTag("update_stations_dialog");
        View view = dialog.getView();
        // The dialog first asks, and OK switches it to the progress block.
        assertEquals(View.VISIBLE, view.findViewById(R.id.questionBlock).getVisibility());
        view.findViewById(R.id.okBtn).performClick();
        assertEquals(View.VISIBLE, view.findViewById(R.id.progressBlock).getVisibility());
        // The fragment is removed once the update ends. The success toast follows, and the server
        // has had a request to its /convert/ path.
        waitFor("the update to end", 20000, () -> !dialog.isAdded());
        assertEquals(app().getString(R.string.success_refresh_stations), ShadowToast.getTextOfLatestToast());
        assertTrue(server.hit("/convert/"));
        // The last progress text is digits followed by a percent sign, such as 100%.
        assertTrue(((TextView) view.findViewById(R.id.progressLabel)).getText().toString().matches("[0-9]+%"));
    }

    @Test
    public void anUpdateEndingWhileTheAppIsInTheBackgroundClosesItsDialog() throws Exception {
        ActivityController<ModernMainActivity> main = start(ModernMainActivity.class);
        main.get().onOptionsItemSelected(new RoboMenuItem(R.id.updateRadioList));
        idle();
        UpdateStationsFragment dialog = (UpdateStationsFragment) main.get().getSupportFragmentManager().findFragmentByTag("update_stations_dialog");
        dialog.getView().findViewById(R.id.okBtn).performClick();
        // The state is saved before the update ends, the point after which a plain fragment commit
        // throws IllegalStateException; the dialog must still be removed.
        main.pause().stop().saveInstanceState(new Bundle());
        waitFor("the update to end", 20000, () -> !dialog.isAdded());
    }
}

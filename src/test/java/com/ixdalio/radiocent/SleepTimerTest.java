/*
 * Robolectric tests of the sleep timer in both skins of the main screen. Before each test a
 * StandInServer is started and its URL published through the radiocent.server system property.
 * Each test launches LoaderActivity, follows the activity it starts, starts station "034250"
 * playing, and then sets the timer. The old-skin test uses a dialog from the navigation list and
 * moves the main looper's clock forward. The modern-skin tests use the timer fragment, read the
 * alarm recorded by Robolectric's AlarmManager shadow, and fire or cancel it. Results are read
 * from PlayerService's binder and from PropertiesManagementService.
 */
package com.ixdalio.radiocent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.ixdalio.radiocent.impl.player.PlayerMode;
import com.ixdalio.radiocent.impl.player.PlayerService;
import com.ixdalio.radiocent.impl.player.PlayerUtils;
import com.ixdalio.radiocent.impl.service.FactoryService;
import com.ixdalio.radiocent.impl.service.PropertiesManagementService;
import com.ixdalio.radiocent.impl.utils.TimerManagerBroadcastReceiver;
import com.ixdalio.radiocent.view.LoaderActivity;
import com.ixdalio.radiocent.view.MainActivity;
import com.ixdalio.radiocent.view.ModernMainActivity;
import com.ixdalio.radiocent.view.TimerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Calendar;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SleepTimerTest extends Host {

    /**
     * A new server for each test, started in startServer and stopped in stopServer.
     */
    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start();
        // Set before any test body runs, so the app is already pointed at this server when it is
        // launched.
        System.setProperty("radiocent.server", server.url());
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        // Cleared so that no later test class sees this server's URL after the server has stopped.
        System.clearProperty("radiocent.server");
    }

    private PropertiesManagementService properties() {
        return FactoryService.getInstance(app()).getPropertiesMS();
    }

    /** The launcher as far as the main screen it opens, built with its controller. */
    private <T extends android.app.Activity> ActivityController<T> startApp(Class<T> main) throws Exception {
        // Comes before the loader is built, so that later lookups of PlayerService through
        // service() find the service.
        bindServices();
        LoaderActivity loader = Robolectric.buildActivity(LoaderActivity.class).setup().get();
        // peekNextStartedActivity leaves the intent queued, so the next line can still take it
        // with getNextStartedActivity.
        waitFor("the main screen", 20000, () -> shadowOf(loader).peekNextStartedActivity() != null);
        Intent next = shadowOf(loader).getNextStartedActivity();
        // The stored skin decides which screen the loader opens, so a wrong skin fails here
        // instead of later.
        assertEquals(main.getName(), next.getComponent().getClassName());
        // The main screen is built from the loader's own intent, so it gets whatever extras the
        // loader put in it.
        return Robolectric.buildActivity(main, next).setup();
    }

    private void playJazzCafe(android.app.Activity on) throws Exception {
        PlayerUtils.playSource(FactoryService.getInstance(app()).getRadioStationMS().getRadioStationById("034250"), on);
        // Playback starts asynchronously, so this polls the player mode for up to 10 s.
        waitFor("the station", 10000, () -> playerMode() == PlayerMode.PLAY);
    }

    private PlayerMode playerMode() {
        // Reads the mode through the binder that onBind returns from the test's PlayerService
        // instance.
        return ((PlayerService.PlayerBinder) service(PlayerService.class).onBind(new Intent())).getPlayerMode();
    }

    private ShadowAlarmManager alarms() {
        // Robolectric's AlarmManager only records alarms, so the tests read them back and fire
        // them by hand.
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    private View openTimerDialog(ModernMainActivity modern) {
        modern.findViewById(R.id.timerBtn).performClick();
        // Runs the fragment transaction that the click posted; otherwise findFragmentByTag would
        // give null.
        idle();
        return modern.getSupportFragmentManager().findFragmentByTag("timer_fragment").getView();
    }

    /** Sets the dialog's clock ten minutes ahead and presses its on button. */
    private Calendar setTimer(ModernMainActivity modern) {
        View dialog = openTimerDialog(modern);
        Calendar at = Calendar.getInstance();
        // Worked example: at 23:55 this gives 00:05 the next day; only the hour and the minute
        // reach the picker.
        at.add(Calendar.MINUTE, 10);
        TimePicker picker = (TimePicker) dialog.findViewById(R.id.timerTimePicker);
        // HOUR_OF_DAY is 0 to 23, which matches the picker's 24-hour setCurrentHour.
        picker.setCurrentHour(at.get(Calendar.HOUR_OF_DAY));
        picker.setCurrentMinute(at.get(Calendar.MINUTE));
        dialog.findViewById(R.id.enableTimer).performClick();
        idle();
        return at;
    }

    @Test
    public void theOldSkinsSleepDialogStopsThePlayerAfterItsDelay() throws Exception {
        MainActivity main = startApp(MainActivity.class).get();
        playJazzCafe(main);
        ((ListView) main.findViewById(R.id.navigation_list)).performItemClick(null, 2, 3);
        idle();
        AlertDialog sleep = (AlertDialog) ShadowDialog.getLatestDialog();
        sleep.getButton(Dialog.BUTTON_POSITIVE).performClick(); // the wheels' default, 0 h 10 min

        // idleFor moves the main looper's clock forward and runs the tasks that fall due. After 9
        // of the 10 minutes the screen must still be open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(9));
        assertFalse(main.isFinishing());
        // The tenth minute reaches the delay; the following idle runs the tasks that the stop
        // posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        idle();
        assertTrue(main.isFinishing());
        assertEquals(PlayerMode.STOPPED, playerMode());
    }

    @Test
    public void theModernTimerArmsAnAlarmWhoseFiringStopsThePlayerAndClosesTheScreen() throws Exception {
        // Must be set before startApp, because the loader reads the skin when it chooses its
        // screen; skin 1 is expected to lead to ModernMainActivity.
        properties().setCurrentSkin(1);
        ActivityController<ModernMainActivity> controller = startApp(ModernMainActivity.class);
        ModernMainActivity modern = controller.get();
        playJazzCafe(modern);
        Calendar at = setTimer(modern);

        ShadowAlarmManager.ScheduledAlarm timer = alarms().getNextScheduledAlarm();
        // The alarm's PendingIntent must target TimerManagerBroadcastReceiver.
        assertEquals(TimerManagerBroadcastReceiver.class.getName(), shadowOf(timer.operation).getSavedIntent().getComponent().getClassName());
        Calendar trigger = Calendar.getInstance();
        trigger.setTimeInMillis(timer.triggerAtTime);
        // Only hour and minute are compared, because the picker sets no seconds, so the trigger's
        // seconds differ from those of at.
        assertEquals(at.get(Calendar.HOUR_OF_DAY), trigger.get(Calendar.HOUR_OF_DAY));
        assertEquals(at.get(Calendar.MINUTE), trigger.get(Calendar.MINUTE));
        assertTrue(properties().isTimerOn());
        // startsWith, because the toast adds text after the timer_on string.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app().getString(R.string.timer_on)));
        View toolbar = modern.findViewById(R.id.statusesBlock);
        assertTrue(((android.support.v7.widget.Toolbar) toolbar).getMenu().findItem(R.id.timer).isVisible());

        while (shadowOf(app()).getNextStartedActivity() != null) ; // what the screen opened before
        // send() delivers the alarm's intent at once, in place of waiting for the trigger time;
        // idle lets the receiver's work run.
        timer.operation.send();
        idle();
        TimerActivity timerScreen = next(modern, TimerActivity.class);
        Intent back = shadowOf(timerScreen).getNextStartedActivity();
        while (!back.getComponent().getClassName().equals(ModernMainActivity.class.getName())) back = shadowOf(timerScreen).getNextStartedActivity();
        assertTrue(timerScreen.isFinishing());
        assertEquals(ModernMainActivity.class.getName(), back.getComponent().getClassName());
        // Delivers that intent to the running modern screen, as onNewIntent would receive it,
        // which must then close the screen and stop the player.
        controller.newIntent(back);
        idle();
        assertTrue(modern.isFinishing());
        assertEquals(PlayerMode.STOPPED, playerMode());
    }

    @Test
    public void switchingTheModernTimerOffCancelsIt() throws Exception {
        properties().setCurrentSkin(1);
        ModernMainActivity modern = startApp(ModernMainActivity.class).get();
        setTimer(modern);
        // Reopening the dialog after setTimer must show the on status.
        View dialog = openTimerDialog(modern);
        assertEquals(app().getString(R.string.on_title), ((TextView) dialog.findViewById(R.id.timerStatus)).getText().toString());

        dialog.findViewById(R.id.disableTimer).performClick();
        idle();
        // After the off button no alarm may be left scheduled, the flag must be cleared, and the
        // toast text must be exactly timer_off.
        assertNull(alarms().getNextScheduledAlarm());
        assertFalse(properties().isTimerOn());
        assertEquals(app().getString(R.string.timer_off), ShadowToast.getTextOfLatestToast());
        View toolbar = modern.findViewById(R.id.statusesBlock);
        assertFalse(((android.support.v7.widget.Toolbar) toolbar).getMenu().findItem(R.id.timer).isVisible());
    }
}

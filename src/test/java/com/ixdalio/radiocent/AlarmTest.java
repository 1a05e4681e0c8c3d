/*
 * End-to-end Robolectric tests of the radio app's alarms, driven mostly through its screens.
 * startApp goes from LoaderActivity to MainActivity, and openManager goes on to
 * AlarmManagerActivity; addAlarm then fills the add dialog, its time picker, the optional repeat
 * dialog and the station picker. Each test checks the result in three places: the records in
 * AlarmManagementService, the rows of the manager's list, and what ShadowAlarmManager holds as
 * scheduled. Later tests fire those alarms, replay a boot, and check the alarm screen's player and
 * its fallback sounds. Every test gets its own StandInServer, and startApp must run before
 * anything that uses the app's services.
 */
package com.ixdalio.radiocent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import java.time.Duration;
import com.ixdalio.radiocent.impl.player.Player;
import com.ixdalio.radiocent.view.AlarmSettingsActivity;
import android.content.pm.PackageManager;
import com.ixdalio.radiocent.impl.service.FactoryService;
import com.ixdalio.radiocent.impl.utils.BootReceiver;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.app.AlertDialog;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import ru.obnolio.viewcommons.views.wheel.WheelView;

import com.ixdalio.radiocent.domain.IRadioStation;
import com.ixdalio.radiocent.service.IPropertiesManagementService;
import com.ixdalio.radiocent.impl.domain.Alarm;
import com.ixdalio.radiocent.impl.player.PlayerMode;
import com.ixdalio.radiocent.impl.player.PlayerService;
import com.ixdalio.radiocent.impl.service.AlarmManagementService;
import com.ixdalio.radiocent.impl.utils.AlarmManagerBroadcastReceiver;
import com.ixdalio.radiocent.view.AlarmActivity;
import com.ixdalio.radiocent.view.AlarmManagerActivity;
import com.ixdalio.radiocent.view.LoaderActivity;
import com.ixdalio.radiocent.view.MainActivity;
import com.ixdalio.radiocent.view.fragment.alarm.AddAlarmFragment;
import com.ixdalio.radiocent.view.fragment.alarm.ChoiseRadioStationActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import standin.StandInServer;

/**
 * Runs under Robolectric; app(), idle(), next(), waitFor() and bindServices() are inherited from
 * Host, since nothing here or in the static imports defines them.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest extends Host {

    /**
     * Started fresh before each test and stopped after it; one test also stops it early to make a
     * station unreachable.
     */
    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start();
        // The server's url() is published as the radiocent.server system property, and stopServer
        // clears it so no later test sees a stale address.
        System.setProperty("radiocent.server", server.url());
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        System.clearProperty("radiocent.server");
    }

    /** The app from its launcher as far as the old skin's main screen. */
    private MainActivity startApp() throws Exception {
        // Services are bound before the loader is built, because the loader and everything after
        // it rely on them.
        bindServices();
        LoaderActivity loader = Robolectric.buildActivity(LoaderActivity.class).setup().get();
        // The loader starts the next screen asynchronously, so this polls for up to 20 s until a
        // started activity is queued; peek leaves it in the queue for next() to take.
        waitFor("the main screen", 20000, () -> shadowOf(loader).peekNextStartedActivity() != null);
        return next(loader, MainActivity.class);
    }

    /** The drawer's alarm manager entry. */
    private AlarmManagerActivity openManager(MainActivity main) {
        ((ListView) main.findViewById(R.id.navigation_list)).performItemClick(null, 1, 1);
        return next(main, AlarmManagerActivity.class);
    }

    /**
     * Gives the shadow of the system AlarmManager, so a test can read which PendingIntents were
     * scheduled, their type, trigger time and interval.
     */
    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    /** Picks the station by name in the picker the intent opens and hands its result back. */
    private void pickStation(Activity from, String name) throws Exception {
        // This consumes the started-for-result intent, so the caller must have just clicked
        // whatever opens the picker; if nothing was started, the lookup fails here.
        Intent pick = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(ChoiseRadioStationActivity.class.getName(), pick.getComponent().getClassName());
        // The picker is built from the very intent that was started, so any extras it carries
        // reach it.
        ChoiseRadioStationActivity picker = Robolectric.buildActivity(ChoiseRadioStationActivity.class, pick).setup().get();
        ListView list = (ListView) picker.findViewById(R.id.radioList);
        // The adapter may arrive late, and its count includes header rows, so this waits until it
        // has at least one real station beyond them.
        waitFor("the stations", 10000, () -> list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount());
        // Positions start after the headers because getItemAtPosition counts them; only the first
        // matching name is clicked.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            if (name.equals(((IRadioStation) list.getItemAtPosition(i)).getName())) {
                list.performItemClick(null, i, i);
                break;
            }
        }
        // If no station had the name, nothing was clicked and the picker would not be finishing,
        // so this also checks that the station exists.
        assertTrue(picker.isFinishing());
        // Delivers the picker's result code and intent to from's onActivityResult, as the platform
        // would on return, then idles so the handler runs.
        shadowOf(from).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();
    }

    private AddAlarmFragment openAdd(AlarmManagerActivity manager) {
        // Idling lets the fragment transaction behind the menu item commit; otherwise the lookup
        // by tag would find nothing.
        shadowOf(manager).clickMenuItem(R.id.addItem);
        idle();
        return (AddAlarmFragment) manager.getSupportFragmentManager().findFragmentByTag(AlarmManagerActivity.ADD_ALARM_DIALOG);
    }

    /** Adds an alarm at the given time through the add dialog, its time picker and the station picker. */
    private AddAlarmFragment addAlarm(AlarmManagerActivity manager, String name, int hour, int minute, String station, int... days) throws Exception {
        AddAlarmFragment add = openAdd(manager);
        ((EditText) add.getView().findViewById(R.id.name)).setText(name);
        // The time comes only from the picker dialog that this button opens, and it is read back
        // as the latest shown dialog.
        add.getView().findViewById(R.id.timerPicker).performClick();
        idle();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        // The repeat dialog is opened only when days are given, and each day view id is clicked
        // once in the given order.
        if (days.length > 0) {
            add.getView().findViewById(R.id.repeatBtn).performClick();
            idle();
            // The tag is spelled as the app spells it.
            View repeat = manager.getSupportFragmentManager().findFragmentByTag("repeate-dialog").getView();
            for (int day : days) repeat.findViewById(day).performClick();
            repeat.findViewById(R.id.saveBtn).performClick();
            idle();
        }
        // The station is chosen last, and the assertion below proves that the picker's result
        // reached the add dialog.
        add.getView().findViewById(R.id.stationBtn).performClick();
        pickStation(manager, station);
        assertEquals(station, ((TextView) add.getView().findViewById(R.id.station)).getText().toString());
        // The label view is captured before the save click so its final text can still be read
        // once the dialog has closed.
        TextView repeatLabel = (TextView) add.getView().findViewById(R.id.repeatModel);
        add.getView().findViewById(R.id.saveBtn).performClick();
        idle();
        lastRepeatLabel = repeatLabel.getText().toString();
        return add;
    }

    /**
     * Set by each addAlarm call, so it holds only the most recent alarm's repeat text.
     */
    private String lastRepeatLabel;

    /** The list is the fragment's view (the static fragment gives it its own, empty, id). */
    private GridView list(AlarmManagerActivity manager) {
        return (GridView) manager.getSupportFragmentManager().findFragmentByTag("alarm_list").getView();
    }

    private Alarm onlyAlarm() {
        // Fails unless exactly one alarm is stored, which also proves that an edit or a
        // replacement left no extra record.
        List<Alarm> stored = AlarmManagementService.getInstance(app()).getAllAlarms();
        assertEquals(1, stored.size());
        return stored.get(0);
    }

    private PlayerMode playerMode() {
        // Asked anew on every call, so waitFor conditions see each change of the player's mode.
        return Player.getInstance(app(), null, null, 0f).getMode();
    }

    @Test
    public void anAlarmAddedInTheManagerIsStoredListedAndSetForItsDays() throws Exception {
        AlarmManagerActivity manager = openManager(startApp());
        // Two hours ahead keeps the time in the future; only the hour and minute are used, so
        // 22:30 becomes 00:30 with the day's rollover ignored.
        Calendar at = Calendar.getInstance();
        at.add(Calendar.HOUR_OF_DAY, 2);
        addAlarm(manager, "Work", at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE), "Jazz Cafe", R.id.monday, R.id.wednesday);

        Alarm alarm = onlyAlarm();
        assertEquals("Work", alarm.getName());
        assertEquals("Jazz Cafe", alarm.getStation().getName());
        // Seven fields, one per day; Monday and Wednesday set the second and fourth, as asserted.
        assertEquals("0;1;0;1;0;0;0", alarm.getRepeatModel());
        assertTrue(alarm.isRepeat() && alarm.isActive());
        assertEquals("Mon, Wed", lastRepeatLabel);
        // The volume is set nowhere in addAlarm, so this checks the default volume the dialog
        // stores.
        assertTrue(alarm.getVolume() > 0);  // the volume bar left untouched

        // A row is built straight from the adapter with no convertView, so no layout pass is
        // needed to inspect it.
        View row = list(manager).getAdapter().getView(0, null, list(manager));
        assertEquals("Jazz Cafe", ((TextView) row.findViewById(R.id.station)).getText().toString());
        assertEquals("Mon, Wed", ((TextView) row.findViewById(R.id.repeat)).getText().toString());

        // The next alarm must wake the device at the chosen hour and minute on one of the two
        // repeat days.
        ShadowAlarmManager.ScheduledAlarm scheduled = alarms().getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, scheduled.type);
        Calendar trigger = Calendar.getInstance();
        trigger.setTimeInMillis(scheduled.triggerAtTime);
        assertTrue(trigger.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY || trigger.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY);
        assertEquals(at.get(Calendar.HOUR_OF_DAY), trigger.get(Calendar.HOUR_OF_DAY));
        assertEquals(at.get(Calendar.MINUTE), trigger.get(Calendar.MINUTE));
        // The alarm_id extra must match the stored id; the default of -1 makes a missing extra
        // fail the check.
        Intent fire = shadowOf(scheduled.operation).getSavedIntent();
        assertEquals(AlarmManagerBroadcastReceiver.class.getName(), fire.getComponent().getClassName());
        assertEquals((int) alarm.getId(), fire.getIntExtra("alarm_id", -1));
    }

    @Test
    public void anAlarmWithoutAStationIsNotSaved() throws Exception {
        AlarmManagerActivity manager = openManager(startApp());
        AddAlarmFragment add = openAdd(manager);
        // Saving with no station opens the station picker rather than storing anything.
        add.getView().findViewById(R.id.saveBtn).performClick();
        Intent pick = shadowOf(manager).getNextStartedActivityForResult().intent;
        assertEquals(ChoiseRadioStationActivity.class.getName(), pick.getComponent().getClassName());
        // Cancelling that picker must leave nothing stored, keep the add dialog open and schedule
        // nothing.
        shadowOf(manager).receiveResult(pick, Activity.RESULT_CANCELED, null);
        idle();
        assertTrue(AlarmManagementService.getInstance(app()).getAllAlarms().isEmpty());
        assertTrue(add.isAdded());
        assertNull(alarms().getNextScheduledAlarm());
    }

    @Test
    public void switchingAnAlarmOffCancelsItAndItNoLongerRingsThenDeleteRemovesIt() throws Exception {
        AlarmManagerActivity manager = openManager(startApp());
        addAlarm(manager, "", 6, 30, "Rock Wave");
        Alarm alarm = onlyAlarm();
        GridView list = list(manager);
        View row = list.getAdapter().getView(0, null, list);
        SwitchCompat handler = (SwitchCompat) row.findViewById(R.id.handler);

        // The switch acts at once: the record turns inactive and its scheduled alarm is cancelled.
        handler.setChecked(false);
        assertFalse(onlyAlarm().isActive());
        assertNull(alarms().getNextScheduledAlarm());
        // An alarm screen opened for an inactive alarm must finish itself and start no service.
        Intent ring = new Intent(app(), AlarmActivity.class).putExtra("alarm_id", (int) alarm.getId());
        AlarmActivity screen = Robolectric.buildActivity(AlarmActivity.class, ring).setup().get();
        idle();
        assertTrue(screen.isFinishing());
        assertNull(shadowOf(app()).peekNextStartedService());

        // Switching back on makes the record active again and reschedules it.
        handler.setChecked(true);
        assertTrue(onlyAlarm().isActive());
        assertNotNull(alarms().getNextScheduledAlarm());

        // A long press on the row's content asks for confirmation; the positive button removes the
        // record, its row and its schedule.
        row.findViewById(R.id.content).performLongClick();
        idle();
        Dialog confirm = ((DialogFragment) manager.getSupportFragmentManager().findFragmentByTag("delete_alarm_dialog")).getDialog();
        ((AlertDialog) confirm).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(AlarmManagementService.getInstance(app()).getAllAlarms().isEmpty());
        assertEquals(0, list.getAdapter().getCount());
        assertNull(alarms().getNextScheduledAlarm());
    }

    @Test
    public void aRecycledRowDoesNotSwitchTheAlarmItShowedBefore() throws Exception {
        AlarmManagerActivity manager = openManager(startApp());
        addAlarm(manager, "", 6, 30, "Rock Wave");
        addAlarm(manager, "", 7, 0, "Jazz Cafe");
        GridView list = list(manager);
        // The row is built for position 1, which the assertions below show to be the 7:00 alarm.
        View row = list.getAdapter().getView(1, null, list);
        ((SwitchCompat) row.findViewById(R.id.handler)).setChecked(false);
        // The same view is rebound to position 0; rebinding sets the switch to that alarm's state,
        // which must not be written to the 7:00 alarm, and the 6:30 alarm must stay active.
        list.getAdapter().getView(0, row, list);
        assertFalse(AlarmManagementService.getInstance(app()).getAlarmByHourAndMinute(7, 0).isActive());
        assertTrue(AlarmManagementService.getInstance(app()).getAlarmByHourAndMinute(6, 30).isActive());
    }

    /** Opens the listed alarm's edit dialog by a tap on its row. */
    private AddAlarmFragment edit(AlarmManagerActivity manager, int position) {
        // A short tap on the row's content opens the same dialog as Add, under the same tag,
        // filled with that alarm.
        list(manager).getAdapter().getView(position, null, list(manager)).findViewById(R.id.content).performClick();
        idle();
        return (AddAlarmFragment) manager.getSupportFragmentManager().findFragmentByTag(AlarmManagerActivity.ADD_ALARM_DIALOG);
    }

    @Test
    public void cancellingAnEditLeavesTheListedAlarmAsItWas() throws Exception {
        AlarmManagerActivity manager = openManager(startApp());
        addAlarm(manager, "", 6, 30, "Rock Wave");
        AddAlarmFragment edit = edit(manager, 0);
        edit.getView().findViewById(R.id.stationBtn).performClick();
        // A new station is picked in the edit dialog, but Cancel must keep the listed row
        // unchanged.
        pickStation(manager, "Jazz Cafe");
        edit.getView().findViewById(R.id.cancelBtn).performClick();
        idle();
        View row = list(manager).getAdapter().getView(0, null, list(manager));
        assertEquals("Rock Wave", ((TextView) row.findViewById(R.id.station)).getText().toString());
    }

    @Test
    public void anAlarmMovedOntoAnotherAlarmsTimeReplacesItAndLeavesNoOldRecord() throws Exception {
        AlarmManagerActivity manager = openManager(startApp());
        addAlarm(manager, "", 6, 30, "Rock Wave");
        addAlarm(manager, "", 7, 0, "Jazz Cafe");
        // Position 0 is the 6:30 Rock Wave alarm; moving it to 7:00 must replace the Jazz Cafe
        // alarm already set at that time.
        AddAlarmFragment edit = edit(manager, 0);
        edit.getView().findViewById(R.id.timerPicker).performClick();
        idle();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(7, 0);
        picker.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        edit.getView().findViewById(R.id.saveBtn).performClick();
        idle();
        Alarm alarm = onlyAlarm();
        assertEquals("Rock Wave", alarm.getStation().getName());
        assertEquals(7, (int) alarm.getHour());
        // One record, one row and one scheduled alarm show that the old 6:30 record and its
        // schedule are gone.
        assertEquals(1, list(manager).getAdapter().getCount());
        assertEquals(1, alarms().getScheduledAlarms().size());
    }

    @Test
    public void whenTheAlarmFiresItsScreenPlaysTheStationAndStops() throws Exception {
        AlarmManagerActivity manager = openManager(startApp());
        addAlarm(manager, "Wake", 7, 15, "Nuit Jazz");
        PendingIntent operation = alarms().getNextScheduledAlarm().operation;
        AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        // Music volume starts at 0, so the later check proves the alarm screen set it to the
        // alarm's own volume.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);

        // Sending the PendingIntent fires AlarmManagerBroadcastReceiver, as the system would.
        operation.send();
        idle(); // the receiver holds the main thread for its 9 s, then starts the alarm screen
        AlarmActivity screen = next(manager, AlarmActivity.class);
        waitFor("the station", 10000, () -> playerMode() == PlayerMode.PLAY);
        // The failure message lists every request path the server received.
        assertTrue(server.hits.toString(), server.hits.stream().anyMatch(h -> h.startsWith("/stream/106/")));
        TextView station = (TextView) screen.findViewById(R.id.currentSourceTitle);
        waitFor("the station's name", 5000, () -> "Nuit Jazz".equals(station.getText().toString()));
        // The path is relative to the working directory; the shown track title must be one of
        // these lines.
        List<String> titles = Files.readAllLines(Paths.get("stubs/server/data/titles.txt"));
        TextView track = (TextView) screen.findViewById(R.id.currentSongTitle);
        waitFor("the stream's title", 5000, () -> titles.contains(track.getText().toString()));
        // The time is shown zero-padded: 7 and 15 give 07:15.
        assertEquals("07:15", ((TextView) screen.findViewById(R.id.alarmTime)).getText().toString());
        assertEquals(onlyAlarm().getVolume(), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // An alarm with no repeat days is switched off once it has rung.
        assertFalse(onlyAlarm().isActive());

        // Stop must both finish the screen and stop the player.
        screen.findViewById(R.id.stopBtn).performClick();
        idle();
        assertTrue(screen.isFinishing());
        assertEquals(PlayerMode.STOPPED, playerMode());
    }

    @Test
    public void afterABootOnlyTheActiveAlarmsAreSetAgain() throws Exception {
        startApp();
        AlarmManagementService service = AlarmManagementService.getInstance(app());
        IRadioStation rock = FactoryService.getInstance(app()).getRadioStationMS().getRadioStationById("034251");
        // Both alarms are built directly without repeat days and with volume 5; only the first is
        // active.
        Alarm on = new Alarm(0, rock, "on", "", 6, 30, false, "0;0;0;0;0;0;0", true, 5);
        Alarm off = new Alarm(0, rock, "off", "", 8, 0, false, "0;0;0;0;0;0;0", false, 5);
        // Ids are cleared so that saveAlarm stores each as a new record; on's assigned id is read
        // back at the end.
        on.setId(null);
        off.setId(null);
        service.saveAlarm(on);
        service.saveAlarm(off);
        // Saving through the service alone schedules nothing, so whatever appears next comes from
        // the boot receiver.
        assertNull(alarms().getNextScheduledAlarm());

        // The receiver is called directly with the boot broadcast's action.
        new BootReceiver().onReceive(app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        List<ShadowAlarmManager.ScheduledAlarm> set = alarms().getScheduledAlarms();
        assertEquals(1, set.size());
        // Only the active alarm is set, and afterwards the boot receiver's component is left
        // enabled.
        assertEquals((int) on.getId(), shadowOf(set.get(0).operation).getSavedIntent().getIntExtra("alarm_id", -1));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                app().getPackageManager().getComponentEnabledSetting(new ComponentName(app(), BootReceiver.class)));
    }

    @Test
    public void aRepeatingAlarmWithNoDaySetIsNotScheduledAfterABoot() throws Exception {
        startApp();
        IRadioStation rock = FactoryService.getInstance(app()).getRadioStationMS().getRadioStationById("034251");
        // Repeating, yet with all seven day fields at 0, so there is no day on which to schedule
        // it.
        Alarm alarm = new Alarm(0, rock, "", "", 6, 30, true, "0;0;0;0;0;0;0", true, 5);
        alarm.setId(null);
        AlarmManagementService.getInstance(app()).saveAlarm(alarm);
        // Runs on its own thread with a 10 s join, so endless scheduling fails the test instead of
        // hanging it; a thread still alive is stopped before the assertion.
        Thread boot = new Thread(() -> new BootReceiver().onReceive(app(), new Intent(Intent.ACTION_BOOT_COMPLETED)));
        boot.start();
        boot.join(10000);
        boolean hung = boot.isAlive();
        if (hung) boot.stop();
        assertFalse("the boot's scheduling never ends", hung);
        assertNull(alarms().getNextScheduledAlarm());
    }

    @Test
    public void withNoRingtoneSetAnUnreachableStationFallsBackToTheBuiltInAlarmSound() throws Exception {
        AlarmManagerActivity manager = openManager(startApp());
        // The settings screen offers the base_alarm preference, and at this point none is stored.
        shadowOf(manager).clickMenuItem(R.id.settingsMenuItem);
        AlarmSettingsActivity settings = next(manager, AlarmSettingsActivity.class);
        assertNotNull(settings.findPreference("base_alarm"));
        assertNull(FactoryService.getInstance(app()).getPropertiesMS().getBaseAlarm());

        addAlarm(manager, "", 5, 0, "Radio One");
        // The server stops only after the station was picked, so the station is reachable when
        // chosen and unreachable when the alarm rings.
        server.stop();
        Intent ring = new Intent(app(), AlarmActivity.class).putExtra("alarm_id", (int) onlyAlarm().getId());
        Robolectric.buildActivity(AlarmActivity.class, ring).setup();
        idle();
        // The player first stops when the stream fails; advancing the main looper by 20 s lets the
        // delayed fallback run, and that fallback must play the source named Alarm.
        waitFor("the station to fail", 10000, () -> playerMode() == PlayerMode.STOPPED);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        waitFor("the alarm sound", 10000, () -> playerMode() == PlayerMode.PLAY);
        assertEquals("Alarm", ((Player) Player.getInstance(app(), null, null, 0f)).getCurrentSource().getName());
    }

    /** The single alarm of the properties rings with no station, so only its fallback sounds; the ringtone as the settings store it. */
    private ActivityController<AlarmActivity> ringWithoutStation(String ringtone) throws Exception {
        startApp();
        // Turns on the single alarm held in the properties; the intent carries no alarm_id, so the
        // screen rings that alarm.
        FactoryService.getInstance(app()).getPropertiesMS().setAlarmOn(true);
        // commit writes synchronously, so the screen reads the ringtone when it is built; null
        // leaves no ringtone at all.
        if (ringtone != null) PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("base_alarm", ringtone).commit();
        ActivityController<AlarmActivity> ring = Robolectric.buildActivity(AlarmActivity.class, new Intent(app(), AlarmActivity.class)).setup();
        idle();
        return ring;
    }

    @Test
    public void stoppingTheAlarmBeforeItsFallbackLeavesNoAlarmSoundForLater() throws Exception {
        ActivityController<AlarmActivity> ring = ringWithoutStation(null);
        // Stop is pressed and the screen torn down before the 20 s, so the pending fallback must
        // not start a service afterwards.
        ring.get().findViewById(R.id.stopBtn).performClick();
        idle();
        ring.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertNull(shadowOf(app()).peekNextStartedService());
    }

    @Test
    public void aMissingRingtoneFallsBackToTheAlarmSong() throws Exception {
        // A file URI that does not exist, so the ringtone cannot play and the Alarm song must play
        // in its place.
        ringWithoutStation("file:///sdcard/Ringtones/gone.mp3");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        waitFor("the alarm sound", 10000, () -> playerMode() == PlayerMode.PLAY);
        assertEquals("Alarm", ((Player) Player.getInstance(app(), null, null, 0f)).getCurrentSource().getName());
    }

    @Test
    public void leavingTheAlarmScreenByBackStopsTheRingtone() throws Exception {
        Uri tone = Uri.parse("file:///sdcard/Ringtones/bell.mp3");
        // Registers a 60 s media entry for the URI so that ShadowMediaPlayer can prepare and play
        // it; the create listener collects every player made.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), tone), new ShadowMediaPlayer.MediaInfo(60000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ActivityController<AlarmActivity> ring = ringWithoutStation(tone.toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        // The most recently created player is taken as the ringtone's.
        MediaPlayer bell = players.get(players.size() - 1);
        assertTrue(bell.isPlaying());
        // Back and then the full lifecycle teardown must release the ringtone's player, leaving it
        // in the END state.
        ring.get().onBackPressed();
        ring.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(bell).getState());
    }

    /** Lays the old main screen out on a 480x800 display, so its lists make their rows. */
    private void layout(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // EXACTLY specs force the full 480x800 size whatever the views ask for.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        idle();
    }

    /** The dialog itself (source, wheels, set on close) is OldSkinListsTest's; this is its alarm ringing. */
    @Test
    public void theOldSkinsSingleAlarmRingsTheLongPressedStationAtTheWheelsTime() throws Exception {
        MainActivity main = startApp();
        layout(main);
        ListView radios = (ListView) main.findViewById(R.id.radio_list);
        // The first station sits just after the headers; with the list unscrolled, child index and
        // position are the same.
        int first = radios.getHeaderViewsCount();
        IRadioStation station = (IRadioStation) radios.getItemAtPosition(first);
        // The long-click listener is called directly, and it opens a popup menu whose set-alarm
        // item is found by its text.
        radios.getOnItemLongClickListener().onItemLongClick(radios, radios.getChildAt(first), first, first);
        ViewGroup menu = (ViewGroup) shadowOf(app()).getLatestPopupWindow().getContentView();
        ArrayList<View> items = new ArrayList<>();
        menu.findViewsWithText(items, main.getString(R.string.alarm_set_source), View.FIND_VIEWS_WITH_TEXT);
        items.get(0).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Turns the alarm on and sets the wheels to 6 and 45; dismissing the dialog is what sets
        // the alarm.
        dialog.findViewById(R.id.alarm_on_off).performClick();
        ((WheelView) dialog.findViewById(R.id.hours)).setCurrentItem(6);
        ((WheelView) dialog.findViewById(R.id.mins)).setCurrentItem(45);
        dialog.dismiss();
        idle();

        ShadowAlarmManager.ScheduledAlarm scheduled = alarms().getNextScheduledAlarm();
        // The single alarm repeats once a day.
        assertEquals(AlarmManager.INTERVAL_DAY, scheduled.interval);
        // Firing it must open the alarm screen showing 06:45 and playing the station that was
        // long-pressed.
        scheduled.operation.send();
        idle(); // the receiver's 9 s
        AlarmActivity screen = next(main, AlarmActivity.class);
        assertEquals("06:45", ((TextView) screen.findViewById(R.id.alarmTime)).getText().toString());
        waitFor("the station", 10000, () -> playerMode() == PlayerMode.PLAY);
        assertEquals(station.getName(), ((Player) Player.getInstance(app(), null, null, 0f)).getCurrentSource().getName());
    }

    @Test
    public void fromTheAlarmScreenTheRadioItemOpensTheMainScreen() throws Exception {
        startApp();
        IPropertiesManagementService properties = FactoryService.getInstance(app()).getPropertiesMS();
        // The properties' single alarm is turned on with a station source, so the screen can open
        // without an alarm_id.
        properties.setAlarmOn(true);
        properties.setAlarmSource("034251");
        AlarmActivity screen = Robolectric.buildActivity(AlarmActivity.class, new Intent(app(), AlarmActivity.class)).setup().get();
        idle();
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        // The toolbar's radio item must start MainActivity and finish the alarm screen.
        toolbar.getMenu().performIdentifierAction(R.id.radioItem, 0);
        next(screen, MainActivity.class);
        assertTrue(screen.isFinishing());
    }
}

/*
 * Drives dialogs and receivers of the main screen that OldSkinHost.start() opens: the sleep-timer
 * wheels, the equalizer bars, the menu catalogue refresh with its stale-catalogue prompt, and the
 * bookmark-sync and media-unmount broadcasts. Each test acts on views or sends intents, runs the
 * main looper with idle(), and then checks what the properties service stored, what was broadcast
 * or started, and which toast appeared. Timed behaviour is checked by advancing the main looper's
 * clock.
 */
package com.ixdalio.radiocent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixdalio.radiocent.impl.service.FactoryService;
import com.ixdalio.radiocent.service.IPropertiesManagementService;
import com.ixdalio.radiocent.view.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Date;
import java.util.List;

import ru.obnolio.viewcommons.views.wheel.WheelView;

/** The old skin's dialogs and receivers: sleep timer, equalizer, catalogue refresh, sync results, SD card. */
@RunWith(RobolectricTestRunner.class)
public class OldSkinDialogsTest extends OldSkinHost {

    private IPropertiesManagementService props() {
        return FactoryService.getInstance(app()).getPropertiesMS();
    }

    @Test
    public void theSleepWheelsSetATimerThatClosesTheApp() throws Exception {
        MainActivity main = start();
        clickDrawer(main, R.string.sleep_after);
        AlertDialog sleep = (AlertDialog) ShadowDialog.getLatestDialog();
        WheelView hour = (WheelView) sleep.findViewById(R.id.hour);
        WheelView mins = (WheelView) sleep.findViewById(R.id.mins);
        // The dialog opens at 0 h 10 min; a tap one row below the hour wheel's middle and one row
        // above the minute wheel's middle shift each wheel by one item, giving 1 h 9 min.
        assertEquals(0, hour.getCurrentItem());
        assertEquals(10, mins.getCurrentItem());
        tapRowsBelow(hour, 1);
        tapRowsBelow(mins, -1);
        assertEquals(1, hour.getCurrentItem());
        assertEquals(9, mins.getCurrentItem());
        sleep.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(props().sleepIsOn());

        // 1 h 9 min is 69 minutes: after 68 the activity is still running, and the 69th minute
        // finishes it, clears the sleep flag and starts the service with stop_service.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(68));
        assertFalse(main.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertTrue(main.isFinishing());
        assertFalse(props().sleepIsOn());
        assertEquals("stop_service", shadowOf(app()).peekNextStartedService().getStringExtra("action"));
    }

    @Test
    public void theEqualizerStoresEachBandAndTellsThePlayer() throws Exception {
        MainActivity main = start();
        clickDrawer(main, R.string.equalizer_activity_title);
        DialogFragment eq = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("equalizer_dialog");
        // The fragment's root view holds the bars directly, so child indexes select bands.
        ViewGroup rows = (ViewGroup) eq.getView();
        // label, bar pairs: 100 Hz first, reverb last
        ((SeekBar) rows.getChildAt(1)).setProgress(20);
        ((SeekBar) rows.getChildAt(rows.getChildCount() - 1)).setProgress(7);
        // Progress 20 on the first bar is stored as 5 for 100 Hz, so band progress is not stored
        // as is, while the reverb bar's 7 is stored unchanged.
        assertEquals(5, props().getEQParam(100));
        assertEquals(7, props().getEQReverb());
        List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        // Only the last broadcast is checked, so refresh_eq has to follow the final bar change.
        assertEquals("refresh_eq", sent.get(sent.size() - 1).getStringExtra("action"));
    }

    @Test
    public void theCatalogueRefreshesFromTheMenuAndOldStationsAskFirst() throws Exception {
        MainActivity main = start();
        // The menu item is fed straight to onOptionsItemSelected, and a confirmation dialog comes
        // before any request.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.update_radio_list));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The success toast is the completion signal; the refresh must then have requested all
        // three paths.
        waitFor("the refresh", 20000, () -> main.getString(R.string.success_refresh_stations).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.hit("/country/") && server.hit("/genre/") && server.hit("/convert/"));

        // a station playing while the catalogue is older than three days asks to update; "no" waits
        props().setUpdateStationsDate(new Date(0));
        ListView radio = find(main, R.id.radio_list);
        // Layout is redone inside the wait because the list only has children after its data
        // arrives and a measure pass runs.
        waitFor("rows", 10000, () -> {
            layout(main);
            return radio.getChildCount() > 1;
        });
        radio.performItemClick(radio.getChildAt(1), 1, 0);
        // The prompt has to be a showing dialog other than the earlier confirmation.
        waitFor("the prompt", 15000, () -> ShadowDialog.getLatestDialog() != confirm && ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.need_update_stations), ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // Declining stamps the stored update date with the current time, checked to within 60000
        // ms.
        assertTrue(System.currentTimeMillis() - props().getLastUpdateStationsDate().getTime() < 60000);
    }

    @Test
    public void syncResultsToastAndTheSdCardReceiverForgetsAnUnmountedCard() throws Exception {
        MainActivity main = start();
        // The intent action reaches the activity's receiver, and its action extra selects which
        // result is shown.
        Intent fail = new Intent("ru.itva.radiocent.lite.MainActivity").putExtra("action", "fail_synchronization");
        main.sendBroadcast(fail);
        idle();
        assertEquals(main.getString(R.string.fail_bookmarks_sync), ShadowToast.getTextOfLatestToast());
        // an error with no sync account stays silent
        ShadowToast.reset();
        main.sendBroadcast(new Intent("ru.itva.radiocent.lite.MainActivity").putExtra("action", "error"));
        idle();
        assertNull(ShadowToast.getLatestToast());
        main.sendBroadcast(new Intent("ru.itva.radiocent.lite.MainActivity").putExtra("action", "refresh_source"));
        idle();
        assertEquals(main.getString(R.string.success_bookmarks_sync), ShadowToast.getTextOfLatestToast());

        // The stored path equals the path of the unmount intent's data URI; after the broadcast
        // the property reads null.
        props().setExternalStoragePath("/mnt/sdcard");
        main.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.parse("file:///mnt/sdcard")));
        idle();
        assertNull(props().getExternalStoragePath());
    }
}

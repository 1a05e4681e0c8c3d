/*
 * Exercises the Radio, Bookmarks and History lists on the main screen through taps, long presses
 * and dialogs. It checks the stream paths the local server receives, the bookmarks, histories and
 * alarm the properties service keeps, and the broadcasts, toasts, clipboard and started activities
 * that result. Rows are found by their R.id.title text among the list's current children, so each
 * lookup comes after a layout pass that creates the rows. Long presses call the list's listener
 * directly, and the resulting popup is read as Robolectric's latest popup window. Wheel pickers
 * are moved with touch events sized from each wheel's height.
 */
package com.ixdalio.radiocent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ixdalio.radiocent.domain.IRadioStation;
import com.ixdalio.radiocent.impl.service.FactoryService;
import com.ixdalio.radiocent.service.IPropertiesManagementService;
import com.ixdalio.radiocent.view.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import ru.obnolio.viewcommons.views.wheel.WheelView;

/** The Radio, Bookmarks and History lists: playing, bookmarks, bitrate, the long-press menu and its alarm dialog. */
@RunWith(RobolectricTestRunner.class)
public class OldSkinListsTest extends OldSkinHost {

    /**
     * All six stations in the order the Radio list shows them; waitForTitles compares whole lists,
     * so both order and count matter.
     */
    private static final List<String> ALL = List.of("Radio One", "Rock Wave", "Jazz Cafe", "News Hour", "Euro Hits", "Nuit Jazz");

    private IPropertiesManagementService props() {
        return FactoryService.getInstance(app()).getPropertiesMS();
    }

    @Test
    public void aTapPlaysTheStationAndHistoryShowsIt() throws Exception {
        MainActivity main = start();
        ListView radio = find(main, R.id.radio_list);
        waitForTitles(main, radio, R.id.title, ALL);
        View row = row(radio, "Rock Wave");
        // Uses the row's real adapter position so the click maps to the right station.
        radio.performItemClick(row, radio.getPositionForView(row), 0);
        // Playback counts as started only when three things hold: the server has received the 192
        // kbps stream path, the play toggle is checked, and the current source is Rock Wave.
        waitFor("the stream", 15000, () -> server.hit("/stream/102/192")
                && ((ToggleButton) find(main, R.id.play_btn)).isChecked()
                && props().getCurrentSource() != null && "Rock Wave".equals(props().getCurrentSource().getName()));
        // the row shows the playing marker
        waitFor("the marker", 5000, () -> {
            // Layout runs again each time because the marker only shows in a rebound row.
            layout(main);
            return row(radio, "Rock Wave").findViewById(R.id.playingLabel).getVisibility() == View.VISIBLE;
        });

        TabWidget tabs = find(main, android.R.id.tabs);
        // Tab 2 is History, and tab 1 is Bookmarks further below.
        tabs.getChildTabViewAt(2).performClick();
        layout(main);
        ListView history = find(main, R.id.list);
        waitForTitles(main, history, R.id.title, List.of("Rock Wave"));

        // tapping the title goes back to the playing station's row in the Radio tab
        ((TextView) find(main, R.id.titleSource)).performClick();
        idle();
        // Pager item 0 is the Radio tab.
        assertEquals(0, ((ViewPager) find(main, R.id.pager)).getCurrentItem());

        // dragging the seek bar tells the player the new place
        SeekBar seek = find(main, R.id.progress_current_source);
        // Called directly with fromUser true; the broadcast carries the percentage under the extra
        // key load_percen.
        main.onProgressChanged(seek, 40, true);
        Intent seekbar = last(shadowOf(app()).getBroadcastIntents(), "seekbar_change");
        assertEquals(40, seekbar.getIntExtra("load_percen", -1));

        // a history entry bookmarked and then unbookmarked leaves no bookmark in memory
        IRadioStation entry = props().getHistories().get(0);
        // addRemoveBookmark toggles: the first call adds the entry and the second removes the same
        // entry.
        main.addRemoveBookmark(entry);
        waitFor("the bookmark", 5000, () -> props().getBookmarks().size() == 1);
        main.addRemoveBookmark(entry);
        waitFor("the bookmark removed", 5000, () -> props().getBookmarks().isEmpty());
    }

    @Test
    public void theStarBookmarksAStationWhoseBitrateCanBeChosenAndTheMenuDeletesIt() throws Exception {
        MainActivity main = start();
        ListView radio = find(main, R.id.radio_list);
        waitForTitles(main, radio, R.id.title, ALL);
        row(radio, "Radio One").findViewById(R.id.addBookmarkBtnBlock).performClick();
        waitFor("the toast", 5000, () -> main.getString(R.string.add_bookmark_done).equals(ShadowToast.getTextOfLatestToast()));
        ((TabWidget) find(main, android.R.id.tabs)).getChildTabViewAt(1).performClick();
        ListView bookmarks = find(main, R.id.bookmarks_list);
        waitForTitles(main, bookmarks, R.id.title, List.of("Radio One"));

        // play it from the Bookmarks tab; its two bitrates (128, 64) give the row a bitrate button
        View row = row(bookmarks, "Radio One");
        bookmarks.performItemClick(row, bookmarks.getPositionForView(row), 0);
        // Both conditions must hold in the same pass: the 128 kbps stream was requested and the
        // rebuilt row shows its bitrate button.
        waitFor("the bitrate button", 15000, () -> {
            layout(main);
            View r = row(bookmarks, "Radio One");
            return server.hit("/stream/101/128") && r.findViewById(R.id.select_bitrate_btn).getVisibility() == View.VISIBLE;
        });
        row(bookmarks, "Radio One").findViewById(R.id.select_bitrate_btn).performClick();
        AlertDialog bitrates = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = bitrates.getListView();
        // Choices are labelled "N kbps" in the same order the row was given the bitrates, 128 then
        // 64.
        assertEquals("128 kbps", ((TextView) choices.getAdapter().getView(0, null, choices)).getText().toString());
        View kbps64 = choices.getAdapter().getView(1, null, choices);
        assertEquals("64 kbps", ((TextView) kbps64).getText().toString());
        // Clicking the 64 kbps choice must switch playback to the 64 kbps stream path.
        kbps64.performClick();
        waitFor("the 64 kbps stream", 15000, () -> server.hit("/stream/101/64"));

        // long-press menu of the Bookmarks tab: Delete
        row = row(bookmarks, "Radio One");
        // The long-press listener is called directly on the list instead of through a touch
        // gesture.
        bookmarks.getOnItemLongClickListener().onItemLongClick(bookmarks, row, bookmarks.getPositionForView(row), 0);
        menuItem(main.getString(R.string.delete)).performClick();
        waitFor("the toast", 5000, () -> main.getString(R.string.remove_bookmark_done).equals(ShadowToast.getTextOfLatestToast()));
        // Layout runs again so the removed row disappears from the list's children.
        waitFor("the list emptied", 5000, () -> {
            layout(main);
            return titles(bookmarks, R.id.title).isEmpty();
        });
    }

    @Test
    public void theLongPressMenuCopiesSharesAndSetsTheAlarmWithTheWheels() throws Exception {
        MainActivity main = start();
        ListView radio = find(main, R.id.radio_list);
        waitForTitles(main, radio, R.id.title, ALL);

        longPress(radio, "Jazz Cafe");
        menuItem(main.getString(R.string.copy_to_clipboard)).performClick();
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy puts the station name alone on the clipboard as the first clip item.
        assertEquals("Jazz Cafe", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        longPress(radio, "Jazz Cafe");
        menuItem(main.getString(R.string.share)).performClick();
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is the share_current_radio_text template filled with the station name.
        assertEquals(main.getString(R.string.share_current_radio_text, "Jazz Cafe"), share.getStringExtra(Intent.EXTRA_TEXT));

        // Stored first so the alarm wheels open at 7:30, as the assertions below require.
        props().setAlarmHour(7);
        props().setAlarmMinute(30);
        longPress(radio, "Jazz Cafe");
        menuItem(main.getString(R.string.alarm_set_source)).performClick();
        idle();
        AlertDialog alarm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alarm.isShowing());
        // The dialog shows the station name in double quotes.
        assertEquals("\"Jazz Cafe\"", ((TextView) alarm.findViewById(R.id.alarm_source_title)).getText().toString());
        WheelView hours = (WheelView) alarm.findViewById(R.id.hours);
        WheelView mins = (WheelView) alarm.findViewById(R.id.mins);
        assertEquals(7, hours.getCurrentItem());
        assertEquals(30, mins.getCurrentItem());
        // a tap two rows below the middle picks 9 h; a drag up by one row picks 31 min
        tapRowsBelow(hours, 2);
        dragUp(mins, 1);
        assertEquals(9, hours.getCurrentItem());
        assertEquals(31, mins.getCurrentItem());
        ((ToggleButton) alarm.findViewById(R.id.alarm_on_off)).performClick();
        // The stored time and the scheduled trigger are read only after the dismiss and a looper
        // run.
        alarm.dismiss();
        idle();
        assertEquals(9, (int) props().getAlarmHour());
        assertEquals(31, (int) props().getAlarmMinute());
        assertTrue(props().isAlarmOn());
        // Read in the default time zone, the trigger time falls at 9:31.
        ShadowAlarmManager.ScheduledAlarm scheduled = shadowOf((android.app.AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        java.util.Calendar at = java.util.Calendar.getInstance();
        at.setTimeInMillis(scheduled.getTriggerAtMs());
        assertEquals(9, at.get(java.util.Calendar.HOUR_OF_DAY));
        assertEquals(31, at.get(java.util.Calendar.MINUTE));
        // The toast begins with the alarm_on text and continues with more.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(main.getString(R.string.alarm_on)));
    }

    private void longPress(ListView list, String name) {
        View row = row(list, name);
        list.getOnItemLongClickListener().onItemLongClick(list, row, list.getPositionForView(row), 0);
        // Fails here if no popup is showing, before menuItem searches it.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
    }

    /** The row of the QuickAction popup showing this title. */
    private static View menuItem(String title) {
        // Treats each child of the popup's content view as a TextView and returns the first whose
        // text equals the title.
        ViewGroup items = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < items.getChildCount(); i++) {
            if (((TextView) items.getChildAt(i)).getText().toString().equals(title)) return items.getChildAt(i);
        }
        throw new AssertionError("no menu item " + title);
    }

    /**
     * Presses at the wheel's middle and moves upward in ten steps, 100 ms apart, then releases at
     * 2000 ms. A row is a fifth of the height, so with height 500 a one-row drag goes from y 250
     * to 150.
     */
    private static void dragUp(WheelView wheel, int rows) {
        float row = wheel.getHeight() / 5f;
        float y = wheel.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        for (int i = 1; i <= 10; i++) {
            wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i, MotionEvent.ACTION_MOVE, 10, y - rows * row * i / 10, 0));
        }
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, 10, y - rows * row, 0));
    }

    private static Intent last(List<Intent> intents, String action) {
        // Scans from the end, so the newest broadcast with that action extra is returned.
        for (int i = intents.size() - 1; i >= 0; i--) {
            if (action.equals(intents.get(i).getStringExtra("action"))) return intents.get(i);
        }
        throw new AssertionError("no broadcast " + action);
    }

    /**
     * Searches only the list's current children, so a row scrolled out of view or not yet laid out
     * throws.
     */
    static View row(ListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = (TextView) list.getChildAt(i).findViewById(R.id.title);
            if (t != null && t.getText().toString().equals(name)) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + name);
    }
}

/*
 * Shows the platform time picker dialog for choosing an alarm time. setCalendar and setListener
 * must both be called before the dialog is created, because onCreateDialog reads the calendar's
 * hour and minute and hands the listener to the dialog.
 */
package com.ixdalio.radiocent.view.fragment.alarm;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;

import java.util.Calendar;

/**
 * Picks the alarm time, starting at the given calendar's hour and minute.
 */
public class TimePickerFragment extends DialogFragment {

    private Calendar calendar;
    private TimePickerDialog.OnTimeSetListener listener;

    public void setCalendar(Calendar calendar) {
        this.calendar = calendar;
    }

    public void setListener(TimePickerDialog.OnTimeSetListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The hour is read from HOUR_OF_DAY (0..23), and whether the picker uses a 12- or 24-hour
        // clock follows the device setting.
        return new TimePickerDialog(getActivity(), listener, calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE), DateFormat.is24HourFormat(getActivity()));
    }
}

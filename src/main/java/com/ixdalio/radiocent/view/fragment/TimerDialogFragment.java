/*
 * Dialog that schedules or cancels a one-shot timer broadcast through AlarmManager, chosen on a
 * 24-hour time picker. onCreate prepares the PendingIntents and services once, and the instance is
 * retained, so they survive configuration changes. Enabling checks that the chosen time lies
 * ahead, replaces any earlier schedule, records the status in propertiesMS, shows the remaining
 * time and tells the listener. Disabling cancels the schedule, clears the status and tells the
 * listener.
 */
package com.ixdalio.radiocent.view.fragment;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.ixdalio.radiocent.R;
import com.ixdalio.radiocent.impl.service.FactoryService;
import com.ixdalio.radiocent.impl.service.PropertiesManagementService;
import com.ixdalio.radiocent.impl.utils.AlarmManagerBroadcastReceiver;
import com.ixdalio.radiocent.impl.utils.BootReceiver;
import com.ixdalio.radiocent.impl.utils.TimerManagerBroadcastReceiver;
import com.ixdalio.radiocent.impl.utils.TypeFaceUtils;
import com.ixdalio.radiocent.impl.utils.Utils;
import com.ixdalio.radiocent.service.IRadioStationManagementService;

import java.util.Calendar;

public class TimerDialogFragment extends DialogFragment {

    /**
     * Tab tags callers pass to getInstance; TAB_TAG is the argument key under which the chosen tag
     * is stored.
     */
    public static final String TAB_ALARM = "tab_alarm";
    public static final String TAB_TIMER = "tab_timer";
    private static final String TAB_TAG = "tab_tag";

    private PropertiesManagementService propertiesMS;
    private IRadioStationManagementService radioMS;

    private TimePicker timerTimePicker;
    private TimePicker alarmTimePicker;
    private AlarmManager alarmManager;
    private PendingIntent timerPendingIntent;
    private PendingIntent alarmPendingIntent;
    private TabHost tabHost;

    private ComponentName bootReceiver;
    private PackageManager packageManager;

    private String currentTab = null;

    private SetTimerListener listener;

    public static TimerDialogFragment getInstance(String tabTag) {
        TimerDialogFragment f = new TimerDialogFragment();

        Bundle args = new Bundle();
        args.putString(TAB_TAG, tabTag);
        f.setArguments(args);
        // The dialog is created without a title bar; the layout supplies its own header.
        f.setStyle(DialogFragment.STYLE_NO_TITLE, DialogFragment.STYLE_NORMAL);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FactoryService fs = FactoryService.getInstance(getActivity());
        propertiesMS = fs.getPropertiesMS();
        radioMS = fs.getRadioStationMS();

        alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);

        Intent timerIntent = new Intent(getActivity(), TimerManagerBroadcastReceiver.class);
        // Request code 0 and no flags mean the same intent always yields an equivalent
        // PendingIntent, so cancel() here matches an alarm set by an earlier instance of this
        // dialog.
        timerPendingIntent = PendingIntent.getBroadcast(getActivity(), 0, timerIntent, 0);

        Intent alarmIntent = new Intent(getActivity(), AlarmManagerBroadcastReceiver.class);
        alarmPendingIntent = PendingIntent.getBroadcast(getActivity(), 0, alarmIntent, 0);

        bootReceiver = new ComponentName(getActivity(), BootReceiver.class);
        packageManager = getActivity().getPackageManager();
        // Retaining the instance keeps the services, PendingIntents and listener across a
        // rotation, so they are not rebuilt or lost.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AssetManager assets = getActivity().getAssets();
        Calendar cal = Calendar.getInstance();
        View view = inflater.inflate(R.layout.timer_layout, container, false);

        timerTimePicker = (TimePicker) view.findViewById(R.id.timerTimePicker);
        timerTimePicker.setIs24HourView(true);
        // Five minutes from now, carried into the next hour when the minute passes 59.
        cal.add(Calendar.MINUTE, 5);
        timerTimePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
        timerTimePicker.setCurrentMinute(cal.get(Calendar.MINUTE));

        TextView timerStatusTV = (TextView) view.findViewById(R.id.timerStatus);
        TypeFaceUtils.setNormalType(timerStatusTV, assets);

        // The status label reflects the stored flag and not the actual state of AlarmManager.
        if (propertiesMS.isTimerOn()) {
            timerStatusTV.setText(R.string.on_title);
        } else {
            timerStatusTV.setText(R.string.off_title);
        }

        view.findViewById(R.id.enableTimer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int hour = timerTimePicker.getCurrentHour();
                int minute = timerTimePicker.getCurrentMinute();
                // The chosen hour and minute are placed on today's date. For example, at 14:30 a
                // pick of 14:20 is in the past and rejected, while 15:00 is scheduled about 30
                // minutes ahead.
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.HOUR_OF_DAY, hour);
                cal.set(Calendar.MINUTE, minute);
                cal.set(Calendar.SECOND, 0);
                // A past time only shows an error; the dialog stays open so that another time can
                // be picked.
                if (cal.getTimeInMillis() < System.currentTimeMillis()) {
                    Toast.makeText(getActivity(), R.string.error_timer_in_past, Toast.LENGTH_LONG).show();
                } else {
                    // Any earlier timer for the same intent is cleared first, so only one timer is
                    // ever pending.
                    alarmManager.cancel(timerPendingIntent);
                    // RTC_WAKEUP fires at wall-clock time and wakes the device if it is asleep.
                    alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), timerPendingIntent);

                    propertiesMS.setTimerStatus(true);
                    // The remaining time is measured after scheduling, and Utils formats it as
                    // hours and minutes for the confirmation toast.
                    long duration = cal.getTimeInMillis() - System.currentTimeMillis();
                    StringBuilder time = new StringBuilder();
                    time.append(getString(R.string.timer_on)).append(" ");
                    time.append(Utils.getDurationHoursAndMinutes(duration));
                    Toast.makeText(getActivity(), time.toString(), Toast.LENGTH_SHORT).show();

                    if (listener != null) {
                        listener.setTimerOn();
                    }
                    dismiss();
                }
            }
        });

        view.findViewById(R.id.disableTimer).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancelling when no timer is pending has no effect, so disabling can
                        // always be pressed safely.
                        alarmManager.cancel(timerPendingIntent);

                        propertiesMS.setTimerStatus(false);
                        Toast.makeText(getActivity(), R.string.timer_off, Toast.LENGTH_SHORT).show();

                        if (listener != null) {
                            listener.setTimerOff();
                        }
                        dismiss();
                    }
                }
        );

        return view;
    }

    @Override
    public void onDestroyView() {
        // For a retained dialog, the dismiss listener is cleared before the view is destroyed;
        // otherwise a rotation would dismiss the dialog instead of keeping it.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setOnDismissListener(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (tabHost != null) {
            // The tab tag is kept in a field rather than in outState, which works because the
            // instance is retained.
            currentTab = tabHost.getCurrentTabTag();
        }
        super.onSaveInstanceState(outState);
    }

    public void setListener(SetTimerListener listener) {
        this.listener = listener;
    }

    /**
     * Host callbacks after a change; this class calls only setTimerOn and setTimerOff.
     */
    public interface SetTimerListener {
        void setTimerOn();

        void setTimerOff();

        void setAlarmOn();

        void setAlarmOff();
    }

}

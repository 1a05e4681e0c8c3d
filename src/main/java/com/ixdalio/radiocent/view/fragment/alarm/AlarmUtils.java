/*
 * Schedules and cancels alarm broadcasts through AlarmManager and formats weekly repeat models for
 * display. A repeat model is a string of seven "0"/"1" flags separated by semicolons, where index
 * 0 is Sunday and index 6 is Saturday. Each PendingIntent targets AlarmManagerBroadcastReceiver
 * and uses the alarm id as its request code, so enableAlarm and disableAlarm build matching
 * intents. Enabling an alarm also turns on the BootReceiver component.
 */
package com.ixdalio.radiocent.view.fragment.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.ixdalio.radiocent.R;
import com.ixdalio.radiocent.impl.domain.Alarm;
import com.ixdalio.radiocent.impl.utils.AlarmManagerBroadcastReceiver;
import com.ixdalio.radiocent.impl.utils.BootReceiver;

import java.util.Calendar;

public class AlarmUtils {

    /**
     * AlarmManager matches the PendingIntent by request code and Intent filter, not by extras, so
     * the id request code is what selects the alarm that enableAlarm scheduled.
     */
    public static void disableAlarm(Alarm alarm, Context context, AlarmManager alarmManager) {

        Intent alarmIntent = new Intent(context, AlarmManagerBroadcastReceiver.class);
        alarmIntent.putExtra("alarm_id", alarm.getId());
        PendingIntent oldAlarmPendingIntent = PendingIntent.getBroadcast(context, alarm.getId(), alarmIntent, 0);
        alarmManager.cancel(oldAlarmPendingIntent);

    }
    
    /**
     * Cancels a broadcast registered with request code 0; because extras are ignored in matching,
     * this also cancels an alarm whose id is 0.
     */
    public static void disableOldAlarm(Context context, AlarmManager alarmManager) {

        Intent alarmIntent = new Intent(context, AlarmManagerBroadcastReceiver.class);
        PendingIntent oldAlarmPendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);
        alarmManager.cancel(oldAlarmPendingIntent);
        
    }

    public static void enableAlarm(Alarm alarm, Context context, AlarmManager alarmManager) {

        Intent alarmIntent = new Intent(context, AlarmManagerBroadcastReceiver.class);
        alarmIntent.putExtra("alarm_id", alarm.getId());
        PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(context, alarm.getId(), alarmIntent, 0);

        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, alarm.getHour());
        cal.set(Calendar.MINUTE, alarm.getMinute());
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        
        // A time already past today moves to tomorrow; the lenient Calendar rolls a day past month
        // end into the next month.
        if (cal.getTimeInMillis() < System.currentTimeMillis()) {
            cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH) + 1);
        }

        // Every-day alarms repeat each INTERVAL_DAY from the first trigger; non-repeating alarms
        // fire once.
        if (alarm.isAllDays()) {
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY, alarmPendingIntent);

        } else if (!alarm.isRepeat()) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), alarmPendingIntent);

        } else {
            String[] model = alarm.getRepeatModel().split(";");
            // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting 1 gives the model
            // index; it uses the date after any roll to tomorrow above.
            int weekDay = cal.get(Calendar.DAY_OF_WEEK) - 1;
            if (model[weekDay].equals("1") && cal.getTimeInMillis() > System.currentTimeMillis()) {
                alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), alarmPendingIntent);

            } else {
                // Scans the following seven days, wrapping to Sunday once index 7 overflows the
                // seven flags; with no day set nothing is scheduled.
                for (int i = weekDay + 1, days = 0; days < 7; i++, days++) {
                    String flag;
                    try {
                        flag = model[i];
                    } catch (ArrayIndexOutOfBoundsException ex) {
                        // past the last day of the week, continue from sunday
                        i = 0;
                        flag = model[i];
                    }
                    if (flag.equals("1")) {
                        // Days to add from cal's day: with weekDay 5 (Friday) and the Monday flag
                        // at i 1, 1 <= 5 gives 1 + 7 - 5 = 3; a later day in the same week, say i
                        // 6, gives 6 - 5 = 1.
                        int daysAhead = i <= weekDay ? i + 7 - weekDay : i - weekDay;
                        cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH) + daysAhead);
                        alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), alarmPendingIntent);
                        break;
                    }
                }
            }
        }
        // Runs on every enable call, whichever branch scheduled; DONT_KILL_APP keeps the running
        // app process alive while the component state changes.
        ComponentName receiver = new ComponentName(context, BootReceiver.class);
        context.getPackageManager().setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

    }


    /**
     * Builds a comma-separated label list ordered Monday to Sunday, e.g. "0;1;0;0;0;0;1" gives the
     * Monday and Saturday short labels. Any flag other than "0" counts as set, an all-zero model
     * gives an empty string, and fewer than seven fields throws ArrayIndexOutOfBoundsException.
     */
    public static String getNormalRepeatModel(String repeatModel, Context context) {
        String[] model = repeatModel.split(";");
        StringBuilder result = new StringBuilder();
        // 0 - sunday, 1 - monday, ..., 6 - saturday
        result.append(model[1].equals("0") ? "" : context.getString(R.string.monday_short_label));
        // A separator is added only when an earlier label was already appended.
        result.append(model[2].equals("0") ? "" : (result.length() > 0 ? ", " : "" ) + context.getString(R.string.tuesday_short_label));
        result.append(model[3].equals("0") ? "" : (result.length() > 0 ? ", " : "" ) + context.getString(R.string.wednesday_short_label));
        result.append(model[4].equals("0") ? "" : (result.length() > 0 ? ", " : "" ) + context.getString(R.string.thursday_short_label));
        result.append(model[5].equals("0") ? "" : (result.length() > 0 ? ", " : "" ) + context.getString(R.string.friday_short_label));
        result.append(model[6].equals("0") ? "" : (result.length() > 0 ? ", " : "" ) + context.getString(R.string.saturday_short_label));
        result.append(model[0].equals("0") ? "" : (result.length() > 0 ? ", " : "" ) + context.getString(R.string.sunday_short_label));
        return result.toString();
    }
}

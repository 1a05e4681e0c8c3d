/*
 * After the device boots, re-arms every stored alarm that is active, and then the single daily
 * alarm clock kept in properties. Both steps finish by asking the player service to stop.
 * AlarmManager registrations do not survive a restart, so this receiver rebuilds them from
 * persisted state.
 */
package com.ixdalio.radiocent.impl.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixdalio.radiocent.impl.domain.Alarm;
import com.ixdalio.radiocent.impl.player.PlayerService;
import com.ixdalio.radiocent.impl.service.AlarmManagementService;
import com.ixdalio.radiocent.impl.service.FactoryService;
import com.ixdalio.radiocent.service.IPropertiesManagementService;
import com.ixdalio.radiocent.view.fragment.alarm.AlarmUtils;

import java.util.Calendar;
import java.util.List;

/**
 * BroadcastReceiver to wait for boot completed.
 */

//--- Implementation for Radiocent Alarm Clock
public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Any other action is ignored.
		if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
			
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			//--- set up alarm if it was set before device boot
			AlarmManagementService alarmMS = AlarmManagementService.getInstance(context);
			List<Alarm> alarms = alarmMS.getAllAlarms();
			for (Alarm alarm : alarms) {
				if (alarm.isActive()) {
					AlarmUtils.enableAlarm(alarm, context, alarmManager);
				}
			}
			//--- set up alarm clock if it was set before device boot
			IPropertiesManagementService propertiesMS = FactoryService.getInstance(context).getPropertiesMS();
			
			// Both branches send the stop request to the player service.
			if (!propertiesMS.isAlarmOn()) {
				playerServiceStop(context);
			} else {
				// Builds today's date at the stored hour and minute with seconds set to zero;
				// milliseconds keep their current value.
				Calendar cal = Calendar.getInstance();
				cal.set(Calendar.HOUR_OF_DAY, propertiesMS.getAlarmHour());
				cal.set(Calendar.MINUTE, propertiesMS.getAlarmMinute());
				cal.set(Calendar.SECOND, 0);
				Intent alarmIntent = new Intent(context, AlarmManagerBroadcastReceiver.class);
		
				// Request code 0 with an equal intent matches the PendingIntent from an earlier
				// registration, so cancel removes any previous alarm clock before it is set again.
				PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);
				alarmManager.cancel(alarmPendingIntent);
				// A time already passed today moves to tomorrow: at 08:30, with the alarm at
				// 07:15, the first trigger is tomorrow at 07:15. The lenient Calendar rolls a day
				// past the month's end into the next month.
				if (cal.getTimeInMillis() < System.currentTimeMillis()) {
					cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH) + 1);
				}
				// Wakes the device at the first trigger and repeats every day after it.
				alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),AlarmManager.INTERVAL_DAY, alarmPendingIntent);
		
				propertiesMS.setAlarmOn(true);
				playerServiceStop(context);
			}
		}
	}

	/**
	 * Sends a start command carrying the stop-service action; how it is handled is up to
	 * PlayerService.
	 */
	private void playerServiceStop(Context context) {
		Intent serviceIntent = new Intent(context, PlayerService.class);
		serviceIntent.putExtra(ConnectionParamsHolder.ACTION_PARAM, ConnectionParamsHolder.STOP_SERVICE_ACTION);
		context.startService(serviceIntent);
	}
}

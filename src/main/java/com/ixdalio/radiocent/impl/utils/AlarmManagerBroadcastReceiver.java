/*
 * Receives the scheduled alarm broadcast, turns the screen on and launches AlarmActivity for the
 * alarm id that came with the broadcast.
 */
package com.ixdalio.radiocent.impl.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.ixdalio.radiocent.view.AlarmActivity;

import java.util.concurrent.TimeUnit;

public class AlarmManagerBroadcastReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// With ACQUIRE_CAUSES_WAKEUP, the screen turns on when the lock is acquired. The lock is
		// held through the 9-second sleep and the activity start, then released.
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK |
				PowerManager.ACQUIRE_CAUSES_WAKEUP, "Radiocent wake up");

		wl.acquire();
		try {
			TimeUnit.SECONDS.sleep(9);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		Intent i = new Intent(context, AlarmActivity.class);
		// Forwards the alarm id unchanged; a broadcast without one passes -1.
		i.putExtra("alarm_id", intent.getIntExtra("alarm_id", -1));
		// A receiver context has no activity task, so NEW_TASK is required to start an activity
		// from it.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);

		wl.release();		
	}
}

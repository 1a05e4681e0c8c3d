/*
 * Receives a broadcast and opens TimerActivity, holding a wake lock only while the activity start
 * is requested.
 */
package com.ixdalio.radiocent.impl.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.ixdalio.radiocent.view.TimerActivity;

public class TimerManagerBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		// Acquire the lock
		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired.
		PowerManager.WakeLock wakeLock = powerManager.newWakeLock((PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP), "Radiocent wake up");
		wakeLock.acquire();

		Intent smartIntent = new Intent(context, TimerActivity.class);
		// NEW_TASK is required because a receiver's context is not an activity.
		smartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(smartIntent);
		// Release the lock
		wakeLock.release();
	}
}

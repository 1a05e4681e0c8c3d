/*
 * Lets an Activity drive PlayerService by sending startService intents that carry an action extra.
 */
package com.ixdalio.radiocent.impl.player;

import android.app.Activity;
import android.content.Intent;

import com.ixdalio.radiocent.domain.IPlayable;

import java.util.Date;

public class PlayerUtils {
	
	/**
	 * Does nothing if the source or activity is null; the date stamp lets onStartCommand drop
	 * requests older than five minutes.
	 */
	public static void playSource(IPlayable source, Activity activity) {
		if (source != null && activity != null) {
			Intent intent = new Intent(activity, PlayerService.class);
			intent.putExtra("action", "play");
			intent.putExtra("source_param", source);
			intent.putExtra("date", new Date().getTime());
			activity.startService(intent);
		}
	}
	
	public static void stopPlayer(Activity activity) {
		Intent intent = new Intent(activity, PlayerService.class);
		intent.putExtra("action", "stop");
		activity.startService(intent);
	}

}

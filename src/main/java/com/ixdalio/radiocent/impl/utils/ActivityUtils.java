/*
 * Opens the app's main screen, choosing one of two activity classes by the stored skin setting,
 * and closes the calling activity.
 */
package com.ixdalio.radiocent.impl.utils;

import android.app.Activity;
import android.content.Intent;

import com.ixdalio.radiocent.impl.service.PropertiesManagementService;
import com.ixdalio.radiocent.view.MainActivity;
import com.ixdalio.radiocent.view.ModernMainActivity;

public class ActivityUtils {
	
	/**
	 * Does nothing when either argument is null. Skin 0 selects MainActivity and any other value
	 * ModernMainActivity. CLEAR_TOP reuses an instance already in the stack and drops the
	 * activities above it, and finish removes the caller.
	 */
	public static void openMainActivity(Activity activity, PropertiesManagementService propertiesMS) {
		if (activity != null && propertiesMS != null) {
			Intent mainIntent;
			if (propertiesMS.getCurrentSkin() == 0) {
				mainIntent = new Intent(activity, MainActivity.class);
			} else {
				mainIntent = new Intent(activity, ModernMainActivity.class);
			}
			mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activity.startActivity(mainIntent);
			activity.finish();
		}
	}
}

/*
 * Reports whether the ActivityManager lists a running service whose class name exactly equals
 * serviceClassName. It asks for up to Integer.MAX_VALUE entries so that the list is not cut short.
 */
package ru.obnolio.utilcommons;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.Context;

import java.util.List;

/**
 * Набор утилит для работы с сервисами
 * 
 */
public class ServiceUtils {
	public static boolean isServiceRunning(final Context context, String serviceClassName) {

		final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		final List<RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);

		for (RunningServiceInfo runningServiceInfo : services) {
			if (runningServiceInfo.service.getClassName().equals(serviceClassName)) {
				return true;
			}
		}
		return false;
	}
}

/*
 * Static display helpers that read screen metrics, density, status bar height, size class and
 * orientation from WindowManager or Resources, and that change orientation, locale and fullscreen
 * state. The methods share no state, and each works only on the object passed to it.
 * lockOrientation pins the activity to the sensor-driven form of its current orientation, and
 * unlockOrientation releases that request by returning to plain sensor orientation.
 */
package ru.obnolio.utilcommons;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import java.util.Locale;

/**
 * Набор утилит для работы с дисплеем
 * 
 */
public class DisplayUtils {

	/**
	 * Возвращает DisplayMetrics
	 */
	public static DisplayMetrics getDisplayMetrics(Context context) {
		final WindowManager wManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics outMetrics = new DisplayMetrics();
		wManager.getDefaultDisplay().getMetrics(outMetrics);
		return outMetrics;
	}

	/**
	 * Scales size by a fixed factor per density bucket: 20 gives 30 on high, 15 on low and 40 on
	 * xhigh, while medium and every other density leave it unchanged. intValue truncates, so 5 on
	 * low gives 3.75 and returns 3. A null size throws NullPointerException.
	 */
	public static int getRealSize(Context context, Integer size) {
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		wManager.getDefaultDisplay().getMetrics(metrics);
		Double sizeD = size.doubleValue();

		// определяем плотность
		switch (metrics.densityDpi) {
		case DisplayMetrics.DENSITY_HIGH:
			sizeD = sizeD * 1.5;
			break;

		case DisplayMetrics.DENSITY_LOW:
			sizeD = sizeD * 0.75;
			break;

		case DisplayMetrics.DENSITY_MEDIUM:
			Log.d("myLog", "medium");
			break;
		case DisplayMetrics.DENSITY_XHIGH:
			sizeD = sizeD * 2;
			break;
		default:
			Log.d("myLog", "default");
		}
		return sizeD.intValue();
	}

	public static int getTitleHeight(Context context) {
		int result = 0;
		// getIdentifier returns 0 when the platform has no such dimension, and the method then
		// returns 0.
		int resourceId = context.getResources().getIdentifier(
				"status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = context.getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	public static boolean isSmallDisplay(Resources res) {
		Configuration configInfo = res.getConfiguration();
		// Masks screenLayout down to its size bits, so only the small size class returns true.
		int size = configInfo.screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;
		return (size == Configuration.SCREENLAYOUT_SIZE_SMALL);
	}

	public static void lockOrientation(Activity activity) {
		if (activity != null) {
			// Any orientation other than landscape, including an undefined one, locks to portrait.
			if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			} else {
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			}
		}
	}

	public static boolean orientationIsLandscape(Resources res) {
		return res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	public static void setDisplayLocale(Context context, String locShortName) {

		Resources res = context.getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		// Changes the Resources' own Configuration object in place before applying it.
		Configuration conf = res.getConfiguration();
		conf.locale = new Locale(locShortName);
		res.updateConfiguration(conf, dm);
	}

	public static void setFullScreen(Window window) {
		final WindowManager.LayoutParams winParams = window.getAttributes();
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		window.setAttributes(winParams);
	}

	public static void unlockOrientation(Activity activity) {
		if (activity != null) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
	}
}

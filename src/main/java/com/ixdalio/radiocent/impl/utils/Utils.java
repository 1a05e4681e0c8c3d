package com.ixdalio.radiocent.impl.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.concurrent.TimeUnit;

public class Utils {

    /**
     * The installed versionCode, or 0 if the package cannot be read.
     */
    public static int getProgramVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("RadioLog", "Program version. " + e.getMessage());
            return 0;
        }
    }

    /**
     * Whole hours and minutes of a span, e.g. 4,980,000 ms gives "1 h 23 min".
     */
    public static String getDurationHoursAndMinutes(long ms) {
        long hours = TimeUnit.MILLISECONDS.toHours(ms);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(ms) % 60;
        return (hours > 0 ? hours + " h " : "") + minutes + " min";
    }
}

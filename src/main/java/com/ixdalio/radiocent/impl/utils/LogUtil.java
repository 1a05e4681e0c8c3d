package com.ixdalio.radiocent.impl.utils;

import android.util.Log;

public class LogUtil {

    //fields
    private static final Boolean DEBUG_MODE = true;
    private static final String DEBUG_TAG = "RadioLog";

    /**
     * Write successful information in logs
     * @param obj
     * @param caller
     */
    public static final void logDebug(Object obj, Object caller) {
        if (DEBUG_MODE) {

            String message = (obj == null ? "null" : obj.toString());
            Log.d(DEBUG_TAG, caller.getClass().getSimpleName() + ". " + message);
        }
    }

    /**
     * Write some errors information in logs
     * @param e
     * @param caller
     */
    public static final void logError(Object e, Object caller) {

        if (DEBUG_MODE) {
            String message = (e == null ? "null" : e.toString());
            Log.e(DEBUG_TAG, caller.getClass().getSimpleName() + ". " + message);
        }

    }

}

// Stand-in for com.yandex.metrica.YandexMetrica of the AppMetrica SDK (com.yandex.android:mobmetricalib),
// which is not served: nothing is sent anywhere, each call is written to the log.
package com.yandex.metrica;

import android.app.Application;
import android.content.Context;
import android.util.Log;

public final class YandexMetrica {

    private static final String TAG = "YandexMetrica";

    private YandexMetrica() {
    }

    public static void activate(Context context, String apiKey) {
        Log.i(TAG, "activate " + context.getPackageName());
    }

    public static void enableActivityAutoTracking(Application application) {
        Log.i(TAG, "activity auto tracking on");
    }

    public static void reportEvent(String eventName, String jsonValue) {
        Log.i(TAG, "event " + eventName + " " + jsonValue);
    }
}

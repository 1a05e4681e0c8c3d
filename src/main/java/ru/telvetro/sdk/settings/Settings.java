/*
 * Persists two settings, an owner URL and a banner color scheme, in the app's default
 * SharedPreferences. Each save writes synchronously with commit. Each read has a fallback: null
 * for the URL and DARK for the scheme.
 */
package ru.telvetro.sdk.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import ru.telvetro.sdk.DigitalBoxSdk;

public class Settings {
    private static final String OWNER_URL_PREF = "owner_url_pref";
    private static final String COLOR_SCHEME_PREF = "color_scheme_pref";

    public static void saveDigitalBoxUrl(Context context, String ownerUrl) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(OWNER_URL_PREF, ownerUrl);
        editor.commit();
    }

    public static String getDigitalBoxUrl(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        return pref.getString(OWNER_URL_PREF, null);
    }

    public static void saveColorScheme(Context context, DigitalBoxSdk.BannerColorScheme colorScheme) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // Stores the scheme as its enum ordinal, so reordering the BannerColorScheme constants
        // changes what stored values mean.
        editor.putInt(COLOR_SCHEME_PREF, colorScheme.ordinal());
        editor.commit();
    }

    public static DigitalBoxSdk.BannerColorScheme getColorScheme(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        int scheme = pref.getInt(COLOR_SCHEME_PREF, DigitalBoxSdk.BannerColorScheme.DARK.ordinal());
        DigitalBoxSdk.BannerColorScheme colorScheme;

        // Only DARK's ordinal maps back to DARK, and any other stored integer reads as LIGHT.
        if (scheme == DigitalBoxSdk.BannerColorScheme.DARK.ordinal()) {
            colorScheme = DigitalBoxSdk.BannerColorScheme.DARK;
        } else {
            colorScheme = DigitalBoxSdk.BannerColorScheme.LIGHT;
        }

        return colorScheme;
    }
}

/*
 * Reads the pkey string resource from the given context and returns it.
 */
package com.ixdalio.radiocent.impl.utils;

import android.content.Context;

import com.ixdalio.radiocent.R;

public class PublicKeyUtils {

    public static String getPublickKey(Context c) {
        String key = c.getString(R.string.pkey);
        return key + "";
    }

}

/*
 * Applies fonts bundled in assets to a TextView, loading the font file again on every call.
 */
package com.ixdalio.radiocent.impl.utils;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.widget.TextView;

public class TypeFaceUtils {

	/**
	 * Despite its name, this applies the Roman weight.
	 */
	public static void setBoldType(TextView tv, AssetManager am) {
		Typeface type = Typeface.createFromAsset(am, "fonts/HelveticaNeueCyr-Roman.otf");
		tv.setTypeface(type);

	}

	/**
	 * Applies the Thin weight.
	 */
	public static void setNormalType(TextView tv, AssetManager am) {
		Typeface type = Typeface.createFromAsset(am, "fonts/HelveticaNeueCyr-Thin.otf");

		tv.setTypeface(type);
	}
}

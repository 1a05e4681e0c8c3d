package ru.obnolio.viewcommons.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Shows an hour or minute value as two digits.
 */
public class MyNumberPicker extends TextView {

	public MyNumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTime(int value) {
		setText(String.format("%02d", value));
	}
}

/*
 * Maps index i to minValue + i over the inclusive range. For example, min 0 and max 59 give 60
 * items, and index 5 reads "5", or "05" with the format "%02d".
 */
package ru.obnolio.viewcommons.views.wheel.adapter;

import android.content.Context;

/**
 * The whole numbers from min to max, each written with the given format (plain when none).
 */
public class NumericWheelAdapter implements WheelViewAdapter {

	private final int minValue;
	private final int maxValue;
	private final String format;

	public NumericWheelAdapter(Context context, int minValue, int maxValue) {
		this(context, minValue, maxValue, null);
	}

	public NumericWheelAdapter(Context context, int minValue, int maxValue, String format) {
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.format = format;
	}

	@Override
	public int getItemsCount() {
		// Adds 1 because both ends are included. For example, 1..12 has 12 items.
		return maxValue - minValue + 1;
	}

	@Override
	public CharSequence getItemText(int index) {
		int value = minValue + index;
		return format != null ? String.format(format, value) : Integer.toString(value);
	}
}

package ru.obnolio.viewcommons.views.wheel.adapter;

/**
 * Items of a {@link ru.obnolio.viewcommons.views.wheel.WheelView}.
 */
public interface WheelViewAdapter {

	int getItemsCount();

	CharSequence getItemText(int index);
}

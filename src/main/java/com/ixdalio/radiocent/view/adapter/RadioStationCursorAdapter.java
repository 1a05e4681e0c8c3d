package com.ixdalio.radiocent.view.adapter;

import android.database.Cursor;

import com.ixdalio.radiocent.view.MainActivity;

/**
 * Station rows for the old MainActivity list. The bookmark star is hidden: its XML click handler,
 * onFavoriteClick, exists only in the modern activities; the old UI bookmarks through the long-press menu.
 */
public class RadioStationCursorAdapter extends ModernRadioStationCursorAdapter {

    public RadioStationCursorAdapter(MainActivity activity, Cursor cursor) {
        super(activity, cursor, false);
    }
}

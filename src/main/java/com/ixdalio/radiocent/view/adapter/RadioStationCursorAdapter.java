package com.ixdalio.radiocent.view.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixdalio.radiocent.R;
import com.ixdalio.radiocent.view.MainActivity;

/**
 * Station rows for the old MainActivity list. The row's bookmark star calls MainActivity.bookmarkClick
 * (radio_list_item), which reads the station from the star's tag.
 */
public class RadioStationCursorAdapter extends ModernRadioStationCursorAdapter {

    public RadioStationCursorAdapter(MainActivity activity, Cursor cursor) {
        super(activity, cursor, true);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.radio_list_item, parent, false);
    }
}

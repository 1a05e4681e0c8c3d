/*
 * Supplies the single-choice rows of a bitrate dialog and remembers which row is chosen. getView
 * binds each row's text and check mark from selectedPosition. It also installs a click handler
 * that updates the selection and then forwards the click to the parent list, so the list's own
 * item-click listener still runs.
 */
package com.ixdalio.radiocent.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import java.util.List;

/**
 * Rows "N kbps" of the select-bitrate dialog with the selected one checked. A tapped row becomes
 * the selection before the dialog's click listener runs, since that listener reads the selection.
 */
public class SelectBitrateListAdapter extends BaseAdapter {

    private List<Integer> keys;
    private LayoutInflater inflater;
    /**
     * Null until a row is tapped or setSelectedPosition is called. While it is null, no row shows
     * as checked.
     */
    private Integer selectedPosition;

    public SelectBitrateListAdapter(Context context, List<Integer> keys) {
        this.keys = keys;
        inflater = LayoutInflater.from(context);
    }

    public int getCount() {
        return keys.size();
    }

    public Integer getItem(int position) {
        return keys.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public Integer getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    public View getView(final int position, View row, final ViewGroup parent) {
        // Recycled rows are reused as they are. The cast assumes every row is the CheckedTextView
        // from select_dialog_singlechoice.
        CheckedTextView view = (CheckedTextView) (row == null
                ? inflater.inflate(android.R.layout.select_dialog_singlechoice, parent, false) : row);
        view.setText(getItem(position) + " kbps");
        // The null check comes first, so selectedPosition is unboxed for the comparison only when
        // it holds a value.
        view.setChecked(selectedPosition != null && selectedPosition == position);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click listener on the row itself takes the tap away from the list, which is
                // why performItemClick re-sends it. The cast requires parent to be an AdapterView.
                selectedPosition = position;
                ((AdapterView<?>) parent).performItemClick(v, position, position);
            }
        });
        return view;
    }
}

/*
 * Binds a list of stations to rows that reuse the bookmark row layout. Each row shows a one-based
 * index, the name, the genre and country, and the last token of the bitrate. Unlike the bookmark
 * list, it has no selection, playing state or bitrate button; the playing label is always hidden.
 */
package com.ixdalio.radiocent.view.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdalio.radiocent.R;
import com.ixdalio.radiocent.domain.IRadioStation;

import java.util.ArrayList;
import java.util.List;

public class HistoryAdapter extends BaseAdapter {
	
	private List<IRadioStation> stations = new ArrayList<IRadioStation>();
	
	private LayoutInflater inflater;
	
	/**
	 * A null list becomes an empty one; a list that is passed in is kept by reference.
	 */
	public HistoryAdapter(Context context, List<IRadioStation> stations) {
		if ( stations == null ) {
			this.stations = new ArrayList<IRadioStation>();
		} else {
			this.stations = stations;
		}
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return this.stations.size();
	}

	@Override
	public IRadioStation getItem(int index) {
		return stations.get(index);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// When the list recycles a row, its ViewHolder tag spares the findViewById lookups.
		View row = convertView;
		ViewHolder viewHolder = null;
		
		// Get the next Bookmark row for ListView from the adapter
		final IRadioStation station = getItem(position);
		
		// If Bookmark is new, create a view holder for it
		if ( row == null ) {
			viewHolder = new ViewHolder();
			row = inflater.inflate(R.layout.bookmark_list_item, parent, false);
			viewHolder.indexTV = (TextView) row.findViewById(R.id.row_index);
			viewHolder.nameTV = (TextView) row.findViewById(R.id.title);
			viewHolder.bitrateTV = (TextView) row.findViewById(R.id.bitrate);
			viewHolder.genreTV = (TextView) row.findViewById(R.id.genre);
			viewHolder.playingIV = (ImageView) row.findViewById(R.id.playing_label);
			row.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) row.getTag();
		}
		
		// Display Bookmark properties
		final String NO_INFO = "";
		// Position 0 is shown as "1.".
		viewHolder.indexTV.setText((position + 1) + ".");
		viewHolder.nameTV.setText(String.valueOf(station.getName()));		
		viewHolder.genreTV.setText(station.getGenreName() + " / " + station.getCountryName());
		
		// A null bitrate or "-1" leaves the label blank. Otherwise only the text after the last
		// space is kept, so "64 128" shows as "128kbps".
		if ((station.getBitrate() != null) && (!station.getBitrate().equals("-1"))) {
			String[] bits = station.getBitrate().split(" ");
			String b = bits[bits.length-1];			
			viewHolder.bitrateTV.setText(b + "kbps");	
		} else {
			viewHolder.bitrateTV.setText(NO_INFO);
		}
		
		// Set on every bind, so the label stays hidden on recycled rows as well.
		viewHolder.playingIV.setVisibility(View.GONE);
		
		return row;
	}
	
	/**
	 * Stores reference to the visual elements of one row of the bookmark list
	 */
	private class ViewHolder {
		TextView indexTV;
		TextView nameTV;
		TextView bitrateTV;
		TextView genreTV;
		ImageView playingIV;
	}
	
	private void printError(Object obj) {
		Log.e("RadioLog","BookmarkAdapter. " + obj.toString());
	}
	
}

/*
 * Binds bookmarked stations to rows of a list in MainActivity. It marks the station that is
 * currently playing and the row selected in the properties service. Each row's views are cached in
 * a ViewHolder stored as the row's tag. Every bind sets text, colours and visibility in both
 * branches, so a recycled row keeps nothing from its previous station. The bitrate button on the
 * playing row asks MainActivity to show its bitrate dialog.
 */
package com.ixdalio.radiocent.view.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdalio.radiocent.R;
import com.ixdalio.radiocent.domain.IRadioStation;
import com.ixdalio.radiocent.impl.utils.StationUrlHolder;
import com.ixdalio.radiocent.service.IPropertiesManagementService;
import com.ixdalio.radiocent.view.MainActivity;

import java.util.ArrayList;
import java.util.List;

public class BookmarkAdapter extends BaseAdapter implements OnClickListener {
	
	private MainActivity activity;
	
	private List<IRadioStation> stations = new ArrayList<IRadioStation>();
	
	private IPropertiesManagementService propertiesMS; 
	
	private LayoutInflater inflater;
	
	
	
	/**
	 * A null list is replaced by an empty one, so getCount returns 0. A non-null list is kept by
	 * reference, so changes to it appear after notifyDataSetChanged.
	 */
	public BookmarkAdapter(MainActivity activity, IPropertiesManagementService propertiesMS, List<IRadioStation> stations) {
		this.activity = activity;
		this.propertiesMS = propertiesMS;
		if ( stations == null ) {
			this.stations = new ArrayList<IRadioStation>();
		} else {
			this.stations = stations;
		}
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Set style for different non-edittable text labels (such as genre, bitrate, etc.)
		secondaryTextColor = activity.getResources().getColor(R.color.newTextColor);
		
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
			viewHolder.selectBitrateBtn = (Button) row.findViewById(R.id.select_bitrate_btn);
			// The listener is attached once, when the row is inflated. This adapter is the
			// listener for every row, and onClick does not check which row was tapped.
			viewHolder.selectBitrateBtn.setOnClickListener(this);
			row.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) row.getTag();
		}
		
		// Display Bookmark properties
		final String NO_INFO = "";
		// The index shown is one-based: position 0 is labelled "1.".
		viewHolder.indexTV.setText((position + 1) + ".");
		viewHolder.nameTV.setText(String.valueOf(station.getName()));		
		viewHolder.genreTV.setText(station.getGenreName() + " / " + station.getCountryName());
		
		// A missing bitrate or the value "-1" leaves the label empty. Otherwise the last
		// space-separated token is shown, so "64 128" becomes "128kbps".
		if ((station.getBitrate() != null) && (!station.getBitrate().equals("-1"))) {
			String[] bits = station.getBitrate().split(" ");
			String b = bits[bits.length-1];			
			viewHolder.bitrateTV.setText(b + "kbps");	
		} else {
			viewHolder.bitrateTV.setText(NO_INFO);
		}
		
		// The playing marker appears only on the row whose station equals the current source. On
		// that row, the bitrate button shows only when StationUrlHolder reports more than one
		// bitrate. INVISIBLE, unlike GONE, keeps the button's space in the layout.
		if ((propertiesMS.getCurrentSource() != null) && (propertiesMS.getCurrentSource().equals(station))) {
			viewHolder.playingIV.setVisibility(View.VISIBLE);
			// Set properties for Select Bitrate button
			if (StationUrlHolder.getCountBitrates() > 1) {
				viewHolder.selectBitrateBtn.setVisibility(View.VISIBLE);
			} else {
				viewHolder.selectBitrateBtn.setVisibility(View.INVISIBLE);
			}
		} else {
			viewHolder.playingIV.setVisibility(View.GONE);
			viewHolder.selectBitrateBtn.setVisibility(View.INVISIBLE);
		}
		// A stored position of -1 means no row is selected. The selected row gets the highlighted
		// background, white text and the active playing icon; other rows get the selector
		// background and secondary colours.
		if ((propertiesMS.getBookmarkSelectedPosition() != -1) && (position == propertiesMS.getBookmarkSelectedPosition())) {
			row.setBackgroundResource(R.drawable.label_selected);
			viewHolder.nameTV.setTextColor(Color.WHITE);
			viewHolder.bitrateTV.setTextColor(Color.WHITE);
			viewHolder.genreTV.setTextColor(Color.WHITE);
			viewHolder.indexTV.setTextColor(Color.WHITE);
			viewHolder.playingIV.setImageResource(R.drawable.playing);
		} else {
			row.setBackgroundResource(R.drawable.list_item_selector);
			viewHolder.nameTV.setTextColor(Color.BLACK);
			viewHolder.bitrateTV.setTextColor(secondaryTextColor);
			viewHolder.genreTV.setTextColor(secondaryTextColor);
			viewHolder.indexTV.setTextColor(secondaryTextColor);
			viewHolder.playingIV.setImageResource(R.drawable.playing_deselected);
			
		}
		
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
		Button selectBitrateBtn;
	}
	
	/**
	 * Set in the constructor from the newTextColor resource and used for the index, genre and
	 * bitrate labels of unselected rows.
	 */
	private int secondaryTextColor;
	
	private void printError(Object obj) {
		Log.e("RadioLog","BookmarkAdapter. " + obj.toString());
	}

	/**
	 * The button is visible only on the playing row, and an invisible view takes no clicks, so
	 * taps can only come from that row.
	 */
	@Override
	public void onClick(View v) {
		// Show the bitrate select dialog
		activity.showDialog(MainActivity.SELECT_BITRATE_DIALOG);
	}
	
}

/*
 * Spinner adapter over a list of bitrates that callers fill through getKeys. Each row shows one
 * value in the app's normal typeface; for example, 128 becomes "128 kbps".
 */
package com.ixdalio.radiocent.view.adapter;

import android.content.res.AssetManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixdalio.radiocent.R;
import com.ixdalio.radiocent.impl.utils.TypeFaceUtils;

import java.util.ArrayList;
import java.util.List;

public class BitrateSpinnerAdapter extends BaseAdapter {
	
	private List<Integer> keys = new ArrayList<Integer>();
	private LayoutInflater inflater;
	// Application assets
	private AssetManager assets;

	public BitrateSpinnerAdapter(LayoutInflater inflater, AssetManager assets) {
		
		this.inflater = inflater;
		this.assets = assets;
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
	
	/**
	 * Returns the field itself rather than a copy, so additions change what the spinner shows once
	 * notifyDataSetChanged is called.
	 */
	public List<Integer> getKeys() {
		return keys;
	}

	public View getView(int position, View row, ViewGroup parent) {

		// A fresh row is inflated on every call; the recycled row argument is ignored.
		View view = inflater.inflate(R.layout.bitrate_item_layout, parent, false);

		// Set bitrate label text
		int bitrate = getItem(position);
		TextView bitrateTV = (TextView) view.findViewById(R.id.bitrateValue);
		TypeFaceUtils.setNormalType(bitrateTV, assets);
		bitrateTV.setText(bitrate + " kbps");

		return view;
	}
	
	
}

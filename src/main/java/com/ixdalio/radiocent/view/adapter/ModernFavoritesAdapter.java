/*
 * Binds favourite stations to rows of the modern layout. The name sits on one line, and country,
 * genre and an optional bitrate on a second. The row whose station equals the current source is
 * marked as playing. Typefaces are set once, when a row is inflated, while the text and the
 * playing marker are reset on every bind through the cached ViewHolder.
 */
package com.ixdalio.radiocent.view.adapter;

import android.content.Context;
import android.content.res.AssetManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixdalio.radiocent.R;
import com.ixdalio.radiocent.domain.IRadioStation;
import com.ixdalio.radiocent.impl.utils.TypeFaceUtils;
import com.ixdalio.radiocent.service.IPropertiesManagementService;

import java.util.ArrayList;
import java.util.List;

public class ModernFavoritesAdapter extends BaseAdapter {
	
	private List<IRadioStation> stations = new ArrayList<IRadioStation>();
	private AssetManager assets;
	private IPropertiesManagementService propertiesMS; 
	private LayoutInflater inflater;
	
	
	
	public ModernFavoritesAdapter(Context context, IPropertiesManagementService propertiesMS, List<IRadioStation> stations) {
		assets = context.getAssets();
		this.propertiesMS = propertiesMS;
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
	public View getView(int position, View row, ViewGroup parent) {
		
		ViewHolder viewHolder;

		if ( row == null ) {
			
			viewHolder = new ViewHolder();
			
			row = inflater.inflate(R.layout.modern_favorite_list_item, parent, false);
			
			viewHolder.nameTV = (TextView) row.findViewById(R.id.title);
			// Applied only to newly inflated rows; recycled rows keep the typeface set here.
			TypeFaceUtils.setNormalType( viewHolder.nameTV, assets);
			
			viewHolder.genreTV = (TextView) row.findViewById(R.id.genre);
			TypeFaceUtils.setNormalType( viewHolder.genreTV, assets);
			
			viewHolder.playingImg = row.findViewById(R.id.playingLabel);
			
			row.setTag(viewHolder);
			
		} else {
			viewHolder = (ViewHolder) row.getTag();
		}
		
		// Get the next Bookmark row for ListView from the adapter
		IRadioStation rs = getItem(position);
		
		viewHolder.nameTV.setText(rs.getName());
		
		String b = null;
		// b stays null when the bitrate is missing or "-1", which drops the bitrate part.
		// Otherwise it is the last space-separated token.
		if ((rs.getBitrate() != null) && (!rs.getBitrate().equals("-1"))) {
			String[] bits = rs.getBitrate().split(" ");
			b = bits[bits.length-1];	
		}
		
		try {
			// For example, the line reads "Italy, Jazz, 128 kbps" when b is "128", or "Italy,
			// Jazz" when b is null. If either caught exception is raised, the line keeps the text
			// it already had.
			viewHolder.genreTV.setText(rs.getCountryName() + ", " + rs.getGenreName() 
					+ ( (b == null) ? "" : (", " + b + " kbps") ) );
		} catch (NumberFormatException | NullPointerException e) {
			
		}
		
		// INVISIBLE, unlike GONE, keeps the marker's space in the row whether or not the station
		// is playing.
		if ((propertiesMS.getCurrentSource() != null) && (propertiesMS.getCurrentSource().equals(rs))) {
			viewHolder.playingImg.setVisibility(View.VISIBLE);
		} else {
			viewHolder.playingImg.setVisibility(View.INVISIBLE);
		}
		
		return row;
	}
	
	private class ViewHolder {
		
		TextView nameTV;
		TextView genreTV;
		View playingImg;
	}
	
}

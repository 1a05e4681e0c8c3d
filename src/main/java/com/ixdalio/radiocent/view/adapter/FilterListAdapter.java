/*
 * Lists genre or country filters, each with the number of stations it matches, and highlights the
 * filter whose id is selected. A CountLoader thread, built with this adapter, fetches counts that
 * are not yet known. It stores each count on its filter and calls notifyDataSetChanged, so the
 * next bind shows the stored value instead of queuing the filter again. The type chosen at
 * construction decides which query the loader runs.
 */
package com.ixdalio.radiocent.view.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixdalio.radiocent.R;
import com.ixdalio.radiocent.domain.IFilter;
import com.ixdalio.radiocent.impl.service.FactoryService;
import com.ixdalio.radiocent.service.IPropertiesManagementService;
import com.ixdalio.radiocent.service.IRadioStationManagementService;
import com.ixdalio.radiocent.view.FilterViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 *	Set adapter for list of filters (genres or countries)
 *
 */
public class FilterListAdapter extends BaseAdapter {

	/**
	 * Values for the type argument; CountLoader switches on them to choose between counting by
	 * country and counting by genre.
	 */
	public static final int COUNTRY_FILTER_LIST = 0;
	public static final int GENRE_FILTER_LIST = 1;
	
	private int type;
	private Context context;
	private IPropertiesManagementService properties;
	private IRadioStationManagementService radiostationMS;
	private CountLoader countLoader;
	private List<IFilter> sources;
	private int selectedfilterId=0;
	/**
	 * Updated only as a side effect of getView, when the selected filter's row is bound.
	 */
	private int selectedPosition;
	private LayoutInflater inflater;
	
	

	public FilterListAdapter(Context context, LayoutInflater inflater, List<IFilter> sources, int selectedFilterId, int type) {
		if (sources == null) {
			this.sources = new ArrayList<IFilter>();
		} else {
			this.sources = sources;
		}
		// The selectedFilterId argument is stored as a filter id, not a row index. Rows are
		// highlighted by comparing filter.getId() with it.
		this.selectedfilterId=selectedFilterId;
		this.inflater=inflater;
		this.type=type;
		this.context=context;

		FactoryService factory = FactoryService.getInstance(context);
		properties = factory.getPropertiesMS();
		radiostationMS = factory.getRadioStationMS();
		countLoader = new CountLoader(context, type, radiostationMS, properties,this);
		
		
	}

	@Override
	public int getCount() {
		return this.sources.size();
	}

	@Override
	public IFilter getItem(int position) {
		return sources.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public int getSelectedPosition() {
		return selectedPosition;
	}
	
	public int getSelection() {
		return selectedfilterId;
	}
	
	public void setSelection(int filterId) {
		this.selectedfilterId = filterId;
		
	}
	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View row = convertView;
		FilterViewHolder holder;
		
		if (row == null) {
			row = inflater.inflate(R.layout.filter_list_item, parent, false);
			TextView stationNameTextView = (TextView) row.findViewById(R.id.name);
			TextView countTextView = (TextView) row.findViewById(R.id.count);
			holder = new FilterViewHolder(stationNameTextView, countTextView);
			row.setTag(holder);
		} else {
			holder = (FilterViewHolder) row.getTag();
		}

		final IFilter filter = getItem(position);
	
		
		holder.getStationNameTextView().setText(filter.getName());
		
		// A null count means the count is not loaded yet. displayCount tags the text view with the
		// filter, queues the filter and clears the text, and the loader later refreshes the list.
		if (filter.getCount() != null) {
			holder.getCountTextView().setText(""+filter.getCount());
		}
		else {
			//if not yet set to bring the count of the broadcast
			countLoader.displayCount(filter, holder.getCountTextView());		
		}
		
		// Both branches set the background and colours, so a recycled row drops any earlier
		// highlight.
		if (filter.getId()==selectedfilterId) {
			
			row.setBackgroundResource(R.color.elemSelectColor);
			holder.getStationNameTextView().setTextColor(Color.WHITE);
			selectedPosition = position;
			holder.getCountTextView().setTextColor(Color.WHITE);
		}else {
			row.setBackgroundResource(R.color.trans);
			holder.getStationNameTextView().setTextColor(Color.BLACK);
			holder.getCountTextView().setTextColor(Color.BLUE);
		}
		return row;
	}
	
	/**	
	 * update source with the new list
	 * @param filters
	 */
	public void setFilterSource(List<IFilter> filters) {
		// Only replaces the list; callers must call notifyDataSetChanged for the view to show it.
		// The list must not be null, because getCount reads its size.
		this.sources=filters;
	}

	/**
	 * Ends the count loader's thread; the screen calls it when it is destroyed.
	 */
	public void stopCountLoader() {
		// Interrupts the loader thread, which leaves its loop when it next waits or finishes a
		// count.
		countLoader.stopThread();
	}
	

}

/*
 * Turns a click in a filter list into a Message for the given Handler. When the clicked item is an
 * IFilter that is also a Country or Genre, the Bundle carries its type tag, its id and the clicked
 * position under the keys below.
 */
package com.ixdalio.radiocent.view.listener;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;

import com.ixdalio.radiocent.domain.IFilter;
import com.ixdalio.radiocent.impl.domain.Country;
import com.ixdalio.radiocent.impl.domain.Genre;

public class FilterItemClickListerer implements AdapterView.OnItemClickListener {

	public static final String ID = "id";
	public static final String POSITION = "position";	
	public static final String FILTER_TYPE_NM = "filterType";
	public static final String FILTER_TYPE_COUNTRY = "country";
	public static final String FILTER_TYPE_GENRE = "genre";
	
	private Handler handler;
	
	public FilterItemClickListerer(Handler handler) {
		this.handler = handler;
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		Object item = adapterView.getItemAtPosition(position);
		Bundle data = new Bundle();
		if(item instanceof IFilter) {
			IFilter ifilter = (IFilter)item;
			if(item instanceof Country) {
				data.putString(FILTER_TYPE_NM, FILTER_TYPE_COUNTRY);
				// The id is stored as an int through intValue, so the receiver must read it with
				// getInt(ID).
				data.putInt(ID, ifilter.getId().intValue());				
				data.putInt(POSITION, position);
			}
			if(item instanceof Genre) {
				data.putString(FILTER_TYPE_NM, FILTER_TYPE_GENRE);
				data.putInt(ID, ifilter.getId().intValue());				
				data.putInt(POSITION, position);
			}
		}
		// A Message is sent on every click. For any other item its Bundle is empty, so the
		// receiver finds no filter type.
		Message msg = new Message();
		msg.setData(data);
		handler.sendMessage(msg);
	}

}

package com.ixdalio.radiocent.view.adapter;

import android.app.Activity;
import android.content.Context;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixdalio.radiocent.domain.IFilter;
import com.ixdalio.radiocent.service.IPropertiesManagementService;
import com.ixdalio.radiocent.service.IRadioStationManagementService;

import java.util.Stack;

/**
 * Fills in station counts for filters on one low-priority background thread, started by the first
 * request. Requests sit on a stack, so the most recently shown rows load first.
 */
public class CountLoader {
	
	protected Queue filtersQueue = new Queue();
	private FiltersLoader countLoaderThread = new FiltersLoader();
	private int type;
	private IRadioStationManagementService radiostationMS;
	private IPropertiesManagementService propertiesMS;
	private BaseAdapter adapter;
	
	public CountLoader(Context context, int type, IRadioStationManagementService radiostationMS, IPropertiesManagementService propertiesMS, BaseAdapter adapter){
		
		countLoaderThread.setPriority(Thread.MIN_PRIORITY);
		this.type=type;
		this.radiostationMS=radiostationMS;
		this.propertiesMS=propertiesMS;
		this.adapter=adapter;
	}
	
	public void displayCount(IFilter filter, TextView textView) {
		// The tag records which filter the view shows now. The loader checks it before refreshing,
		// since list views are reused.
		textView.setTag(filter);
		queue(filter, textView);
		// The count stays blank until the loader has a value.
		textView.setText("");
	}
	
	public void stopThread() {
		countLoaderThread.interrupt();
	}
	
	private void queue(IFilter filter, TextView textView) {
		filtersQueue.clean(textView);
		FilterToLoad filterToLoad = new FilterToLoad(filter, textView);

		// Push and notifyAll run under the stack's lock so a loader waiting on that lock wakes up.
		synchronized (filtersQueue.filtersToLoad) {
			filtersQueue.filtersToLoad.push(filterToLoad);
			filtersQueue.filtersToLoad.notifyAll();
		}
		
		// start thread if it's not started yet
		if (countLoaderThread.getState() == Thread.State.NEW) {
			countLoaderThread.start();
		}
	}

	private class FilterToLoad {
		public IFilter filter;
		public TextView textView;

		public FilterToLoad(IFilter filter, TextView textView) {
			this.filter = filter;
			this.textView = textView;
		}
	}

	class Queue {
		private Stack<FilterToLoad> filtersToLoad = new Stack<FilterToLoad>();

		public void clean(TextView textView) {
			
			filtersToLoad.remove(textView);
		}
	}
	
	class FiltersLoader extends Thread {
		public void run() {
			try {
				while (true) {
					// storage empty -> suspend thread
					synchronized (filtersQueue.filtersToLoad) {
						if (filtersQueue.filtersToLoad.size() == 0) {
							filtersQueue.filtersToLoad.wait();
						}
					}

					// providing a number of broadcasts in filter
					if (filtersQueue.filtersToLoad.size() != 0) {
						FilterToLoad filterToLoad;
						synchronized (filtersQueue.filtersToLoad) {
							filterToLoad = filtersQueue.filtersToLoad.pop();
							
						}
						IFilter filter=filterToLoad.filter;
						int count=0;
						// Type 0 counts by country with the current genre and name filter; type 1
						// counts by genre with the current country. Any other type or a failed
						// query leaves the count at 0.
						switch (type)
						{
						  case FilterListAdapter.COUNTRY_FILTER_LIST:
									try{
										// get count stations by country
										count = radiostationMS.getCountStation(propertiesMS.getCurrentGenre(),filter.getId(),propertiesMS.getCurrentNameFilter());	
									} catch (Exception e) {
								
							        }
									break;
						  case FilterListAdapter.GENRE_FILTER_LIST:
									// if the filter is "by genre"
									try{
										// get count stations by genre
										count = radiostationMS.getCountStation(filter.getId(),propertiesMS.getCurrentCountry(),propertiesMS.getCurrentNameFilter());	
									} catch (Exception e) {
								
							        }
									break;
						}
						// the value obtained is entered in the filter
						filter.setCount(count);
						
						
						// to avoid such cases when the filter is already displayed in the other element
						// (when we scroll through the list items)
						// can check out that the item has its filter
						// and changes only when they are equal
						// to make it simple and fast just look at the
						// filter is returned by getTag ()
						if (((IFilter) filterToLoad.textView.getTag()).equals(filterToLoad.filter)) {
							// The whole adapter is redrawn, and getView then reads the count
							// stored on the filter.
							CountDisplayer countDisplayer = new CountDisplayer();
							try {
								// runOnUiThread needs an Activity. For any other context the cast
								// throws and View.post is used instead.
								Activity activity = (Activity) filterToLoad.textView.getContext();
								activity.runOnUiThread(countDisplayer);
							} catch (Exception e) {
								filterToLoad.textView.post(countDisplayer);
							}
						}
					}

					// Interruption is checked after each item. An interrupt during wait ends the
					// loop through InterruptedException.
					if (Thread.interrupted())
						break;
				}

			} catch (InterruptedException e) {
			}
		}
	}
	
	// displays - update list
	class CountDisplayer implements Runnable {
		
		@Override
		public void run() {
			
				adapter.notifyDataSetChanged();
			
		}
	}


}

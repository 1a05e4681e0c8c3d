/*
 * Dialog listing the genre filters held in propertiesMS.getGenries(), filled by a FiltersLoader
 * started with the value 1 and this dialog as its listener. onCreateView starts the loader only
 * while that list is empty, reattaches to a running loader after recreation, and otherwise shows
 * an adapter over the genres already held. filtersLoadStart shows the wait view; filtersLoadFinish
 * refills the list and builds the adapter; onDestroy stops the adapter's count loader.
 */
package com.ixdalio.radiocent.view.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixdalio.radiocent.R;
import com.ixdalio.radiocent.domain.IFilter;
import com.ixdalio.radiocent.impl.service.FiltersLoader;
import com.ixdalio.radiocent.view.adapter.ModernFilterListAdapter;

import java.util.List;

public class GenresFilterDialogFragment extends AbstractFilterDialogFragment {

	private FiltersLoader genresLoader;
	private ModernFilterListAdapter adapter;
	
	public static GenresFilterDialogFragment getInstance() {
		GenresFilterDialogFragment genresDialogFr = new GenresFilterDialogFragment();
		return genresDialogFr;
	}
	
	

	@Override
	public void filtersLoadFinish(final List<IFilter> filters) {
		// The shared genre list is refilled in place on the UI thread; a result that comes after the
		// dialog was dismissed, or while it is between activities, finds no activity and is dropped.
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
			
				@Override
				public void run() {
					propertiesMS.getGenries().clear();
					propertiesMS.getGenries().addAll(filters);
					adapter = new ModernFilterListAdapter(getActivity(), getActivity().getLayoutInflater(), propertiesMS.getGenries(), 1);
					filterListView.setAdapter(adapter);
					waitView.setVisibility(View.GONE);
				}
			});
		}
		
	}

	/**
	 * Unlike filtersLoadFinish, this does not check for an activity, so it needs the dialog to be
	 * attached when loading begins.
	 */
	@Override
	public void filtersLoadStart() {
		getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				waitView.setVisibility(View.VISIBLE);
			}
		});
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getDialog().setTitle(R.string.genres_title);
		View view = viewInit(inflater, container);
		// An empty genre list is what decides that a load is needed; once genres are held,
		// reopening the dialog makes no new request.
		if (propertiesMS.getGenries().isEmpty()) {
			if (genresLoader == null) {
				genresLoader = new FiltersLoader(1, filterMS, this);
				genresLoader.start();
			} else {
				genresLoader.setListener(this);
			}
		} else if (adapter == null) {
			adapter = new ModernFilterListAdapter(getActivity(), inflater, propertiesMS.getGenries(), 1);
			filterListView.setAdapter(adapter);
		} else {
			filterListView.setAdapter(adapter);
		}
		return view;
	}

	/**
	 * Runs when the fragment itself is destroyed, not just its view. If no adapter was ever made,
	 * there is nothing to stop.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (adapter != null) {
			adapter.stopCountLoader();
		}
	}

}

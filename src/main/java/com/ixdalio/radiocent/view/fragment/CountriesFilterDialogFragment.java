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

/**
 * Dialog listing countries; the filter type 0 is passed to both the loader and the adapter.
 */
public class CountriesFilterDialogFragment extends AbstractFilterDialogFragment {

	private FiltersLoader countriesLoader;
	private ModernFilterListAdapter adapter;
	
	public static CountriesFilterDialogFragment getInstance() {
		CountriesFilterDialogFragment countriesDialogFr = new CountriesFilterDialogFragment();
		return countriesDialogFr;
	}
	
	

	@Override
	public void filtersLoadFinish(final List<IFilter> filters) {
		// The shared country list is refilled in place on the UI thread; a result that comes after the
		// dialog was dismissed, or while it is between activities, finds no activity and is dropped.
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
			
				@Override
				public void run() {
					propertiesMS.getCountries().clear();
					propertiesMS.getCountries().addAll(filters);
					adapter = new ModernFilterListAdapter(getActivity(), getActivity().getLayoutInflater(), propertiesMS.getCountries(), 0);
					filterListView.setAdapter(adapter);
					waitView.setVisibility(View.GONE);
				}
			});
		}
		
	}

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
		getDialog().setTitle(R.string.countries_title);
		View view = viewInit(inflater, container);
		// An empty cache means a load is needed: either start one or reattach the running loader
		// to this instance.
		if (propertiesMS.getCountries().isEmpty()) {
			if (countriesLoader == null) {
				countriesLoader = new FiltersLoader(0, filterMS, this);
				countriesLoader.start();
			} else {
				countriesLoader.setListener(this);
			}
		} else if (adapter == null) {
			adapter = new ModernFilterListAdapter(getActivity(), inflater, propertiesMS.getCountries(), 0);
			filterListView.setAdapter(adapter);
		} else {
			filterListView.setAdapter(adapter);
		}
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (adapter != null) {
			adapter.stopCountLoader();
		}
	}

}

/*
 * Shows the play history in a list filled by a HistoryLoader, with a waiting view during loading
 * and a message when the list is empty. Results are not stored in propertiesMS; each finished load
 * builds a new ModernHistoryAdapter over the returned list. onCreateView reattaches to a running
 * loader, or starts one when no adapter exists, and reads the needOpenSourceFragment flag back
 * from the arguments set by getInstance.
 */
package com.ixdalio.radiocent.view.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdalio.radiocent.R;
import com.ixdalio.radiocent.impl.domain.HistoryRadio;
import com.ixdalio.radiocent.impl.service.HistoryLoader;
import com.ixdalio.radiocent.view.adapter.ModernHistoryAdapter;

import java.util.List;

public class ModernHistoryFragment extends AbstractNetSourceFragment
		implements HistoryLoader.LoadHistoryListener {
	
	private ListView radioStationsList;
	private ModernHistoryAdapter adapter;
	private HistoryLoader historyLoader;
	private View waitingView;
	private TextView emptyListMsg;
	
	public static ModernHistoryFragment getInstance(boolean needOpenSourceFragment) {
		ModernHistoryFragment fragment = new ModernHistoryFragment();
		Bundle args = new Bundle();
		args.putBoolean(OPEN_SOURCE_FRAGMENT, needOpenSourceFragment);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * A null result keeps the waiting view up and the loader field set, so a later onCreateView
	 * only reattaches to that loader instead of starting a new load.
	 */
	@Override
	public void finishLoad(final List<HistoryRadio> result) {
		if (result != null && getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					waitingView.setVisibility(View.INVISIBLE);
					radioStationsList.setVisibility(View.VISIBLE);
					adapter = new ModernHistoryAdapter(getActivity(), propertiesMS, result);
					radioStationsList.setAdapter(adapter);
					actualizeEmptyListMsg();
					
				}
			});
			// Once a result arrives and the adapter is set, onCreateView neither reattaches to a
			// loader nor starts a new one.
			historyLoader = null;
		}
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		needOpenSourceFragment = getArguments().getBoolean(OPEN_SOURCE_FRAGMENT, true);
		View view = inflater.inflate(R.layout.modern_history_fragment, container, false);
		waitingView = view.findViewById(R.id.waiting);
		emptyListMsg = (TextView)view.findViewById(R.id.emptyListMsg);
		radioStationsList = (ListView)view.findViewById(R.id.radioList);
		radioStationsList.setOnItemClickListener(stationClickListener);
		radioStationsList.setOnItemLongClickListener(stationLongClickListener);
		if (adapter != null) {
			radioStationsList.setAdapter(adapter);
		}
		if (historyLoader != null) {
			historyLoader.setListener(this);
		} else if (adapter == null) {
			historyLoader = new HistoryLoader(radioMS, this);
			historyLoader.start();
		}
		return view;
	}

	/**
	 * Requires an adapter, which exists only after finishLoad has built one.
	 */
	@Override
	public void refreshList() {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					adapter.notifyDataSetChanged();
					actualizeEmptyListMsg();
				}
			});
		}
		
	}

	@Override
	public void startLoad() {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					radioStationsList.setVisibility(View.INVISIBLE);
					emptyListMsg.setVisibility(View.GONE);
					waitingView.setVisibility(View.VISIBLE);
				}
			});
		}
	}
	
	/**
	 * Requires an adapter on radioStationsList; zero rows shows the message.
	 */
	private void actualizeEmptyListMsg() {
		if (radioStationsList.getAdapter().getCount() == 0) {
			emptyListMsg.setVisibility(View.VISIBLE);
		} else {
			emptyListMsg.setVisibility(View.GONE);
		}
	}

}

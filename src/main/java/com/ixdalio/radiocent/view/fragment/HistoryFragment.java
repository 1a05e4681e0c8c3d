/*
 * Lists the play history held in propertiesMS.getHistories() through one HistoryAdapter that is
 * kept across view recreations, with a banner block added to the list. onCreate fetches the radio
 * service from FactoryService; onCreateView and reloadListData hand that service to a
 * HistoryLoader. The loader's startLoad and finishLoad calls turn the waiting view on and off and
 * refill the shared list in place on the UI thread. The waiting state is stored in propertiesMS,
 * so a recreated view shows it as it was.
 */
package com.ixdalio.radiocent.view.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixdalio.radiocent.R;
import com.ixdalio.radiocent.domain.IRadioStation;
import com.ixdalio.radiocent.impl.domain.HistoryRadio;
import com.ixdalio.radiocent.impl.player.PlayerUtils;
import com.ixdalio.radiocent.impl.service.FactoryService;
import com.ixdalio.radiocent.impl.service.HistoryLoader;
import com.ixdalio.radiocent.service.IRadioStationManagementService;
import com.ixdalio.radiocent.view.adapter.HistoryAdapter;

import java.util.List;

import ru.obnolio.viewcommons.views.popupmenu.twitter.QuickAction;

public class HistoryFragment extends AbstractSourceFragment implements HistoryLoader.LoadHistoryListener {
	
	private HistoryLoader historyLoader;
	private HistoryAdapter adapter;
	private IRadioStationManagementService radioMS;
	private RelativeLayout waiting;
	private TextView emptyListMsg;

	public static HistoryFragment getInstance() {
		HistoryFragment fragment = new HistoryFragment();
		return fragment;
	}

	@Override
	public void finishLoad(final List<HistoryRadio> result) {
		// A null result leaves both the list and the waiting view as they were. Refilling in place
		// matters because the adapter was built over this same list and only needs a notify to
		// show the new rows.
		if (result != null && getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					propertiesMS.getHistories().clear();
					propertiesMS.getHistories().addAll(result);
					adapter.notifyDataSetChanged();
					activeWaiting(false);
					actualizeEmptyListMsg();
				}
			});
		}
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		radioMS = FactoryService.getInstance(getActivity()).getRadioStationMS();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.history_fragment_layout, null);
		waiting = (RelativeLayout)view.findViewById(R.id.waiting);
		// Passing null keeps the stored waiting state and only applies it to the newly inflated
		// view.
		activeWaiting(null);
		emptyListMsg = (TextView)view.findViewById(R.id.emptyListMsg);
		listView = (ListView)view.findViewById(R.id.list);
		addBannerBlock();
		if (adapter == null) {
			adapter = new HistoryAdapter(getActivity(), propertiesMS.getHistories());
		}
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		// Loads only when no history is held and this instance has not made a loader yet;
		// reloadListData skips this check to force a new load.
		if (propertiesMS.getHistories().isEmpty() && historyLoader == null) {
			historyLoader = new HistoryLoader(radioMS, this);
			historyLoader.start();
		}
		return view;
	}

	@Override
	public void onItemClick(QuickAction source, int pos, int actionId) {
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position,
			long id) {
		// the banner block occupies the first list row
		if (bannerBlock != null) {
			// For example, with the banner present, row 3 is stored as 2 and row 0 stays 0.
			propertiesMS.setBookmarkSelectedPosition(position > 0? position - 1: position);
		} else {
			propertiesMS.setBookmarkSelectedPosition(position);
		}
		IRadioStation rs = (IRadioStation)adapter.getItemAtPosition(position);
		if (getActivity() != null) {
			PlayerUtils.playSource(rs, getActivity());
		}

	}

	/**
	 * Returns false, so long presses are not consumed here.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		return false;
	}

	public void refresh() {
		if (adapter != null) {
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
		
	}

	/**
	 * Starts a new loader on every call. Does nothing before onCreate has set radioMS.
	 */
	public void reloadListData() {
		if (radioMS != null) {
			historyLoader = new HistoryLoader(radioMS, this);
			historyLoader.start();
		}
		
	}

	@Override
	public void startLoad() {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					activeWaiting(true);
					emptyListMsg.setVisibility(View.GONE);
				}
			});
			
		}
	}
	
	/**
	 * For example, activeWaiting(true) stores true and shows the waiting view, while
	 * activeWaiting(null) only reapplies the stored state.
	 */
	private void activeWaiting(Boolean show) {
		if (show != null) {
			propertiesMS.setWaitingForBookmarks(show);
		}
		if (propertiesMS.waitingForBookmarksIsShow()) {
			waiting.setVisibility(View.VISIBLE);
		} else {
			waiting.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * A count of 1 or less counts as empty, so a list whose only row is the banner still shows the
	 * message.
	 */
	private void actualizeEmptyListMsg() {
		if (listView.getAdapter().getCount() <= 1) {
			emptyListMsg.setVisibility(View.VISIBLE);
		} else {
			emptyListMsg.setVisibility(View.GONE);
		}
	}

}

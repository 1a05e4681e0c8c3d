/*
 * Shows the bookmarked stations held in propertiesMS.getBookmarks() as a list, loaded once by a
 * BookmarksLoader that reports back to this fragment. onCreateView does one of three things: it
 * reuses an existing adapter, builds one from bookmarks already held, or starts a loader (or
 * reattaches to one still running). startLoad and finishLoad then switch between the waiting view
 * and the list on the UI thread. A long press opens a popup menu that can set the station as the
 * alarm source, copy or share its name, or delete it. A delete starts a BookmarkHandler whose
 * callback, bookmarkIsChanged, redraws the list.
 */
package com.ixdalio.radiocent.view.fragment;

import android.content.ClipData;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdalio.radiocent.R;
import com.ixdalio.radiocent.domain.IPlayable;
import com.ixdalio.radiocent.domain.IRadioStation;
import com.ixdalio.radiocent.impl.service.BookmarkHandler;
import com.ixdalio.radiocent.impl.service.BookmarksLoader;
import com.ixdalio.radiocent.view.adapter.ModernFavoritesAdapter;

import java.util.List;

public class FavoriteFragment extends AbstractNetSourceFragment
		implements BookmarksLoader.LoadBookmarksListener, BookmarkHandler.BookmarkChangeListener {
	
	private ListView radioStationsList;
	private ModernFavoritesAdapter adapter;
	private BookmarksLoader bookmarksLoader;
	private View waitingView;
	private TextView emptyListMsg;
	
	
	/**
	 * Each case reads the station from the tag of the item's action view. stationLongClickListener
	 * gives every menu item the same tagged view, so all four cases act on the pressed row.
	 * Returning true marks any item id as handled.
	 */
	protected PopupMenu.OnMenuItemClickListener radioMenuClickListener = new PopupMenu.OnMenuItemClickListener() {

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			IPlayable source = (IPlayable)item.getActionView().getTag();
			switch (item.getItemId()) {
			case R.id.item_set_alarm:
				// Only radio stations can become the alarm source; any other playable is ignored
				// and no message is shown.
				if (source instanceof IRadioStation) {
					IRadioStation rs = (IRadioStation)source;
					propertiesMS.setAlarmSource(rs.getId());
					Toast.makeText(getActivity(), getString(R.string.alarm_set_source_success, rs.getName()), Toast.LENGTH_SHORT).show();
				}				
				break;
			case R.id.item_copy_name:
				ClipData clip = ClipData.newPlainText("simple text", source.getName());
				clipboardManager.setPrimaryClip(clip);
				Toast.makeText(getActivity(), getString(R.string.copy_to_clipboard_success, source.getName()), Toast.LENGTH_SHORT).show();
				break;
			case R.id.item_share:
				Intent socialIntent = new Intent(Intent.ACTION_SEND);
				socialIntent.setType("text/plain");
				socialIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_current_radio_text, source.getName()));
				startActivity(socialIntent);
				break;
			case R.id.item_delete:
				// The handler runs with this fragment as its listener. The station leaves the
				// shared list and the view right away rather than waiting for the handler.
				new BookmarkHandler((IRadioStation)source, propertiesMS, radioMS, getActivity(), FavoriteFragment.this).start();
				propertiesMS.getBookmarks().remove(source);
				adapter.notifyDataSetChanged();
				actualizeEmptyListMsg();
				break;
			}
			return true;
		}
		
	};
	
	/**
	 * A throwaway View is tagged with the pressed item and set as the action view of all four menu
	 * items, which is how radioMenuClickListener learns the station. A null item opens no menu,
	 * but the press is still consumed.
	 */
	protected AdapterView.OnItemLongClickListener stationLongClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			IPlayable source = (IPlayable)parent.getItemAtPosition(position);
			if (source != null) {
				View actionView = new View(getActivity());
				actionView.setTag(source);
				PopupMenu menu = new PopupMenu(getActivity(), view);
				menu.setOnMenuItemClickListener(radioMenuClickListener);
				menu.inflate(R.menu.favorite_menu);
				menu.getMenu().findItem(R.id.item_set_alarm).setActionView(actionView);
				menu.getMenu().findItem(R.id.item_copy_name).setActionView(actionView);
				menu.getMenu().findItem(R.id.item_share).setActionView(actionView);
				menu.getMenu().findItem(R.id.item_delete).setActionView(actionView);
				menu.show();
			}
			return true;
		}
		
	};
	
	/**
	 * The flag is stored in the arguments bundle, which the framework keeps when it recreates the
	 * fragment; onCreateView reads it back with true as the default.
	 */
	public static FavoriteFragment getInstance(boolean needOpenSourceFragment) {
		FavoriteFragment fragment = new FavoriteFragment();
		Bundle args = new Bundle();
		args.putBoolean(OPEN_SOURCE_FRAGMENT, needOpenSourceFragment);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * The redraw is posted to the UI thread because the adapter drives views. It is skipped when
	 * no activity is attached.
	 */
	@Override
	public void bookmarkIsChanged() {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					adapter.notifyDataSetChanged();
				}
			});
		}
	}

	/**
	 * A non-null result replaces the shared bookmark list in place, so other holders of that list
	 * see the new contents; the adapter is then rebuilt over the same list.
	 */
	@Override
	public void finishLoad(List<IRadioStation> result) {
		if (result != null) {
			propertiesMS.getBookmarks().clear();
			propertiesMS.getBookmarks().addAll(result);
		}
		// A failed load (null) ends the waiting too and shows the bookmarks already kept.
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					waitingView.setVisibility(View.INVISIBLE);
					radioStationsList.setVisibility(View.VISIBLE);
					adapter = new ModernFavoritesAdapter(getActivity(), propertiesMS, propertiesMS.getBookmarks());
					radioStationsList.setAdapter(adapter);
					actualizeEmptyListMsg();
				}
			});
		}
		// Clearing the loader lets the next onCreateView start a fresh load only if no adapter
		// exists yet; a finished loader is not kept, as reattaching it would only show the
		// waiting view again.
		bookmarksLoader = null;
		
	}

	/**
	 * For example, on first display with no adapter and no bookmarks held, a new loader starts and
	 * the waiting view stays up. If a loader is still running when the view is recreated, it only
	 * gets this fragment back as its listener.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		needOpenSourceFragment = getArguments().getBoolean(OPEN_SOURCE_FRAGMENT, true);
		View view = inflater.inflate(R.layout.modern_favorite_fragment, container, false);
		waitingView = view.findViewById(R.id.waiting);
		emptyListMsg = (TextView)view.findViewById(R.id.emptyListMsg);
		radioStationsList = (ListView)view.findViewById(R.id.radioList);
		radioStationsList.setOnItemClickListener(stationClickListener);
		radioStationsList.setOnItemLongClickListener(stationLongClickListener);
		if (adapter != null) {
			radioStationsList.setAdapter(adapter);
			actualizeEmptyListMsg();
		} else if (!propertiesMS.getBookmarks().isEmpty()) {
			adapter = new ModernFavoritesAdapter(getActivity(), propertiesMS, propertiesMS.getBookmarks());
			radioStationsList.setAdapter(adapter);
			waitingView.setVisibility(View.INVISIBLE);
			radioStationsList.setVisibility(View.VISIBLE);
		}
		if (bookmarksLoader != null) {
			bookmarksLoader.setListener(this);
		} else if (adapter == null) {
			bookmarksLoader = new BookmarksLoader(radioMS, this);
			bookmarksLoader.start();
		}
		return view;
	}

	/**
	 * Requires an adapter, which exists once onCreateView or finishLoad has built one.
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

	/**
	 * Hides both the list and the empty message, so only the waiting view is visible while the
	 * loader runs.
	 */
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
	 * Requires an adapter on radioStationsList; the message shows only when it has zero rows.
	 */
	private void actualizeEmptyListMsg() {
		if (radioStationsList.getAdapter().getCount() == 0) {
			emptyListMsg.setVisibility(View.VISIBLE);
		} else {
			emptyListMsg.setVisibility(View.GONE);
		}
	}

}

/*
 * Shows the bookmarked stations held in the list returned by propertiesMS.getBookmarks(), which
 * the adapter reads directly. DataLoader reloads that list from radioMS on a background thread and
 * replaces its contents in place on the UI thread. Tapping a row plays the station. A long press
 * opens a QuickAction menu whose actions copy, share, set the alarm source or remove the pressed
 * station. The first visible position is kept in propertiesMS rather than in the Bundle.
 */
package com.ixdalio.radiocent.view.fragment;

import android.app.Activity;
import android.content.Intent;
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
import com.ixdalio.radiocent.impl.player.PlayerUtils;
import com.ixdalio.radiocent.impl.service.FactoryService;
import com.ixdalio.radiocent.service.IRadioStationManagementService;
import com.ixdalio.radiocent.view.MainActivity;
import com.ixdalio.radiocent.view.adapter.BookmarkAdapter;

import java.util.List;

import ru.obnolio.utilcommons.DisplayUtils;
import ru.obnolio.viewcommons.views.popupmenu.twitter.ActionItem;
import ru.obnolio.viewcommons.views.popupmenu.twitter.QuickAction;

public class BookmarksFragment extends AbstractSourceFragment {

    /**
     * These ids are given to the ActionItems in onCreateView and switched on in the menu click
     * handler.
     */
    private static final int COPY_TO_CLIPBOARD = 1;

    private static final int SHARE = 2;

    private static final int ALARM = 3;

    private static final int DELETE = 4;

    private TextView emptyListMsg;

    private RelativeLayout waiting;

    private BookmarkAdapter adapter;

    private IRadioStationManagementService radioMS;

    /**
     * Set on every long press and read by the menu handler, so menu actions always apply to the
     * last row that was long-pressed.
     */
    private IRadioStation radioStationForContextMenu;

    public static BookmarksFragment getInstanse() {
        BookmarksFragment fragment = new BookmarksFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FactoryService factory = FactoryService.getInstance(getActivity());
        radioMS = factory.getRadioStationMS();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        menu = new QuickAction(getActivity(), 1);
        menu.addActionItem(new ActionItem(COPY_TO_CLIPBOARD, getString(R.string.copy_to_clipboard),
                getResources().getDrawable(R.drawable.copy_on)));
        menu.addActionItem(new ActionItem(SHARE, getString(R.string.share), getResources()
                .getDrawable(R.drawable.share_on)));
        menu.addActionItem(new ActionItem(ALARM, getString(R.string.alarm_set_source), getResources()
                .getDrawable(R.drawable.alarm)));
        menu.addActionItem(new ActionItem(DELETE, getString(R.string.delete), getResources()
                .getDrawable(R.drawable.delete_on)));
        menu.setOnActionItemClickListener(this);
        menu.setAnimStyle(4);

        View view = inflater.inflate(R.layout.bookmark_fragment_layout, null);
        waiting = (RelativeLayout) view.findViewById(R.id.waiting);
        // Passing null leaves the stored flag unchanged and applies it, so a load still running
        // keeps its indicator when the view is rebuilt.
        activeWaiting(null);
        emptyListMsg = (TextView) view.findViewById(R.id.emptyListMsg);
        listView = (ListView) view.findViewById(R.id.bookmarks_list);
        addBannerBlock();
        // The adapter gets the same list object that DataLoader clears and refills, so
        // notifyDataSetChanged is enough to show new data.
        adapter = new BookmarkAdapter((MainActivity) getActivity(), propertiesMS, propertiesMS
                .getBookmarks());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);

        // Only an empty bookmark list triggers a load, so an empty result reloads again each time
        // the view is created.
        if (propertiesMS.getBookmarks().isEmpty()) {
            reloadListData();
        }

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View row, int position, long id) {
        if (bannerBlock != null) {
            // With the banner header at position 0, a tap at position 3 is stored as 2. Position 0
            // is stored unchanged.
            propertiesMS.setBookmarkSelectedPosition(position > 0 ? position - 1 : position);
        } else {
            propertiesMS.setBookmarkSelectedPosition(position);
        }
        IRadioStation rs = (IRadioStation) adapter.getItemAtPosition(position);
        printDebug(rs);
        if (getActivity() != null) {
            PlayerUtils.playSource(rs, getActivity());
        }
    }

    @Override
    public void onItemClick(QuickAction source, int pos, int actionId) {
        switch (actionId) {
            case SHARE:
                Intent socialIntent = new Intent(Intent.ACTION_SEND);
                socialIntent.setType("text/plain");
                socialIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                        getString(R.string.share_current_radio_text, radioStationForContextMenu.getName()));
                startActivity(socialIntent);
                break;
            case COPY_TO_CLIPBOARD:
                clipboardManager.setText(radioStationForContextMenu.getName());
                break;
            case ALARM:
                // The station id is stored before the dialog is shown, so the alarm source is
                // already set when the dialog opens.
                propertiesMS.setAlarmSource(radioStationForContextMenu.getId());
                getActivity().showDialog(MainActivity.ALARM_DIALOG);
                break;
            case DELETE:
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).addRemoveBookmark(radioStationForContextMenu);
                }
                break;
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = parent.getItemAtPosition(position);
        radioStationForContextMenu = (IRadioStation) item;
        // A null item means no menu is shown. The return value still consumes the long press in
        // every case.
        if (radioStationForContextMenu != null) {
            menu.show(view);
        }
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (listView != null) {
            propertiesMS.setFirstVisiblePositionBookmarksList(listView.getFirstVisiblePosition());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        // The position comes from propertiesMS rather than the Bundle, and it is applied before
        // the superclass restores view state.
        final int position = propertiesMS.getFisrtVisiblePositionBookmarksList();
        listView.setSelection(position);
        super.onViewStateRestored(savedInstanceState);
    }

    public void refresh() {
        if (adapter != null && getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                    actualizeEmptyListMsg();
                }
            });
        }
    }

    public void reloadListData() {
        if (radioMS != null) {
            new DataLoader().start();
        }
    }

    /**
     * True or false updates the stored flag first. Null only reapplies the flag already stored.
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

    private void actualizeEmptyListMsg() {
        // The banner header is counted, so a count of 1 or less means no bookmarks are shown.
        if (listView.getAdapter().getCount() <= 1) {
            emptyListMsg.setVisibility(View.VISIBLE);
        } else {
            emptyListMsg.setVisibility(View.GONE);
        }
    }

    /**
     * Runs the whole load on its own thread. The steps named onPreExecute and onPostExecute run on
     * that same thread and post their view work to the UI thread.
     */
    private class DataLoader extends Thread {

        private Activity activity;

        @Override
        public void run() {
            if (radioMS != null) {
                onPreExecute();
                printDebug("Reload bookmarkList list");
                final List<IRadioStation> bookmarks = radioMS.getAllBookmarks();
                onPostExecute(bookmarks);
            }
        }

        protected void onPreExecute() {
            // The activity is captured once here. If it is null at this point, the loaded results
            // are dropped in onPostExecute.
            activity = getActivity();
            if (activity != null) {
                // Screen orientation stays locked from here until the results have been applied in
                // onPostExecute.
                DisplayUtils.lockOrientation(getActivity());
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activeWaiting(true);
                        emptyListMsg.setVisibility(View.GONE);
                    }
                });
            }
        }

        private void onPostExecute(final List<IRadioStation> result) {
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The shared list is refilled in place on the UI thread, so the adapter
                        // never sees a replaced list object.
                        propertiesMS.getBookmarks().clear();
                        propertiesMS.getBookmarks().addAll(result);
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        ((MainActivity) activity).refreshRadioList();
                        DisplayUtils.unlockOrientation(activity);
                        activeWaiting(false);
                        actualizeEmptyListMsg();
                    }
                });
            }
        }
    }

    private void printDebug(Object obj) {
    }
}

/*
 * Shows the radio station list, filtered by the current name, country and genre. The list's cursor
 * is kept in propertiesMS, so a recreated view reuses it instead of querying again. Tapping a row
 * stores the selected position and hands the station to MainActivity.playSource. A long press
 * opens a quick-action popup whose choices come back through the QuickAction overload of
 * onItemClick. reloadListData re-queries on a background DataLoader thread, which shows the
 * waiting overlay and locks orientation, then swaps the cursor on the UI thread.
 */
package com.ixdalio.radiocent.view.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixdalio.radiocent.R;
import com.ixdalio.radiocent.domain.IRadioStation;
import com.ixdalio.radiocent.impl.service.FactoryService;
import com.ixdalio.radiocent.service.IRadioStationManagementService;
import com.ixdalio.radiocent.view.MainActivity;
import com.ixdalio.radiocent.view.adapter.RadioStationCursorAdapter;

import ru.obnolio.utilcommons.DisplayUtils;
import ru.obnolio.viewcommons.views.draglistview.DragSortListView;
import ru.obnolio.viewcommons.views.popupmenu.twitter.ActionItem;
import ru.obnolio.viewcommons.views.popupmenu.twitter.QuickAction;

public class RadioFragment extends AbstractSourceFragment
{
    /**
     * Action ids given to each ActionItem in createMenu and matched again in the QuickAction
     * onItemClick.
     */
    private static final int COPY_TO_CLIPBOARD = 1;
    private static final int SHARE = 2;
    private static final int ALARM = 3;


    private RadioStationCursorAdapter adapter;
    private TextView emptyListMsg;
    private RelativeLayout waiting;
    private int firstVisiblePosition = -1;

    private IRadioStationManagementService radioMS;

    // context menu
    private IRadioStation radioStationForContextMenu;

    public static RadioFragment getInstanse()
    {
        RadioFragment f = new RadioFragment();
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // radioMS must be set here, before onCreateView and DataLoader query through it.
        FactoryService factory = FactoryService.getInstance(getActivity());
        radioMS = factory.getRadioStationMS();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        createMenu();

        View view = inflater.inflate(R.layout.radio_fragment_layout, null);
        waiting = (RelativeLayout) view.findViewById(R.id.waiting);
        // Passing null changes no stored flag and only reapplies it, so a reload still running
        // when the view is rebuilt keeps its overlay visible.
        activeWaiting(null);

        emptyListMsg = (TextView) view.findViewById(R.id.emptyListMsg);

        listView = (DragSortListView) view.findViewById(R.id.radio_list);
        addBannerBlock();
        ((DragSortListView)listView).setDragScrollProfile(ssProfile);

        // The query runs only when no cursor is stored yet; later filter changes take effect only
        // through reloadListData.
        if(propertiesMS.getRadioCursor() == null)
            propertiesMS.setRadioCursor(radioMS.getFilteredStationsCursor(propertiesMS.getCurrentNameFilter()
                , propertiesMS.getCurrentCountry(), propertiesMS.getCurrentGenre()));
        adapter = new RadioStationCursorAdapter((MainActivity)getActivity(), propertiesMS.getRadioCursor());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);

        return view;
    }

    /***
     * Click on list item
     */
    @Override
    public void onItemClick(AdapterView<?> adapter, View row, int position, long id)
    {
        // With a banner row, list positions are one ahead of cursor rows, so position 3 is stored
        // as 2; position 0 is stored as 0.
        if (bannerBlock != null)
            propertiesMS.setRadioSelectedPosition(position > 0 ? position - 1 : position);
        else
            propertiesMS.setRadioSelectedPosition(position);
        // The selected position is stored even when the row yields no station; only playback is
        // skipped.
        IRadioStation rs = (IRadioStation)adapter.getItemAtPosition(position);
        if (rs == null)
            return;
        printDebug(rs);
        if(getActivity() != null)
            ((MainActivity)getActivity()).playSource(rs);
    }

    /**
     * Depends on onItemLongClick having set radioStationForContextMenu before the popup was shown.
     */
    @Override
    public void onItemClick(QuickAction source, int pos, int actionId)
    {
        switch(actionId)
        {
        case COPY_TO_CLIPBOARD:
            clipboardManager.setText(radioStationForContextMenu.getName());
            break;
        case SHARE:
            Intent socialIntent = new Intent(android.content.Intent.ACTION_SEND);
            socialIntent.setType("text/plain");

            socialIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.share_current_radio_text,
                                                                               radioStationForContextMenu.getName()));
            startActivity(socialIntent);
            break;
        case ALARM:
            // The alarm source id is stored before the dialog opens.
            propertiesMS.setAlarmSource(radioStationForContextMenu.getId());
            getActivity().showDialog(MainActivity.ALARM_DIALOG);
            break;
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapter, View row, int position, long id)
    {
        // Returning true consumes the long press, so onItemClick does not also fire for the row.
        Object item = adapter.getItemAtPosition(position);
        radioStationForContextMenu = (IRadioStation)item;

        if (radioStationForContextMenu != null)
            menu.show(row);

        return true;
    }

	public void onSaveInstanceState(Bundle outState)
	{
		// The scroll position goes into propertiesMS rather than the Bundle; onViewStateRestored
		// reads it back from there.
		if (listView != null)
			propertiesMS.setFirstVisiblePositionRadioList(listView.getFirstVisiblePosition());
		super.onSaveInstanceState(outState);
	}

	public void onViewStateRestored(Bundle savedInstanceState)
	{
		listView.setSelection(propertiesMS.getFisrtVisiblePositionRadioList());
        super.onViewStateRestored(savedInstanceState);
	}

	public void refresh()
    {
        // Safe to call from any thread; the work is posted to the UI thread, and skipped if there
        // is no adapter or no activity.
        if (adapter != null && getActivity() != null)
        {
            getActivity().runOnUiThread(new Runnable(){
            	public void run(){
            		adapter.notifyDataSetChanged();
                    actualizeEmptyListMsg();
            	}
            });
        }
    }

    public void reloadListData(){
        new DataLoader().start();
    }
    
    /**
     * Centres the given row: with rows 10 to 20 visible, countVisible is 10, so position 30
     * selects 25 and position 4 selects 0.
     */
    public void setRadioListVisiblePosition(int position)
    {
		int countVisible = listView.getLastVisiblePosition() - listView.getFirstVisiblePosition();
        int selectedPosition = 0;
		if(position > countVisible / 2)
			selectedPosition = position - countVisible / 2;
		listView.setTag(selectedPosition);
		// The position travels in the view tag, and post delays setSelection until after pending
		// layout.
		listView.post(new Runnable() {
			public void run() {
				listView.setSelection((Integer)listView.getTag());
			}
		});
    }

    private class DataLoader extends Thread {
        /**
         * Captured once in onPreExecute, so the UI-thread steps use the same activity even if the
         * fragment detaches mid-load.
         */
        private Activity activity;
        @Override
        public void run() {
            onPreExecute();
            printDebug("Reload radio list");
            // The query runs on this background thread; the old selected position is cleared to -1
            // because it no longer matches the new rows.
            propertiesMS.setRadioCursor(radioMS.getFilteredStationsCursor(propertiesMS.getCurrentNameFilter()
                , propertiesMS.getCurrentCountry(), propertiesMS.getCurrentGenre()));
            propertiesMS.setRadioSelectedPosition(-1);

            onPostExecute();
        }

        private void onPostExecute()
        {
            // If no activity was captured, the new cursor stays only in propertiesMS and the
            // adapter keeps its old one.
            if (adapter != null && activity != null)
            {
                activity.runOnUiThread(new Runnable() {
                    public void run()
                    {
                        adapter.setCursor(propertiesMS.getRadioCursor());
                        // Releases the lock taken in onPreExecute.
                        DisplayUtils.unlockOrientation(activity);
                        activeWaiting(false);
                        actualizeEmptyListMsg();
                    }
                });

            }
        }

        private void onPreExecute()
        {
            activity = getActivity();
            if(activity != null)
            {
                // Orientation stays locked until onPostExecute unlocks it, so the screen cannot
                // rotate while the query runs.
                DisplayUtils.lockOrientation(activity);
                activity.runOnUiThread(new Runnable() {
                    public void run()
                    {
                        activeWaiting(true);
                        emptyListMsg.setVisibility(View.GONE);
                    }
                });
            }
            // propertiesMS is filled in here if missing, before run reads the filters from it.
            if(propertiesMS == null)
                propertiesMS = FactoryService.getInstance(activity).getPropertiesMS();
        }
    }

    /**
     * null only reapplies the stored flag, while true or false stores it first; nothing happens
     * without propertiesMS. INVISIBLE keeps the overlay's layout space.
     */
    private void activeWaiting(Boolean show){
    	if(propertiesMS != null){
	        if(show != null)
	            propertiesMS.setWaitingForRadio(show);
	        if(propertiesMS.waitingForRadioIsShow())
	            waiting.setVisibility(View.VISIBLE);
	        else
	            waiting.setVisibility(View.INVISIBLE);
    	}
    }

    private void actualizeEmptyListMsg() {
        // The message shows when the adapter reports 2 rows or fewer, and hides at 3 or more.
        if (listView.getAdapter().getCount() <= 2)
            emptyListMsg.setVisibility(View.VISIBLE);
        else
            emptyListMsg.setVisibility(View.GONE);
    }

    private void createMenu()
    {
        // The popup is rebuilt on each onCreateView, with this fragment as its listener.
        menu = new QuickAction(getActivity(), 1);

        //create action items
        ActionItem item = new ActionItem(COPY_TO_CLIPBOARD
                , getString(R.string.copy_to_clipboard),
                getResources().getDrawable(R.drawable.copy_on));
        menu.addActionItem(item);

        item = new ActionItem(SHARE
                , getString(R.string.share),
                getResources().getDrawable(R.drawable.share_on));
        menu.addActionItem(item);

        item = new ActionItem(ALARM
                , getString(R.string.alarm_set_source),
                getResources().getDrawable(R.drawable.alarm));
        menu.addActionItem(item);

        //add action item click listener
        menu.setOnActionItemClickListener(this);
        menu.setAnimStyle(4);
    }

    private void printDebug(Object obj){
    }

    private DragSortListView.DragScrollProfile ssProfile = new DragSortListView.DragScrollProfile() {
        @Override
        public float getSpeed(float w, long t) {
            // Above 0.8 the speed is the row count times 1000, for example 50 rows give 50000;
            // otherwise it is 10 times w, so 0.5 gives 5.
            if (w > 0.8f) {
                // Traverse all views in a millisecond
                return ((float) adapter.getCount()) / 0.001f;
            } else {
                return 10.0f * w;
            }
        }
    };

}

/*
 * Shows the stored songs in a list and lets the user play, share, copy, delete or send each one.
 * The adapter is built on the list returned by propertiesMS.getSongs(), and DataLoader refills
 * that same list in place, so notifying the adapter is enough to redraw. A tap stores the selected
 * index and asks MainActivity to play the song. A long press attaches the song to a popup menu as
 * its tag, and onItemClick(QuickAction, ...) reads it back when an action is chosen. The waiting
 * overlay and the scroll position are kept in propertiesMS, so they outlive a recreated view.
 */
package com.ixdalio.radiocent.view.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ixdalio.radiocent.R;
import com.ixdalio.radiocent.domain.ISong;
import com.ixdalio.radiocent.impl.service.FactoryService;
import com.ixdalio.radiocent.impl.utils.ConnectionParamsHolder;
import com.ixdalio.radiocent.service.ISongManagementService;
import com.ixdalio.radiocent.view.MainActivity;
import com.ixdalio.radiocent.view.adapter.SongsAdapter;

import java.util.List;

import ru.obnolio.utilcommons.DisplayUtils;
import ru.obnolio.viewcommons.views.popupmenu.twitter.ActionItem;
import ru.obnolio.viewcommons.views.popupmenu.twitter.QuickAction;

public class SongsFragment extends AbstractSourceFragment {

    /**
     * Action ids given to each ActionItem and matched in the QuickAction switch. The menu lists
     * its items in a different order, so each action is found by its id and not by its position in
     * the menu.
     */
    private static final int COPY_TO_CLIPBOARD = 0;
    private static final int SHARE = 1;
    private static final int RENAME_SONG = 2;
    private static final int DELETE = 3;
    private static final int DELETE_ALL = 4;
    private static final int SEND_TO_LOVIVK = 5;
    private static final int SEND_TO_FILETONET = 6;

    private RelativeLayout waiting;
    private SongsAdapter adapter;
    private QuickAction menu;
    private ISongManagementService songMS;

    /*
    Static methods
     */

    public static SongsFragment getInstanse() {
        SongsFragment fragment = new SongsFragment();
        return fragment;
    }

    /*
    Default fragment lifeCycle
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The song service is fetched once per fragment instance; the delete actions below depend
        // on it.
        FactoryService factory = FactoryService.getInstance(getActivity());
        this.songMS = factory.getSongMS();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The menu is rebuilt with each view and registers this fragment as its click listener,
        // which sends every choice to onItemClick(QuickAction, int, int).
        menu = new QuickAction(getActivity(), 1);
        menu.addActionItem(new ActionItem(SEND_TO_FILETONET, getString(R.string.send_filetonet_title), getResources().getDrawable(R.drawable.filetonet_icon)));
        menu.addActionItem(new ActionItem(SEND_TO_LOVIVK, getString(R.string.send_lovivk_title), getResources().getDrawable(R.drawable.lovivk_icon)));
        menu.addActionItem(new ActionItem(COPY_TO_CLIPBOARD, getString(R.string.copy_to_clipboard), getResources().getDrawable(R.drawable.copy_on)));
        menu.addActionItem(new ActionItem(SHARE, getString(R.string.share), getResources().getDrawable(R.drawable.share_on)));
        menu.addActionItem(new ActionItem(RENAME_SONG, getString(R.string.rename_song), getResources().getDrawable(R.drawable.rename_on)));
        menu.addActionItem(new ActionItem(DELETE, getString(R.string.delete), getResources().getDrawable(R.drawable.delete_on)));
        menu.addActionItem(new ActionItem(DELETE_ALL, getString(R.string.delete_all), getResources().getDrawable(R.drawable.delete_all_on)));
        menu.setOnActionItemClickListener(this);
        menu.setAnimStyle(4);

        View view = inflater.inflate(R.layout.song_fragment_layout, null);
        waiting = (RelativeLayout) view.findViewById(R.id.waiting);

        // A null argument leaves the stored flag unchanged and only reapplies it, so a load still
        // running when the view is recreated keeps its overlay visible.
        activeWaiting(null);

        listView = (ListView) view.findViewById(R.id.songs_list);

        addBannerBlock();

        // The adapter holds the shared list itself rather than a copy of its contents, which is
        // why DataLoader clears and refills that list instead of building a new adapter.
        adapter = new SongsAdapter(getActivity(), propertiesMS, propertiesMS.getSongs());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        // The list is loaded only when nothing is stored yet; a recreated view with songs already
        // loaded reuses them without another query.
        if (propertiesMS.getSongs().isEmpty()) {
            reloadListData();
        }
        return view;
    }

    /*
    ListView listeners
     */

    @Override
    public void onItemClick(AdapterView<?> adapter, View row, int position, long id) {

        // With a banner block the rows start one later, so the stored index drops by one, for
        // example from position 3 to 2; position 0 stays 0 rather than becoming -1.
        if (bannerBlock != null) {
            propertiesMS.setSongsSelectedPosition(position > 0 ? position - 1 : position);
        } else {
            propertiesMS.setSongsSelectedPosition(position);
        }
        // The raw position is used here because the AdapterView parameter, which hides the adapter
        // field, already accounts for the banner row.
        ISong rs = (ISong) adapter.getItemAtPosition(position);
        printDebug(rs);
        // Playback is only requested while the fragment is attached; once detached, getActivity()
        // returns null.
        if (this.getActivity() != null) {
            ((MainActivity) getActivity()).playSource(rs);
        }
    }

    @Override
    public void onItemClick(QuickAction source, int pos, int actionId) {
        // For each action except DELETE_ALL the song comes from the menu tag that onItemLongClick
        // set just before the menu was shown.
        switch (actionId) {
            case COPY_TO_CLIPBOARD: {
                ISong songForClipboard = (ISong) source.getTag();
                clipboardManager.setText(songForClipboard.getName());
            }
            break;
            case SHARE: {
                ISong songForShare = (ISong) source.getTag();

                Intent socialIntent = new Intent(android.content.Intent.ACTION_SEND);
                socialIntent.setType("audio/mp3");

                // The song's file is shared as a file URI stream under the audio/mp3 type, and the
                // system chooses which app receives it.
                socialIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(songForShare.getFile()));
                socialIntent.putExtra(Intent.EXTRA_SUBJECT, "Song");
                startActivity(socialIntent);
            }
            break;
            case RENAME_SONG: {
                ISong tag = (ISong) source.getTag();
            }
            break;
            case DELETE: {
                ISong songForDelete = (ISong) source.getTag();
                // notifyDataSetChanged only redraws the adapter from the list it already holds.
                songMS.delete(songForDelete);
                adapter.notifyDataSetChanged();
                Toast toast = Toast.makeText(getActivity(), R.string.file_deleted, Toast.LENGTH_SHORT);
                toast.show();
            }
            break;
            case DELETE_ALL: {
                // Deletes every song through the service in one call, then redraws the list.
                songMS.deleteAll();
                adapter.notifyDataSetChanged();
            }
            break;
            case SEND_TO_LOVIVK: {
                ISong songForSendLoviLK = (ISong) source.getTag();
                Intent loviVKIntent = new Intent(ConnectionParamsHolder.LOVIVK_SEND_CONTENT_ACTION);
                loviVKIntent.setType("audio/mp3");
                loviVKIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(songForSendLoviLK.getFile()));
                // The send action is started only when some activity resolves it; otherwise the
                // fallback URL is opened instead.
                if (loviVKIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivity(loviVKIntent);
                } else {
                    Intent marketLoviVK = new Intent(Intent.ACTION_VIEW, Uri.parse(ConnectionParamsHolder.LOVIVK_PLAY_URL));
                    // When nothing can open the fallback URL either, the exception is swallowed,
                    // so the action ends with no feedback.
                    try {
                        startActivity(marketLoviVK);
                    } catch (ActivityNotFoundException ignored) {
                    }
                }
            }
            break;
            case SEND_TO_FILETONET: {
                ISong songForSendFileToNet = (ISong) source.getTag();
                Intent fileToNetIntent = new Intent(ConnectionParamsHolder.FILETONET_SEND_CONTENT_ACTION);
                fileToNetIntent.setType("audio/*");
                fileToNetIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(songForSendFileToNet.getFile()));
                if (fileToNetIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivity(fileToNetIntent);
                } else {
                    Intent marketFileToNet = new Intent(Intent.ACTION_VIEW, Uri.parse(ConnectionParamsHolder.FILE_TO_NET_PLAY_URL));
                    try {
                        startActivity(marketFileToNet);
                    } catch (ActivityNotFoundException ignored) {
                    }
                }
            }
            break;
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows that return no song, such as a null item, show no menu.
        ISong item = (ISong) parent.getItemAtPosition(position);
        if (item != null) {
            menu.setTag(item);
            menu.show(view);
        }
        // Returning true consumes the long press in every case, so the same touch does not also
        // fire onItemClick and start playback.
        return true;
    }

    /*
    Save state on rotate view
     */

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The scroll position goes to propertiesMS and not to outState, so it survives for as long
        // as that service object does.
        if (listView != null) {
            propertiesMS.setFirstVisiblePositionSongsList(listView.getFirstVisiblePosition());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        // This depends on onCreateView having set listView first; setSelection scrolls the list so
        // that the saved row is the first visible one.
        listView.setSelection(propertiesMS.getFisrtVisiblePositionSongsList());
        super.onViewStateRestored(savedInstanceState);
    }

    /*
    Support methods
     */

    public void refresh() {
        // Can be called from outside before the view exists, in which case the adapter is still
        // null and nothing happens.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void reloadListData() {
        // Each call starts a separate background thread that runs the DataLoader steps in order.
        new DataLoader().start();
    }

    /**
     * true or false is first stored in propertiesMS and then applied; INVISIBLE hides the overlay
     * but keeps the space it takes in the layout.
     */
    private void activeWaiting(Boolean show) {
        if (show != null) {
            propertiesMS.setWaitingForSongs(show);
        }
        if (propertiesMS.waitingForSongsIsShow()) {
          waiting.setVisibility(View.VISIBLE);
        } else {
          waiting.setVisibility(View.INVISIBLE);
        }
    }

    private void printDebug(Object obj) {
    }

    /**
     * A plain Thread that follows the AsyncTask pattern: preparation runs on the worker and posts
     * UI work to the main thread, the query runs on the worker, and the result is applied back on
     * the main thread.
     */
    private class DataLoader extends Thread {
        /**
         * Captured once in onPreExecute, so the later steps use that same activity even if
         * getActivity() returns null afterwards.
         */
        private Activity activity;

        @Override
        public void run() {
            onPreExecute();
            printDebug("Reload songList list");
            // The song query runs on the background thread, so it does not block the UI.
            List<ISong> songs = songMS.getAllSongs();
            onPostExecute(songs);
        }

        protected void onPostExecute(final List<ISong> result) {
            // If the fragment was detached at start, nothing is stored or updated; the next view
            // finds the list empty and reloads it.
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The shared list is replaced on the UI thread, so the adapter never sees
                        // it half cleared while drawing.
                        propertiesMS.getSongs().clear();
                        propertiesMS.getSongs().addAll(result);
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            activeWaiting(false);
                            DisplayUtils.unlockOrientation(activity);
                        }
                    }
                });
            }
        }

        protected void onPreExecute() {
            activity = getActivity();
            if (activity != null) {
                // Orientation is locked for the length of the load, so the activity is not
                // recreated while the result is pending; onPostExecute unlocks it after updating
                // the adapter.
                DisplayUtils.lockOrientation(getActivity());
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activeWaiting(true);
                    }
                });
            }
        }
    }
}

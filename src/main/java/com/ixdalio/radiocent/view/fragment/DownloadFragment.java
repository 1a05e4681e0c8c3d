/*
 * Shows recorded songs in a ListView built in code, over the song list that propertiesMS holds.
 * onCreate gets the services. onCreateView attaches the adapter and fills the list from the song
 * service only when it is empty. reloadData refreshes the list in place and tells the adapter,
 * when one exists.
 */
package com.ixdalio.radiocent.view.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ixdalio.radiocent.domain.ISong;
import com.ixdalio.radiocent.impl.player.PlayerUtils;
import com.ixdalio.radiocent.impl.service.FactoryService;
import com.ixdalio.radiocent.service.IPropertiesManagementService;
import com.ixdalio.radiocent.service.ISongManagementService;
import com.ixdalio.radiocent.view.adapter.ModernSongsAdapter;

/**
 * Recorded songs in the modern UI; a tap plays the song. The list is the one kept in propertiesMS,
 * shared with the old UI's SongsFragment.
 */
public class DownloadFragment extends Fragment implements AdapterView.OnItemClickListener {

    private IPropertiesManagementService propertiesMS;
    private ISongManagementService songMS;
    private ModernSongsAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FactoryService factory = FactoryService.getInstance(getActivity());
        propertiesMS = factory.getPropertiesMS();
        songMS = factory.getSongMS();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = new ListView(getActivity());
        // The adapter is created before the possible reloadData call below, so that call finds it
        // and can notify it.
        adapter = new ModernSongsAdapter(getActivity(), propertiesMS, propertiesMS.getSongs());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // Loads only when the list is empty. Songs kept from an earlier show are reused, and new
        // recordings appear only after reloadData is called.
        if (propertiesMS.getSongs().isEmpty()) {
            reloadData();
        }
        return listView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        PlayerUtils.playSource((ISong) parent.getItemAtPosition(position), getActivity());
    }

    public void reloadData() {
        // The list is cleared and refilled in place, not replaced, so the adapter that was handed
        // this list sees the new contents.
        propertiesMS.getSongs().clear();
        propertiesMS.getSongs().addAll(songMS.getAllSongs());
        // reloadData may be called before onCreateView, when there is no adapter yet. The list is
        // still refilled, and the adapter created later reads it.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}

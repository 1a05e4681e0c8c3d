/*
 * Reuses the radio station list as a picker: tapping a station hands it back to the calling
 * activity and closes that activity.
 */
package com.ixdalio.radiocent.view.fragment.alarm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.ixdalio.radiocent.domain.IRadioStation;
import com.ixdalio.radiocent.view.fragment.AbstractRadioListFragment;

import java.io.Serializable;

public class ChoiseRadioStationFragment extends AbstractRadioListFragment {
    
    public static ChoiseRadioStationFragment getInstance() {
        ChoiseRadioStationFragment fragment = new ChoiseRadioStationFragment();
        
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Clears an inherited flag and keeps this fragment instance across configuration changes
        // such as rotation.
        needViewFavoritesHolder = false;
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The clicked item is cast to Serializable so it can travel in the result Intent under
        // EXTRA_SUBJECT with RESULT_OK, so the station must implement Serializable. The host
        // activity is then finished.
        stationClickListener = new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                IRadioStation rs = (IRadioStation) parent.getItemAtPosition(position);
                Intent resultIntent = new Intent();
                resultIntent.putExtra(Intent.EXTRA_SUBJECT, (Serializable) rs);
                getActivity().setResult(Activity.RESULT_OK, resultIntent);
                getActivity().finish();
            }
        };
        
        // Long clicks get no handler here, and both listener fields are set before the
        // superclass's onCreateView runs.
        stationLongClickListener = null;

        return super.onCreateView(inflater, container, savedInstanceState);
    }
}

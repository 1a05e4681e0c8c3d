/*
 * Builds the equalizer dialog in code, with a label and a seek bar for each band and one more for
 * reverb. Each bar starts at the value stored in the properties service. Every progress change
 * writes the new value back and then broadcasts a refresh request so the player picks it up. Band
 * bars carry their frequency as the view tag and the reverb bar carries null, which is how the
 * single listener tells them apart.
 */
package com.ixdalio.radiocent.view.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixdalio.radiocent.R;
import com.ixdalio.radiocent.impl.service.FactoryService;
import com.ixdalio.radiocent.impl.utils.ConnectionParamsHolder;
import com.ixdalio.radiocent.service.IPropertiesManagementService;

/**
 * Six-band equalizer and reverb. Each change is stored at once and the player service is told to
 * apply it.
 */
public class EqualizerDialogFragment extends DialogFragment implements SeekBar.OnSeekBarChangeListener {

    // The bands PlayerService reads back and Player sets on its DX8 parametric EQ.
    private static final int[] BANDS = {100, 310, 600, 1000, 5000, 13000};
    // DX8 parametric EQ gain range, -15..15 dB.
    private static final int MAX_GAIN = 15;
    // PlayerService maps reverb r to 20*ln(r/20) dB, so 20 is the full mix and 0 is off.
    private static final int MAX_REVERB = 20;

    private IPropertiesManagementService propertiesMS;

    public static EqualizerDialogFragment getInstance() {
        return new EqualizerDialogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched in onCreate because onCreateView reads the stored values through it, and
        // onCreate always runs first.
        propertiesMS = FactoryService.getInstance(getActivity()).getPropertiesMS();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(R.string.equalizer_activity_title);
        LinearLayout view = new LinearLayout(getActivity());
        view.setOrientation(LinearLayout.VERTICAL);
        // Converts 16 dp to pixels. For example, at density 2 the padding is 32 px on every side.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        for (int freq : BANDS) {
            // A seek bar cannot go below 0, so a stored gain g is shown at g + 15 on a 0..30 bar.
            // For example, -6 dB appears as progress 9.
            addRow(view, getString(R.string.eq_band_label, freq), 2 * MAX_GAIN, propertiesMS.getEQParam(freq) + MAX_GAIN, freq);
        }
        addRow(view, getString(R.string.eq_reverb_label), MAX_REVERB, propertiesMS.getEQReverb(), null);
        return view;
    }

    private void addRow(LinearLayout view, String label, int max, int progress, Integer freq) {
        TextView labelTV = new TextView(getActivity());
        labelTV.setText(label);
        view.addView(labelTV);
        SeekBar seekBar = new SeekBar(getActivity());
        seekBar.setMax(max);
        // The progress is set before the listener is attached, so restoring the stored value
        // reaches no listener and neither stores nor broadcasts anything.
        seekBar.setProgress(progress);
        // The tag is a frequency for a band row and null for the reverb row.
        seekBar.setTag(freq);
        seekBar.setOnSeekBarChangeListener(this);
        view.addView(seekBar);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // This runs for every progress change, not only changes made by the user, since fromUser
        // is not checked.
        Integer freq = (Integer) seekBar.getTag();
        if (freq == null) {
            propertiesMS.setEQReverb(progress);
        } else {
            // Undoes the display shift. For example, progress 9 is stored as 9 - 15 = -6 dB.
            propertiesMS.setEQ(freq, progress - MAX_GAIN);
        }
        // Sent on every step of a drag, so the service re-applies the equalizer many times during
        // one gesture.
        Intent intent = new Intent(ConnectionParamsHolder.SERVICE_BROADCAST_ACTION);
        intent.putExtra("action", ConnectionParamsHolder.REFRESH_EQ_ACTION);
        getActivity().sendBroadcast(intent);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}

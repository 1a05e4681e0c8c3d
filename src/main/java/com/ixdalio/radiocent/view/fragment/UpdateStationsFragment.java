/*
 * Non-cancelable, retained dialog that asks whether to refresh the radio station list and then
 * shows its progress. Confirming passes networkMSHandler to networkMS.updateRadioList and switches
 * from the question block to the progress block. Status messages then either update the bar or
 * close the dialog, calling the listener on success. processUpdating remembers that an update was
 * started, so a view rebuilt after rotation shows progress again instead of the question.
 */
package com.ixdalio.radiocent.view.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdalio.radiocent.R;
import com.ixdalio.radiocent.impl.service.FactoryService;
import com.ixdalio.radiocent.impl.service.NetworkManagementService;
import com.ixdalio.radiocent.impl.service.PropertiesManagementService;
import com.ixdalio.radiocent.service.INetworkManagementService;

import java.util.Date;

public class UpdateStationsFragment extends DialogFragment {

    private PropertiesManagementService propertiesMS;
    private INetworkManagementService networkMS;
    private UpdateStationsListener listener;

    private View questionBlock;
    private View progressBlock;
    private ProgressBar progressBar;
    private TextView progressLabel;

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the fragment, and
     * handleMessage runs on that thread, where it touches the views.
     */
    private final Handler networkMSHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            int status = data.getInt(NetworkManagementService.STATUS_NM);

            // 0 - network error, 2 - success, 3 - progress update
            switch (status) {
                case NetworkManagementService.UPDATE_RADIO_STATIONS: {
                    Toast.makeText(getActivity(), R.string.success_refresh_stations, Toast.LENGTH_SHORT).show();
                    if (listener != null) {
                        listener.updateStationsSuccess();
                    }
                    // dismissAllowingStateLoss is used because a message can arrive after the
                    // state has been saved, and a plain dismiss() would then throw.
                    dismissAllowingStateLoss();
                    break;
                }
                case NetworkManagementService.NOT_AVAILABLE: {
                    Toast.makeText(getActivity(), R.string.network_error, Toast.LENGTH_SHORT).show();
                    dismissAllowingStateLoss();
                    break;
                }
                case NetworkManagementService.PROGRESS_UPDATE: {
                    // The count sets the bar and the label alike, so a value of 40 gives progress
                    // 40 and the text "40%".
                    int count = data.getInt(NetworkManagementService.PROGRESS_COUNT);
                    progressBar.setProgress(count);
                    progressLabel.setText(count + "%");
                    break;
                }
                default: {
                    // Any unrecognized status closes the dialog without a message.
                    dismissAllowingStateLoss();
                }
            }
        }
    };
    private boolean processUpdating = false;

    public static UpdateStationsFragment getInstance() {
        UpdateStationsFragment f = new UpdateStationsFragment();
        // Back presses and outside taps cannot close it; only the buttons or a status message end
        // the dialog.
        f.setCancelable(false);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FactoryService fs = FactoryService.getInstance(getActivity());
        propertiesMS = fs.getPropertiesMS();
        networkMS = fs.getNetworkMS();

        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(R.string.refresh_stations);

        View view = inflater.inflate(R.layout.update_stations_dialog_layout, container, false);

        questionBlock = view.findViewById(R.id.questionBlock);

        view.findViewById(R.id.cancelBtn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Declining still records the current date as the stations update date before the
                // dialog closes.
                propertiesMS.setUpdateStationsDate(new Date());
                dismiss();
            }
        });

        view.findViewById(R.id.okBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // progressBlock is assigned further down, but this listener only runs on a click
                // after onCreateView has finished, so it is set by then.
                networkMS.updateRadioList(networkMSHandler);
                processUpdating = true;
                questionBlock.setVisibility(View.GONE);
                progressBlock.setVisibility(View.VISIBLE);
            }
        });

        progressBlock = view.findViewById(R.id.progressBlock);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        progressLabel = (TextView) view.findViewById(R.id.progressLabel);

        // The flag survives rotation with the retained instance, so the block matching the current
        // phase is chosen here.
        if (processUpdating) {
            questionBlock.setVisibility(View.GONE);
            progressBlock.setVisibility(View.VISIBLE);
        } else {
            progressBlock.setVisibility(View.GONE);
            questionBlock.setVisibility(View.VISIBLE);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        // Clearing the dismiss listener keeps the retained dialog from being dismissed when its
        // view is destroyed during a rotation.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setOnDismissListener(null);
        }
        super.onDestroyView();
    }

    public void setListener(UpdateStationsListener listener) {
        this.listener = listener;
    }

    /**
     * Called only after a successful update; failures close the dialog without a callback.
     */
    public interface UpdateStationsListener {

        void updateStationsSuccess();
    }
}

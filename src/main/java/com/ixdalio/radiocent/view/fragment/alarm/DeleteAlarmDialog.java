/*
 * Asks the user to confirm deleting one alarm and reports the confirmation to a listener. The
 * alarm travels in the fragment arguments, while the listener is a plain field set through
 * setListener.
 */
package com.ixdalio.radiocent.view.fragment.alarm;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.ixdalio.radiocent.R;
import com.ixdalio.radiocent.impl.domain.Alarm;
import com.ixdalio.radiocent.impl.utils.StringUtils;

public class DeleteAlarmDialog extends DialogFragment {

    private static final String ALARM = "alarm";
    
    private DeleteAlarmListener listener;
    private Alarm alarm;

    public static DeleteAlarmDialog getInstance(Alarm alarm) {
        DeleteAlarmDialog dialog = new DeleteAlarmDialog();
        
        Bundle args = new Bundle();
        args.putSerializable(ALARM, alarm);
        dialog.setArguments(args);
        
        dialog.setStyle(DialogFragment.STYLE_NO_TITLE, DialogFragment.STYLE_NORMAL);
        
        return dialog;
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The alarm is read back from the arguments, so the dialog can be rebuilt after
        // recreation; the listener is not stored there and stays null until it is set again.
        alarm = (Alarm) getArguments().getSerializable(ALARM);
        
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        
        // Message text is the optional name plus the zero-padded time, e.g. name "Work", hour 7,
        // minute 5 gives "Work 07:05".
        StringBuilder text = new StringBuilder();
        if (!StringUtils.isEmpty(alarm.getName())) {
            text.append(alarm.getName()).append(" ");
        }
        
        text.append(alarm.getHour() < 10 ? "0" : "").append(alarm.getHour());
        text.append(alarm.getMinute() < 10 ? ":0" : ":" ).append(alarm.getMinute());
        
        dialog.setMessage(getString(R.string.delete_alarm_template, text.toString()));
        
        dialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DeleteAlarmDialog.this.dismiss();
            }
        });
        
        // AlertDialog buttons close the dialog themselves; OK only forwards the alarm and does
        // nothing more when no listener is set.
        dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.deleteAlarm(alarm);
                }
            }
        });

        return dialog.create();
    }


    public void setListener(DeleteAlarmListener listener) {
        this.listener = listener;
    }

    public interface DeleteAlarmListener {
        public void deleteAlarm(Alarm alarm);
    }
}

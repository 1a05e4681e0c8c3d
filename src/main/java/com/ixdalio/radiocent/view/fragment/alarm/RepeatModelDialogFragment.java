/*
 * Dialog for choosing the weekdays an alarm repeats on, with one checkbox per day and an all-days
 * box. It reads an initial repeat model string from its arguments and sets the boxes from its
 * flags. On save it writes the boxes back to a listener in the same semicolon-separated,
 * Sunday-first form. The all-days box checks or clears every day box at once.
 */
package com.ixdalio.radiocent.view.fragment.alarm;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.ixdalio.radiocent.R;
import com.ixdalio.radiocent.impl.utils.StringUtils;

public class RepeatModelDialogFragment extends DialogFragment {

    private static final String MODEL = "model";
    /**
     * Holds the argument model once it has been read; a non-null value also marks that the boxes
     * were already initialised.
     */
    private String repeatModel;
    
    private CheckBox mondayCB;
    private CheckBox tuesdayCB;
    private CheckBox wednesdayCB;
    private CheckBox thursdayCB;
    private CheckBox fridayCB;
    private CheckBox sundayCB;
    private CheckBox saturdayCB;

    private ChangeRepeatModelListener listener;
    
    public static RepeatModelDialogFragment getInstance(String model) {
        RepeatModelDialogFragment fragment = new RepeatModelDialogFragment();
        
        Bundle args = new Bundle();
        args.putString(MODEL, model);
        fragment.setArguments(args);

        fragment.setStyle(DialogFragment.STYLE_NO_TITLE, DialogFragment.STYLE_NORMAL);
        return fragment;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.repeat_alarm_fragment_layout, container, false);
        
        mondayCB = (CheckBox) view.findViewById(R.id.monday);
        tuesdayCB = (CheckBox) view.findViewById(R.id.tuesday);
        wednesdayCB = (CheckBox) view.findViewById(R.id.wednesday);
        thursdayCB = (CheckBox) view.findViewById(R.id.thursday);
        fridayCB = (CheckBox) view.findViewById(R.id.friday);
        saturdayCB = (CheckBox) view.findViewById(R.id.saturday);
        sundayCB = (CheckBox) view.findViewById(R.id.sunday);
        
        CheckBox allCheck = (CheckBox) view.findViewById(R.id.allDay);
        // 0 - sunday, 1 - monday, ..., 6 - saturday
        if (repeatModel == null) {
            repeatModel = getArguments().getString(MODEL);
            String[] model;
            // A null or empty argument means no day is set, so seven "0" flags are used and the
            // indexing below stays in range.
            if (StringUtils.isEmpty(repeatModel)) {
                model = new String[] {"0", "0", "0", "0", "0", "0", "0"};
            } else {
                model = repeatModel.split(";");
            }
            sundayCB.setChecked(model[0].equals("1"));
            mondayCB.setChecked(model[1].equals("1"));
            tuesdayCB.setChecked(model[2].equals("1"));
            wednesdayCB.setChecked(model[3].equals("1"));
            thursdayCB.setChecked(model[4].equals("1"));
            fridayCB.setChecked(model[5].equals("1"));
            saturdayCB.setChecked(model[6].equals("1"));
            
            // All-days is checked only for the exact all-ones model; this happens before its
            // change listener is attached below, so it does not re-run checkedAll.
            if (repeatModel != null && repeatModel.equals("1;1;1;1;1;1;1")) {
                allCheck.setChecked(true);
            }
        }
        
        view.findViewById(R.id.saveBtn).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Writes the flags Sunday first, e.g. only Monday and Friday checked gives
                // "0;1;0;0;0;1;0", the order AlarmUtils reads.
                StringBuilder model = new StringBuilder();
                model.append(sundayCB.isChecked() ? "1" : "0").append(";");
                model.append(mondayCB.isChecked() ? "1" : "0").append(";");
                model.append(tuesdayCB.isChecked() ? "1" : "0").append(";");
                model.append(wednesdayCB.isChecked() ? "1" : "0").append(";");
                model.append(thursdayCB.isChecked() ? "1" : "0").append(";");
                model.append(fridayCB.isChecked() ? "1" : "0").append(";");
                model.append(saturdayCB.isChecked() ? "1" : "0");
                
                // Without a listener the save tap neither reports the model nor closes the dialog.
                if (listener != null) {
                    listener.setRepeatModel(model.toString());
                    RepeatModelDialogFragment.this.dismiss();
                }
            }
        });
        
        // Unchecking the all-days box clears every day, not only the days it had set.
        allCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                checkedAll(isChecked);
            }
        });

        return view;
    }


    public void setListener(ChangeRepeatModelListener listener) {
        this.listener = listener;
    }
    
    private void checkedAll(boolean check) {
        mondayCB.setChecked(check);
        tuesdayCB.setChecked(check);
        wednesdayCB.setChecked(check);
        thursdayCB.setChecked(check);
        fridayCB.setChecked(check);
        saturdayCB.setChecked(check);
        sundayCB.setChecked(check);
    }


    public interface ChangeRepeatModelListener {
        public void setRepeatModel(String repeatModel);
    }
}

/*
 * Edits an alarm in a dialog, either a new one or a working copy of the one passed in, and saves
 * it to AlarmManagementService when the user presses save. The station, time and repeat model are
 * each picked in a separate screen or dialog, and each result is written back here: the station
 * through onActivityResult, the time through timePickListener, and the repeat model through
 * setRepeatModel. The picked time is kept only as a Calendar in timeTV's tag. onSaveInstanceState
 * stores that time with currentAlarm, so a recreated dialog restores both. On save, the old alarm
 * and any alarm already set for the same hour and minute are unscheduled, and that alarm's id is
 * reused.
 */
package com.ixdalio.radiocent.view.fragment.alarm;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.ixdalio.radiocent.R;
import com.ixdalio.radiocent.domain.IRadioStation;
import com.ixdalio.radiocent.impl.domain.Alarm;
import com.ixdalio.radiocent.impl.service.AlarmManagementService;
import com.ixdalio.radiocent.view.AlarmManagerActivity;

import java.util.Calendar;

/**
 * This Fragment handles add new Alarms or editing current Alarm.
 */
public class AddAlarmFragment extends DialogFragment implements RepeatModelDialogFragment.ChangeRepeatModelListener {

	/**
	 * Request code that onActivityResult uses to recognise the result of the station chooser.
	 */
	private static final int SELECT_STATION_DIALOG = 1000;
	/**
	 * Tag of the repeat dialog, which onResume uses to find the dialog again after recreation.
	 */
	private static final String REPEATE_DIALOG = "repeate-dialog";
	private static final String ALARM = "alarm";
	private static final String TIME = "time";
	private AlarmManagementService alarmMS;
	/**
	 * currentAlarm is the copy the UI edits, and it is set to null after cancel or save. oldAlarm
	 * is the argument alarm as it was, and it decides whether the delete button is shown and what
	 * gets unscheduled on save.
	 */
	private Alarm currentAlarm, oldAlarm;
	private AddAlarmListener listener;

	private TextView timeTV;
	private TextView stationTV;
	private TextView repeatModelTV;
	private SeekBar volumeBar;
	private EditText nameET;
	private EditText descriptionET;

	private AudioManager audioManager;

	private AlarmManager alarmManager;

	/**
	 * The alarm may be null for a new alarm. Because the dialog is not cancelable, back and
	 * outside touches do not close it, so only the cancel and save buttons dismiss it.
	 */
	public static AddAlarmFragment getInstance(Alarm alarm) {
		AddAlarmFragment fragment = new AddAlarmFragment();

		Bundle args = new Bundle();
		args.putSerializable(ALARM, alarm);
		fragment.setArguments(args);

		fragment.setCancelable(false);
		return fragment;
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, Intent data) {
		// Only an OK result from the station chooser changes anything. A missing station extra
		// leaves the current station in place.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case SELECT_STATION_DIALOG:
				IRadioStation rs = (IRadioStation) data
						.getSerializableExtra(android.content.Intent.EXTRA_SUBJECT);
				if (rs != null) {
					currentAlarm.setStation(rs);
					stationTV.setText(rs.getName());
				}
				break;

			default:
				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// These are fetched once here and used later by the save handler and the volume bar.
		alarmMS = AlarmManagementService.getInstance(getActivity());
		alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
		audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		getDialog().setTitle(R.string.add_alarm_title);

		getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);

		// On first creation oldAlarm is the alarm from the arguments (the listed one) and
		// currentAlarm a copy of it, so edits to currentAlarm don't reach oldAlarm or the list
		// before a save. After a restore, oldAlarm is left null, so the delete button is hidden
		// and the old schedule is not disabled on save.
		if (savedInstanceState == null) {
			oldAlarm = (Alarm) getArguments().getSerializable(ALARM);
			if (oldAlarm != null) {
				currentAlarm = new Alarm(oldAlarm.getId(), oldAlarm.getStation(), oldAlarm.getName(), oldAlarm.getDescription(),
						oldAlarm.getHour(), oldAlarm.getMinute(), oldAlarm.isRepeat(), oldAlarm.getRepeatModel(), oldAlarm.isActive(), oldAlarm.getVolume());
			}
		} else {
			// A restored currentAlarm keeps any edits made before recreation, such as a chosen
			// station or repeat model.
			currentAlarm = (Alarm) savedInstanceState.getSerializable(ALARM);
		}

		// Covers a dialog opened with no alarm: a blank Alarm is edited instead.
		if (currentAlarm == null) {
			currentAlarm = new Alarm();
		}

		View view = inflater.inflate(R.layout.add_alarm_fragment_layout, container, false);

		nameET = (EditText) view.findViewById(R.id.name);
		descriptionET = (EditText) view.findViewById(R.id.description);

		// On a restore the EditTexts bring back their own saved text, so setting them again would
		// overwrite the user's typing.
		if (savedInstanceState == null) {
			nameET.setText(currentAlarm.getName());
			descriptionET.setText(currentAlarm.getDescription());
		}

		timeTV = (TextView) view.findViewById(R.id.timerPicker);

		// Rebuilds the picked time from the millis stored in onSaveInstanceState.
		if (savedInstanceState != null) {
			Calendar savedCal = Calendar.getInstance();
			savedCal.setTimeInMillis(savedInstanceState.getLong(TIME));
			timeTV.setTag(savedCal);
		}

		// On first creation the calendar starts at the current time, and only the fields the alarm
		// has are replaced. For example, an alarm with hour 7 and no minute shows 07 with the
		// current minute.
		if (timeTV.getTag() == null) {
			Calendar calendar = Calendar.getInstance();
			if (currentAlarm.getHour() != null) {
				calendar.set(Calendar.HOUR_OF_DAY, currentAlarm.getHour());
			}
			if (currentAlarm.getMinute() != null) {
				calendar.set(Calendar.MINUTE, currentAlarm.getMinute());
			}
			fillTimeTextView(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
			timeTV.setTag(calendar);
		} else {
			Calendar calendar = (Calendar) timeTV.getTag();
			fillTimeTextView(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
		}

		timeTV.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				TimePickerFragment timePickerFragment = new TimePickerFragment();

				// The picker opens at the time currently held in the tag.
				Calendar calendar = (Calendar) timeTV.getTag();

				timePickerFragment.setCalendar(calendar);

				timePickerFragment.setListener(timePickListener);
				timePickerFragment.show(getFragmentManager(), "time_picker");
			}
		});

		stationTV = (TextView) view.findViewById(R.id.station);
		if (currentAlarm.getStation() != null) {
			stationTV.setText(currentAlarm.getStation().getName());
		}

		volumeBar = (SeekBar) view.findViewById(R.id.volume);
		// The bar's range is 0 up to the music stream's maximum volume, which is also the unit
		// saved with the alarm.
		volumeBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));

		if (savedInstanceState == null) {
			// Only a stored alarm (one with an id) sets the bar, and only on first creation. A new
			// alarm keeps the layout's default.
			if (currentAlarm.getId() != null) {
				volumeBar.setProgress(currentAlarm.getVolume());
			}
		}

		// The delete button is hidden for a new alarm, and also after a restore, because oldAlarm
		// is null then.
		if (oldAlarm == null) {
			view.findViewById(R.id.deleteBtn).setVisibility(View.GONE);
		} else {
			view.findViewById(R.id.deleteBtn).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					DeleteAlarmDialog deleteAlarmDialog = DeleteAlarmDialog
							.getInstance(currentAlarm);
					// This cast requires the host activity to be AlarmManagerActivity.
					deleteAlarmDialog.setListener((AlarmManagerActivity) getActivity());
					deleteAlarmDialog.show(getFragmentManager(), "delete_alarm_dialog");
				}
			});
		}

		view.findViewById(R.id.stationBtn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent choiseStationIntent = new Intent(getActivity(),
						ChoiseRadioStationActivity.class);
				startActivityForResult(choiseStationIntent, SELECT_STATION_DIALOG);
			}
		});

		repeatModelTV = (TextView) view.findViewById(R.id.repeatModel);
		if (currentAlarm.isRepeat()) {
			repeatModelTV.setText(AlarmUtils.getNormalRepeatModel(currentAlarm.getRepeatModel(), getActivity()));
		} else {
			repeatModelTV.setText(R.string.norepeat_label);
		}

		view.findViewById(R.id.repeatBtn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				RepeatModelDialogFragment repeatModelDialogFragment = RepeatModelDialogFragment
						.getInstance(currentAlarm.getRepeatModel());
				// This listener is not kept across recreation, so onResume sets it again.
				repeatModelDialogFragment.setListener(AddAlarmFragment.this);
				repeatModelDialogFragment.show(getFragmentManager(), REPEATE_DIALOG);
			}
		});

		view.findViewById(R.id.cancelBtn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clearing currentAlarm drops the edits, and nothing is saved.
				currentAlarm = null;
				dismiss();
			}
		});

		view.findViewById(R.id.saveBtn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Saving without a station opens the station chooser instead of saving. The user
				// has to press save again after picking one.
				if (currentAlarm.getStation() == null) {
					Intent choiseStationIntent = new Intent(getActivity(),
							ChoiseRadioStationActivity.class);
					startActivityForResult(choiseStationIntent, SELECT_STATION_DIALOG);
				} else {

					// The old schedule is unscheduled first because the hour or minute may change
					// below.
					if (oldAlarm != null && oldAlarm.getId() != null) {
						AlarmUtils.disableAlarm(oldAlarm, getActivity(), alarmManager);
					}

					String name = nameET.getText().toString().trim();
					Calendar pickCal = (Calendar) timeTV.getTag();
					// Looks up whether a stored alarm already uses the picked hour and minute.
					Alarm checkAlarm = alarmMS.getAlarmByHourAndMinute(pickCal.get(Calendar.HOUR_OF_DAY),
							pickCal.get(Calendar.MINUTE));

					// an alarm at the same time is replaced by this one
					if (checkAlarm != null) {
						// Taking the id of the alarm that already uses this time makes the save
						// overwrite that record instead of adding a second alarm at the same time.
						// An edited alarm moved onto that time is deleted from the store and the
						// list first, so its own record is not left behind.
						if (oldAlarm != null && oldAlarm.getId() != null && !oldAlarm.equals(checkAlarm)) {
							((AlarmManagerActivity) getActivity()).deleteAlarm(oldAlarm);
						}
						currentAlarm.setId(checkAlarm.getId());
						// The alarm that used this time is unscheduled, because its record is
						// about to be overwritten.
						AlarmUtils.disableAlarm(checkAlarm, getActivity(), alarmManager);
					}

					currentAlarm.setName(name);
					currentAlarm.setHour(pickCal.get(Calendar.HOUR_OF_DAY));
					currentAlarm.setMinute(pickCal.get(Calendar.MINUTE));
					currentAlarm.setDescription(descriptionET.getText().toString().trim());
					// Every saved alarm is marked active, whatever its state was before.
					currentAlarm.setActive(true);
					currentAlarm.setVolume(volumeBar.getProgress());

					alarmMS.saveAlarm(currentAlarm);

					if (listener != null) {
						listener.addAlarm(currentAlarm);
					}
					// currentAlarm is cleared so the dismissed dialog holds no alarm.
					currentAlarm = null;
					dismiss();
				}
			}

		});

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The fragment manager recreates the repeat dialog without its listener, so the listener
		// is reattached here.
		Fragment repeatFragment = getFragmentManager().findFragmentByTag(REPEATE_DIALOG);
		if (repeatFragment != null) {
			((RepeatModelDialogFragment) repeatFragment).setListener(this);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putSerializable(ALARM, currentAlarm);
		// The time is stored as millis, and onCreateView turns it back into a Calendar.
		outState.putLong(TIME, ((Calendar) timeTV.getTag()).getTimeInMillis());
		super.onSaveInstanceState(outState);
	}

	public void setListener(AddAlarmListener listener) {
		this.listener = listener;
	}

	@Override
	public void setRepeatModel(String model) {
		currentAlarm.setRepeatModel(model);
		currentAlarm.setRepeat(!model.equals("0;0;0;0;0;0;0"));
		if (currentAlarm.isRepeat()) {
			repeatModelTV.setText(AlarmUtils.getNormalRepeatModel(currentAlarm.getRepeatModel(), getActivity()));
		} else {
			repeatModelTV.setText(R.string.norepeat_label);
		}
	}

	public static interface AddAlarmListener {
		void addAlarm(Alarm alarm);
	}

	/**
	 * Each pick builds a new Calendar starting from now with the picked hour and minute, then
	 * replaces the tag, so the save handler reads the latest pick.
	 */
	private TimePickerDialog.OnTimeSetListener timePickListener = new TimePickerDialog.OnTimeSetListener() {

		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			Calendar calendar = Calendar.getInstance();
			calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
			calendar.set(Calendar.MINUTE, minute);
			fillTimeTextView(hourOfDay, minute);
			timeTV.setTag(calendar);
		}
	};

	/**
	 * Pads the hour and the minute to two digits. For example, 7 and 5 give "07:05".
	 */
	private void fillTimeTextView(int hour, int minute) {
		timeTV.setText(new StringBuilder().append(hour < 10 ? "0" + hour : hour).append(":")
				.append(minute < 10 ? "0" + minute : minute).toString());
	}
}

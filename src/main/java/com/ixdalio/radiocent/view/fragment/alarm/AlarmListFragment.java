/*
 * Shows the stored alarms in a GridView and keeps that list in step with AlarmManagementService. A
 * tap opens AddAlarmFragment to edit the alarm, a long press opens DeleteAlarmDialog with this
 * fragment as listener, and each row's switch saves the alarm's active flag and schedules or
 * cancels it. After an edit or delete, addAlarm and deleteAlarm update the in-memory list, re-sort
 * it by time where needed, and refresh the grid. Alarms reach the listeners through view tags set
 * in getView.
 */
package com.ixdalio.radiocent.view.fragment.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.TextView;

import com.ixdalio.radiocent.R;
import com.ixdalio.radiocent.impl.domain.Alarm;
import com.ixdalio.radiocent.impl.service.AlarmManagementService;
import com.ixdalio.radiocent.impl.utils.AlarmManagerBroadcastReceiver;
import com.ixdalio.radiocent.impl.utils.StringUtils;
import com.ixdalio.radiocent.view.AlarmManagerActivity;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AlarmListFragment extends Fragment implements DeleteAlarmDialog.DeleteAlarmListener {

	private AlarmManagementService alarmManagementService;
	private AlarmsAdapter adapter;

	private AlarmManager alarmManager;

	/**
	 * These listeners read the Alarm that getView stored in the tag of the row's content view.
	 */
	public View.OnLongClickListener onLongAlarmClickListener = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			Alarm alarm = (Alarm) v.getTag();
			DeleteAlarmDialog deleteAlarmDialog = DeleteAlarmDialog.getInstance(alarm);
			deleteAlarmDialog.setListener(AlarmListFragment.this);
			deleteAlarmDialog.show(getFragmentManager(), "delete_alarm_dialog");
			return true;
		}
	};

	public View.OnClickListener onAlarmClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Alarm alarm = (Alarm) v.getTag();
			editAlarm(alarm);
		}
	};

	/**
	 * Orders alarms by hour, then by minute. Two alarms at the same time compare as 0, so the sort
	 * leaves them in their current order.
	 */
	private Comparator<Alarm> alarmComparator = new Comparator<Alarm>() {

		@Override
		public int compare(Alarm lhs, Alarm rhs) {

			int result = 0;
			if (lhs.getHour() > rhs.getHour()) {
				result = 1;
			} else if (lhs.getHour() < rhs.getHour()) {
				result = -1;
			} else {
				if (lhs.getMinute() > rhs.getMinute()) {
					result = 1;
				} else if (lhs.getMinute() < rhs.getMinute()) {
					result = -1;
				}
			}

			return result;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		alarmManagementService = AlarmManagementService.getInstance(getActivity());

		alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.alarm_list_fragment_layout, container, false);

		GridView list = (GridView) view.findViewById(R.id.list);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Alarm alarm = (Alarm) parent.getItemAtPosition(position);
				editAlarm(alarm);
			}
		});

		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				Alarm alarm = (Alarm) parent.getItemAtPosition(position);
				DeleteAlarmDialog deleteAlarmDialog = DeleteAlarmDialog.getInstance(alarm);
				deleteAlarmDialog.setListener(AlarmListFragment.this);
				deleteAlarmDialog.show(getFragmentManager(), "delete_alarm_dialog");
				return true;
			}
		});

		// The adapter survives view recreation, so the list is loaded from the service only once
		// per fragment instance, unsorted until addAlarm runs.
		if (adapter == null) {
			adapter = new AlarmsAdapter(alarmManagementService.getAllAlarms());
		}

		list.setAdapter(adapter);

		return view;
	}

	public CompoundButton.OnCheckedChangeListener alarmChangeListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

			// The tag holds the alarm that getView bound to this switch.
			Alarm alarm = (Alarm) buttonView.getTag();
			alarm.setActive(isChecked);

			// The new active flag is stored before it is scheduled or cancelled.
			alarmManagementService.saveAlarm(alarm);

			Intent alarmIntent = new Intent(getActivity(), AlarmManagerBroadcastReceiver.class);

			alarmIntent.putExtra("alarm_id", alarm.getId());

			// PendingIntent matching ignores extras, so the alarm id used as the request code is
			// what separates one alarm's broadcast from another's when cancelling.
			PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(getActivity(), alarm.getId(),
					alarmIntent, 0);

			if (isChecked) {
				AlarmUtils.enableAlarm(alarm, getActivity(), alarmManager);
			} else {
				alarmManager.cancel(alarmPendingIntent);
			}

		}
	};

	/**
	 * indexOf uses equals, so an edited alarm replaces its old entry instead of appearing twice.
	 * The list is then sorted again, so moving an alarm from 09:00 to 06:30 also moves it up in
	 * the grid.
	 */
	public void addAlarm(Alarm alarm) {
		int index = adapter.getAlarms().indexOf(alarm);
		if (index != -1) {
			adapter.getAlarms().remove(index);
		}
		adapter.getAlarms().add(alarm);
		Collections.sort(adapter.getAlarms(), alarmComparator);
		adapter.notifyDataSetChanged();
	}

	private class AlarmsAdapter extends BaseAdapter {

		private List<Alarm> alarms;

		public AlarmsAdapter(List<Alarm> alarms) {
			this.alarms = alarms;
		}

		public List<Alarm> getAlarms() {
			return alarms;
		}

		@Override
		public int getCount() {
			return alarms.size();
		}

		@Override
		public Alarm getItem(int position) {
			return alarms.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id, so ids change whenever the list is re-sorted.
			return position;
		}

		@Override
		public View getView(int position, View row, ViewGroup parent) {

			ViewHolder vh;
			if (row == null) {
				row = LayoutInflater.from(parent.getContext()).inflate(R.layout.alarm_item_layout,
						parent, false);
				vh = new ViewHolder();
				vh.content = row.findViewById(R.id.content);
				vh.nameTV = ((TextView) row.findViewById(R.id.name));
				vh.repeatTV = ((TextView) row.findViewById(R.id.repeat));
				vh.stationNameTV = ((TextView) row.findViewById(R.id.station));
				vh.timeTV = ((TextView) row.findViewById(R.id.time));
				vh.handler = (SwitchCompat) row.findViewById(R.id.handler);
				row.setTag(vh);
			} else {
				vh = (ViewHolder) row.getTag();
			}

			Alarm alarm = getItem(position);

			// A non-empty name is shown after " / "; otherwise the recycled row's old name is
			// cleared.
			if (!StringUtils.isEmpty(alarm.getName())) {
				vh.nameTV.setText(" / " + alarm.getName());
			} else {
				vh.nameTV.setText("");
			}

			StringBuilder time = new StringBuilder();

			// Pads the hour and the minute to two digits. For example, 9 and 5 give "09:05".
			time.append(alarm.getHour() < 10 ? "0" : "").append(alarm.getHour());
			time.append(alarm.getMinute() < 10 ? ":0" : ":").append(alarm.getMinute());

			vh.timeTV.setText(time.toString());

			// The station is read without a null check; AddAlarmFragment only saves alarms that
			// have a station.
			vh.stationNameTV.setText(alarm.getStation().getName());

			if (alarm.isRepeat()) {
				vh.repeatTV.setText(AlarmUtils.getNormalRepeatModel(alarm.getRepeatModel(), getActivity()));
			} else {
				vh.repeatTV.setText(R.string.norepeat_label);
			}

			// The listener is removed before setChecked and attached after it, so that filling in a
			// recycled row does not fire a save for the alarm that row showed before.
			vh.handler.setOnCheckedChangeListener(null);
			vh.handler.setChecked(alarm.isActive());
			vh.handler.setTag(alarm);
			vh.handler.setOnCheckedChangeListener(alarmChangeListener);

			// The content view carries the alarm for the tap and long-press listeners defined
			// above.
			vh.content.setTag(alarm);
			vh.content.setOnClickListener(onAlarmClickListener);
			vh.content.setOnLongClickListener(onLongAlarmClickListener);

			return row;
		}

		private class ViewHolder {
			private TextView nameTV;
			private TextView timeTV;
			private TextView stationNameTV;
			private TextView repeatTV;
			private SwitchCompat handler;
			private View content;
		}

	}

	/**
	 * The host must be AlarmManagerActivity, because it is the activity that receives the saved
	 * alarm.
	 */
	private void editAlarm(Alarm alarm) {
		AddAlarmFragment addAlarmFragment = AddAlarmFragment.getInstance(alarm);
		addAlarmFragment.setListener((AlarmManagerActivity) getActivity());
		addAlarmFragment.show(getFragmentManager(), "add_alarm_dialog");
	}

	@Override
	public void deleteAlarm(Alarm alarm) {
		// The alarm is unscheduled before it is deleted from the store. The list removal relies on
		// equals to find the matching entry.
		AlarmUtils.disableAlarm(alarm, getActivity(), alarmManager);
		alarmManagementService.deleteAlarm(alarm);
		adapter.getAlarms().remove(alarm);
		adapter.notifyDataSetChanged();
	}
}

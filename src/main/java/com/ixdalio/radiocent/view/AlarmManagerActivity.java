/*
 * Lists the user's alarms and lets them be added, deleted, or configured on a settings screen. The
 * activity implements the listener interfaces of AddAlarmFragment and DeleteAlarmDialog. addAlarm
 * and deleteAlarm forward each change to the fragment tagged alarm_list, and a new alarm is also
 * scheduled with the system AlarmManager through AlarmUtils.
 */
package com.ixdalio.radiocent.view;

import android.app.AlarmManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.ixdalio.radiocent.R;
import com.ixdalio.radiocent.impl.domain.Alarm;
import com.ixdalio.radiocent.impl.service.FactoryService;
import com.ixdalio.radiocent.impl.service.PropertiesManagementService;
import com.ixdalio.radiocent.impl.utils.LogUtil;
import com.ixdalio.radiocent.view.fragment.alarm.AddAlarmFragment;
import com.ixdalio.radiocent.view.fragment.alarm.AlarmListFragment;
import com.ixdalio.radiocent.view.fragment.alarm.AlarmUtils;
import com.ixdalio.radiocent.view.fragment.alarm.DeleteAlarmDialog;

public class AlarmManagerActivity extends ActionBarActivity
        implements AddAlarmFragment.AddAlarmListener, DeleteAlarmDialog.DeleteAlarmListener {

    /**
     * Fragment tag for the add-alarm dialog, used both to show it and to find it again in
     * deleteAlarm and onResume.
     */
    public static final String ADD_ALARM_DIALOG = "add_alarm_dialog";

    private AlarmManager alarmManager;
    private PropertiesManagementService propertiesMS;

    /**
     * Relies on the fragment manager holding a fragment tagged alarm_list; the list is updated
     * before the alarm is scheduled.
     */
    @Override
    public void addAlarm(Alarm alarm) {
        AlarmListFragment alarmListFragment = (AlarmListFragment)
                getSupportFragmentManager().findFragmentByTag("alarm_list");

        alarmListFragment.addAlarm(alarm);

        AlarmUtils.enableAlarm(alarm,getApplicationContext(), alarmManager);
    }

    /**
     * After the alarm is removed from the list, any open add-alarm dialog is dismissed as well.
     */
    @Override
    public void deleteAlarm(Alarm alarm) {
        AlarmListFragment alarmListFragment = (AlarmListFragment)
                getSupportFragmentManager().findFragmentByTag("alarm_list");

        alarmListFragment.deleteAlarm(alarm);

        AddAlarmFragment addAlarmFragment =(AddAlarmFragment)
                getSupportFragmentManager().findFragmentByTag(AlarmManagerActivity.ADD_ALARM_DIALOG);

        if (addAlarmFragment != null) {
            addAlarmFragment.dismiss();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.alarm_manager_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.settingsMenuItem:
                Intent alarmSettingsIntent = new Intent(getApplicationContext(), AlarmSettingsActivity.class);
                startActivity(alarmSettingsIntent);
                break;
            case R.id.addItem:
                // Each tap builds a new dialog from getInstance(null) and registers this activity
                // as its listener before showing it.
                AddAlarmFragment addAlarmFragment = AddAlarmFragment.getInstance(null);
                addAlarmFragment.setListener(this);
                addAlarmFragment.show(getSupportFragmentManager(), AlarmManagerActivity.ADD_ALARM_DIALOG);
                break;
        }
        // The super result is returned for every item, including the ones handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // A dialog found by tag, such as one the fragment manager restored after recreation, gets
        // this activity as its listener again.
        AddAlarmFragment addAlarmFragment =(AddAlarmFragment)
                getSupportFragmentManager().findFragmentByTag(AlarmManagerActivity.ADD_ALARM_DIALOG);

        if (addAlarmFragment != null) {
            addAlarmFragment.setListener(this);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setSubtitle(R.string.alarm_manager);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_bg));

        setContentView(R.layout.alarm_manager_layout);

        alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // propertiesMS is read here only for the debug log of the base alarm value below.
        propertiesMS =  FactoryService.getInstance(getApplicationContext()).getPropertiesMS();

        LogUtil.logDebug(propertiesMS.getBaseAlarm(), this);
    }
}

/*
 * Hosts the station picker for an alarm. ChoiseRadioStationFragment sets RESULT_OK with the
 * station under Intent.EXTRA_SUBJECT and finishes this activity itself.
 */
package com.ixdalio.radiocent.view.fragment.alarm;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.ixdalio.radiocent.R;

/**
 * Only the up arrow ends this screen here, and it sets no result.
 */
public class ChoiseRadioStationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setSubtitle(R.string.alarm_set_source);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // A recreated activity gets its fragment back from the fragment manager, so adding a new
        // one then would replace the restored fragment and drop its state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, ChoiseRadioStationFragment.getInstance()).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Finishing without a result delivers RESULT_CANCELED to the caller, so the alarm keeps
        // its previous station.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        // Every other menu item falls through to the default handling.
        return super.onOptionsItemSelected(item);
    }
}

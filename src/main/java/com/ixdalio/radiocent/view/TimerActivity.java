/*
 * Shows a short loader screen. Once resumed, it starts ModernMainActivity with the timer_receiver
 * extra set to true and then finishes, so it is not left on the back stack.
 */
package com.ixdalio.radiocent.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ixdalio.radiocent.R;

public class TimerActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.loader_layout);
	}
	
	@Override
	protected void onResume() {
		
		super.onResume();
		Intent mainIntent = new Intent(this, ModernMainActivity.class);
		mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		mainIntent.putExtra("timer_receiver", true);
		startActivity(mainIntent);
	
		finish();
	}
}

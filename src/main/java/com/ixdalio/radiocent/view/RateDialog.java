/*
 * Shows the prompt asking the user to rate the app and stores the answer in the properties
 * service. Back and Later both do the same thing: if the check box is ticked they set the
 * show-rate flag, otherwise they store the current date. Rate opens the store page and sets the
 * flag. Share only sends an invitation text and leaves the dialog open.
 */
package com.ixdalio.radiocent.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.ixdalio.radiocent.R;
import com.ixdalio.radiocent.impl.service.FactoryService;
import com.ixdalio.radiocent.service.IPropertiesManagementService;

import java.util.Date;

/**
 * Class for displaying dialog with asking to rate app dialog
 *
 */
public class RateDialog  extends Activity {
	
	private CheckBox dontShowCheck;
	/**
	 * Holds only the prefix at first; onCreate appends the package name, so onCreate must run
	 * before onRate builds its URI.
	 */
	private String APP_URL = "market://details?id=";
	private IPropertiesManagementService propertiesMS;
	
	@Override
	public void onBackPressed() {
		if (dontShowCheck.isChecked()) {
			propertiesMS.setShowRate(true);
		} else {
			propertiesMS.setRateDate(new Date());
		}
		super.onBackPressed();
	}
	
	public void onLater(View v) {
		if (dontShowCheck.isChecked()) {
			propertiesMS.setShowRate(true);
		} else {
			propertiesMS.setRateDate(new Date());
		}
		finish();
	}
	
	public void onRate(View v) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(APP_URL));
		// If no app can handle the market URI, the exception is swallowed and the flag is still
		// set, so Rate always closes the prompt.
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException ignored) {
		}
		propertiesMS.setShowRate(true);
		finish();
	}
	
	public void onShare(View v) {
		Intent socialIntent = new Intent(Intent.ACTION_SEND);
		socialIntent.setType("text/plain");
		socialIntent.putExtra(Intent.EXTRA_TEXT, "" + getString(R.string.share_app_text));
		startActivity(socialIntent);
	}
	
	@Override
	@SuppressLint("InlinedApi")
	@SuppressWarnings("deprecation")
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		APP_URL += getPackageName();
		
		// The theme is set before setContentView so that the inflated layout uses it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setTheme(android.R.style.Theme_Holo_Light_Dialog);
		}
		propertiesMS = FactoryService.getInstance(getApplicationContext()).getPropertiesMS();
		setContentView(R.layout.rate_layout);
		dontShowCheck = (CheckBox) findViewById(R.id.dont_show);
	}
	
}

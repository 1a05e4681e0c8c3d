/*
 * Handles a tap on a notification. It gets the shared properties service from the factory and
 * passes it, with this activity, to ActivityUtils to open the main screen.
 */
package com.ixdalio.radiocent.view;

import android.app.Activity;
import android.os.Bundle;

import com.ixdalio.radiocent.impl.service.FactoryService;
import com.ixdalio.radiocent.impl.service.PropertiesManagementService;
import com.ixdalio.radiocent.impl.utils.ActivityUtils;

public class NotificationClickActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PropertiesManagementService propertiesMS = FactoryService.getInstance(getApplicationContext())
													.getPropertiesMS();
		ActivityUtils.openMainActivity(this, propertiesMS);
	}
}

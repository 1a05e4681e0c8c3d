/*
 * Splash screen that prepares local data on the first start after an install or update, then opens
 * the main screen. AppLoader runs in the background. When the installed program version differs
 * from the stored one, it unpacks data, records the new version and update date, sets a default
 * country if none is set, and reconnects the station and filter services. In every case it then
 * waits one second and, back on the main thread, calls ActivityUtils.openMainActivity. The task
 * survives configuration changes through onRetainNonConfigurationInstance, and its screen field
 * points at whichever activity instance is current.
 */
package com.ixdalio.radiocent.view;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.TextView;

import com.ixdalio.radiocent.R;
import com.ixdalio.radiocent.impl.service.FactoryService;
import com.ixdalio.radiocent.impl.service.FiltersManagementService;
import com.ixdalio.radiocent.impl.service.PropertiesManagementService;
import com.ixdalio.radiocent.impl.utils.ActivityUtils;
import com.ixdalio.radiocent.impl.utils.TypeFaceUtils;
import com.ixdalio.radiocent.impl.utils.Unpacker;
import com.ixdalio.radiocent.impl.utils.Utils;
import com.ixdalio.radiocent.service.IRadioStationManagementService;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class LoaderActivity extends Activity {
	
	private TextView loadActionTV;
	private TextView loadAppTV;
	private PropertiesManagementService propertiesMS;
	private FactoryService factory;
	
	private AppLoader appLoader;
	
	@Override
	public Object onRetainNonConfigurationInstance() {
        // Handing the running task to the next instance stops a rotation from starting a second
        // load.
        return appLoader;
    }
	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loader_layout);
        
        loadActionTV = (TextView) findViewById(R.id.loadingActionLabel);
        TypeFaceUtils.setNormalType(loadActionTV, getAssets());
        loadAppTV = (TextView) findViewById(R.id.loadAppLabel);
        TypeFaceUtils.setNormalType(loadAppTV, getAssets());

        factory = FactoryService.getInstance(getApplicationContext());
        propertiesMS = factory.getPropertiesMS();
        
        appLoader = (AppLoader) getLastNonConfigurationInstance();
		if (appLoader == null) {
			appLoader = new AppLoader();
			appLoader.execute();
		} else {
			// A rotation's new screen takes over the running load.
			appLoader.screen = this;
		}
    }
    
    private class AppLoader extends AsyncTask<Void, Void, Void> {

        /**
         * Target for label updates and the final navigation. onCreate replaces it after a
         * rotation, so later updates reach the visible instance.
         */
        private LoaderActivity screen = LoaderActivity.this;

        @Override
        protected Void doInBackground(Void... params) {
            int newVersion = Utils.getProgramVersion(getApplicationContext());
            if (newVersion != propertiesMS.getCurrentProgramVersion()) {
            	// Label changes are posted to the main thread because doInBackground runs off it.
            	runOnUiThread(new Runnable() {
    				@Override
    				public void run() {
    					screen.loadActionTV.setText(R.string.installation_title);
    				}
    			});
            	printDebug("INSTALL start");
            	// Unpacker receives the stored version before setProgrammVersion overwrites it, so
            	// it still sees the version being upgraded from.
            	Unpacker unpacker = new Unpacker(getBaseContext(), propertiesMS.getCurrentProgramVersion());
                unpacker.unpack();
                propertiesMS.setProgrammVersion(newVersion);
        		propertiesMS.setUpdateStationsDate(new Date());
        		// -100 means no country has been chosen yet
        		if (propertiesMS.getCurrentCountry() == -100) {
        			propertiesMS.setCurrentCountry(Integer.parseInt(getString(R.string.default_country)));
        		}
        		runOnUiThread(new Runnable() {
    				@Override
    				public void run() {
    					screen.loadActionTV.setText(R.string.loading_title);
    				}
    			});
                IRadioStationManagementService radioStationMS = factory.getRadioStationMS();
                FiltersManagementService filtersMS = factory.getFiltersMS();
                // Both services reconnect after unpacking and before the main screen opens.
                radioStationMS.reconnectToBase(getBaseContext());
                filtersMS.reconnectToBase(getBaseContext());
                printDebug("INSTALL stop");
            }
            try {
                // The one-second pause runs on every start, so the splash stays up at least that
                // long even when nothing is installed.
                TimeUnit.SECONDS.sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // This uses screen rather than the outer instance, which a rotation may have replaced.
            ActivityUtils.openMainActivity(screen, propertiesMS);
        }
    }
    
    // Debug output is disabled
    private void printDebug(Object obj) {
	}
}

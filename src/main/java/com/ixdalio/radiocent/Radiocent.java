/*
 * Application subclass that sets up the shared services when the process starts and releases them
 * at teardown. onCreate installs MultiDex, gets the FactoryService singleton, registers a
 * ConnectivityReceiver fed by the network management service, records the device type in the
 * properties service and starts analytics. It starts the ad stack only when isFreeAds is false.
 * onTerminate unregisters the receiver and tears down the ad setup.
 */
package com.ixdalio.radiocent;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

import com.symedor.ads.AdsService;
import com.symedor.ads.AdsUtils;
import com.ixdalio.radiocent.impl.domain.Device;
import com.ixdalio.radiocent.impl.service.FactoryService;
import com.ixdalio.radiocent.impl.service.PropertiesManagementService;
import com.ixdalio.radiocent.impl.utils.ConnectivityReceiver;
import com.ixdalio.radiocent.service.INetworkManagementService;
import com.yandex.metrica.YandexMetrica;

import ru.telvetro.sdk.DigitalBoxSdk;

public class Radiocent extends MultiDexApplication {

    private ConnectivityReceiver connectivityReceiver;
    private FactoryService factoryService;
    /**
     * Kept as a field because onTerminate reads isFreeAds again to decide whether to destroy
     * AdsUtils.
     */
    private PropertiesManagementService propertiesMS;

    @Override
    public void onCreate() {
        // Runs before any other class is touched so that classes kept in secondary dex files can
        // be loaded by the calls below.
        MultiDex.install(getBaseContext());
        factoryService = FactoryService.getInstance(getApplicationContext());
        propertiesMS = factoryService.getPropertiesMS();
        INetworkManagementService networkManagementService = factoryService.getNetworkMS();
        connectivityReceiver = new ConnectivityReceiver(networkManagementService);
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // The receiver stays registered on the application until onTerminate unregisters it.
        registerReceiver(connectivityReceiver, intentFilter);

        // isPhone is read from a boolean resource, so its value depends on which resource
        // qualifiers match the current device configuration.
        boolean isphone = getResources().getBoolean(R.bool.isPhone);
        Device device = new Device(isphone);
        propertiesMS.setDevice(device);

        YandexMetrica.activate(getApplicationContext(), "YOUR_YANDEX_METRICA_API_KEY");
        YandexMetrica.enableActivityAutoTracking(this);

        // SDK init, the AdsService start and AdsUtils creation all happen only when the properties
        // say ads are not disabled.
        if(!propertiesMS.isFreeAds()) {
            DigitalBoxSdk.getInstance().onCreate(this);
            Intent intent = new Intent(getApplicationContext(), AdsService.class);
            startService(intent);
            AdsUtils.getInstance(getApplicationContext());
        }
        super.onCreate();
    }


    @Override
    public void onTerminate() {
        unregisterReceiver(connectivityReceiver);
        // AdsService is stopped whether or not it was started; stopService on a service that is
        // not running has no effect.
        Intent intent = new Intent(getApplicationContext(), AdsService.class);
        stopService(intent);
        if(!propertiesMS.isFreeAds()) {
            AdsUtils.getInstance(getApplicationContext()).destroy();
        }
        super.onTerminate();
    }
}

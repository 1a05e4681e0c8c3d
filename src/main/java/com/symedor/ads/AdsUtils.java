/*
 * Process-wide helper that connects screens to AdsService. The first getInstance binds the service
 * and configures the universal image loader. After the binding connects, onResume and onPause
 * start and stop ad polling through the binder. It also holds the broadcast names and the
 * installed-package check that the service uses.
 */
package com.symedor.ads;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;

import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class AdsUtils {

    public static final String ACTION_APP_INSTALLED = "com.symedor.ads.APP_INSTALLED";

    public static final String ACTION_SUCCESS_ADS = "com.symedor.ads.SUCCESS_ADS";

    /**
     * Not final: set from the package name in the constructor, so it stays null until the first
     * getInstance. Example: package "a.b" gives "a.b.ads.BROADCAST".
     */
    public static String BROADCAST_ACTION;

    public static final String PARAM_ACTION = "com.symedor.ads.PARAM_ACTION";

    /**
     * Holds the context from the first getInstance call; contexts passed to later calls are
     * ignored.
     */
    private static Context context;

    private static AdsUtils instance;

    /**
     * Null until the service connects and again after it disconnects, so onResume and onPause do
     * nothing in those gaps.
     */
    private AdsService.AdsServiceBinder binder;

    private AdsUtils(Context context) {
        AdsUtils.context = context;
        BROADCAST_ACTION = context.getPackageName() + ".ads.BROADCAST";
        Intent intent = new Intent(context, AdsService.class);
        // Binding is asynchronous; binder is filled in later by onServiceConnected.
        context.bindService(intent, adsServiceConnection, Context.BIND_AUTO_CREATE);
        // Image cache limits: 13% of app memory, at most 100 disk files named by hash code, and
        // memory and disk caching on by default.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .memoryCacheSizePercentage(13)
                .diskCacheFileCount(100)
                .diskCacheFileNameGenerator(new HashCodeFileNameGenerator())
                .defaultDisplayImageOptions(new DisplayImageOptions.Builder()
                        .resetViewBeforeLoading(true)
                        .cacheInMemory(true)
                        .cacheOnDisk(true)
                        .build())
                .build();
        ImageLoader.getInstance().init(config);
    }

    /**
     * Same double-checked creation as AdsManagementService; the lock is taken only while no
     * instance exists.
     */
    public static AdsUtils getInstance(Context context) {
        if (instance != null) {
            return instance;
        } else {
            synchronized (AdsUtils.class) {
                if (instance != null) {
                    return instance;
                } else {
                    instance = new AdsUtils(context);
                    return instance;
                }
            }
        }
    }

    public void onResume() {
        if (binder != null) {
            binder.start();
        }
    }

    public void onPause() {
        if (binder != null) {
            binder.stop();
        }
    }

    /**
     * The singleton is kept after unbinding, so a later getInstance returns this same object and
     * does not bind again.
     */
    public void destroy() {
        if (adsServiceConnection != null) {
            context.unbindService(adsServiceConnection);
        }
    }

    private ServiceConnection adsServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Only this service's own binder type is accepted; any other IBinder leaves binder
            // unchanged.
            if (iBinder instanceof AdsService.AdsServiceBinder)
                binder = (AdsService.AdsServiceBinder) iBinder;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            binder = null;
        }
    };

    /**
     * Returns true when the package manager knows the package name. NameNotFoundException maps to
     * false.
     */
    public static boolean appInstalled(String packageName, Context context) {
        PackageManager pm = context.getPackageManager();
        boolean app_installed = false;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

}

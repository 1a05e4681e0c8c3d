package com.ixdalio.radiocent;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Looper;

import com.ixdalio.radiocent.impl.player.PlayerService;
import com.ixdalio.radiocent.impl.service.AlarmManagementService;
import com.ixdalio.radiocent.impl.service.FactoryService;
import com.ixdalio.radiocent.impl.player.Player;
import com.ixdalio.radiocent.impl.utils.BookmarksSychronizer;
import com.ixdalio.radiocent.util.BillingService;
import com.ixdalio.radiocent.util.PurchaseHelper;
import com.symedor.ads.AdsManagementService;
import com.symedor.ads.AdsUtils;
import com.squareup.okhttp.OkHttpClient;
import com.un4seen.bass.BASS;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import ru.telvetro.sdk.DigitalBoxSdk;
import ru.telvetro.sdk.ad.AudioBannerAd;
import ru.telvetro.sdk.loader.AdLoader;

/**
 * What Android does for the app and Robolectric leaves out: it creates the services the app starts or
 * binds and hands them their intents. Each test starts from a fresh process: the app's singletons are
 * dropped after it.
 */
public abstract class Host {

    private final Map<Class<?>, Service> services = new HashMap<>();
    private int startId;

    protected Application app() {
        return RuntimeEnvironment.getApplication();
    }

    @SuppressWarnings("unchecked")
    protected <T extends Service> T service(Class<T> cls) {
        Service s = services.get(cls);
        if (s == null) {
            s = Robolectric.setupService(cls);
            services.put(cls, s);
        }
        return (T) s;
    }

    /** Lets bindService reach the real services, as BIND_AUTO_CREATE does. */
    protected void bindServices() {
        for (Class<? extends Service> cls : new Class[]{PlayerService.class, BillingService.class}) {
            Intent intent = new Intent(app(), cls);
            shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app(), cls),
                    service(cls).onBind(intent));
        }
    }

    /** Runs the main looper and hands each started service its intent. */
    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; ) {
            try {
                service(Class.forName(i.getComponent().getClassName()).asSubclass(Service.class)).onStartCommand(i, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Idles until the condition holds; fails after the given time. */
    protected void waitFor(String what, long millis, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(50);
        }
    }

    /** The activity of the given class that was started, built and resumed; an ad's screen may start before it. */
    protected <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        while (next != null && !expected.getName().equals(next.getComponent().getClassName())) next = shadowOf(from).getNextStartedActivity();
        if (next == null) throw new AssertionError("expected " + expected.getSimpleName() + " to start");
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    @After
    public void dropProcess() throws Exception {
        Player player = ReflectionHelpers.getStaticField(Player.class, "player");
        // An ad request or download still running posts its result to the main thread; it runs here,
        // not in the next test after the SDK below is dropped. A download counts from its hand-off by
        // AsyncTask's serial queue, before the pool's thread takes it.
        OkHttpClient ads = ReflectionHelpers.getField(ReflectionHelpers.getField(AdLoader.getInstance(), "serverClient"), "client");
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        BooleanSupplier quiet = () -> ads.getDispatcher().getRunningCallCount() + ads.getDispatcher().getQueuedCallCount() + tasks.getActiveCount() == 0
                && ReflectionHelpers.getField(AsyncTask.SERIAL_EXECUTOR, "mActive") == null;
        waitFor("the ad's background work", 20000, () -> {
            if (!quiet.getAsBoolean()) return false;
            idle();
            return quiet.getAsBoolean();
        });
        for (Service s : services.values()) s.onDestroy();
        // The streams end with the process: the player's loads finish here, then every stream is freed, so that no old
        // stream's end or title plays or reports a station in the next test.
        if (player != null) {
            for (String pool : new String[]{"channelLoaderExecutor", "channelPlayExecutor", "channelStopExecutor"}) {
                ExecutorService work = ReflectionHelpers.getField(player, pool);
                work.shutdown();
                work.awaitTermination(20, TimeUnit.SECONDS);
            }
        }
        for (Integer handle : ((Map<Integer, ?>) ReflectionHelpers.getStaticField(BASS.class, "channels")).keySet()) BASS.BASS_StreamFree(handle);
        for (Class<?> c : new Class[]{FactoryService.class, PurchaseHelper.class, BookmarksSychronizer.class, AdsManagementService.class,
                AdsUtils.class, AlarmManagementService.class, Player.class, AdLoader.class, DigitalBoxSdk.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && f.getType() == c) {
                    Object fresh = null;
                    if (c == DigitalBoxSdk.class || c == AdLoader.class) {
                        Constructor<?> ctor = c.getDeclaredConstructor();
                        ctor.setAccessible(true);
                        fresh = ctor.newInstance();
                    }
                    f.setAccessible(true);
                    f.set(null, fresh);
                }
            }
        }
        // The ads' shared player too: an ad left playing would still be playing in the next test, whose ad then never starts.
        ReflectionHelpers.setStaticField(AudioBannerAd.class, "mediaPlayer", new MediaPlayer());
    }
}

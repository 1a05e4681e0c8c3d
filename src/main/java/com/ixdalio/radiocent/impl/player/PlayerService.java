/*
 * Runs the radio player as a long-lived Android service. init builds the shared player from saved
 * preferences and registers this service as its listener; it also hooks up the connectivity
 * receiver, the control broadcast and the call-state listener. Commands arrive three ways:
 * startService intents in onStartCommand, the PlayerBinder returned from onBind, and action extras
 * on the control broadcast. All three drive the same player field. The player reports back through
 * the PlayerListener callbacks, each of which re-broadcasts an action extra to the main screen and
 * the widget, and play, metadata and stop events also rebuild the status notification. When ads
 * are not turned off, new track metadata starts a background RBT lookup, and the ad SDK's events
 * mute and restore the player volume.
 */
package com.ixdalio.radiocent.impl.player;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.ixdalio.radiocent.R;
import com.ixdalio.radiocent.domain.IDomainObject;
import com.ixdalio.radiocent.domain.IPlayable;
import com.ixdalio.radiocent.domain.IRadioStation;
import com.ixdalio.radiocent.impl.domain.RBTContent;
import com.ixdalio.radiocent.impl.exception.PlayException;
import com.ixdalio.radiocent.impl.service.FactoryService;
import com.ixdalio.radiocent.impl.service.PropertiesManagementService;
import com.ixdalio.radiocent.impl.utils.ConnectionParamsHolder;
import com.ixdalio.radiocent.impl.utils.ConnectivityReceiver;
import com.ixdalio.radiocent.impl.utils.LoaderRBTContent;
import com.ixdalio.radiocent.impl.utils.StringUtils;
import com.ixdalio.radiocent.impl.utils.URLHolder;
import com.ixdalio.radiocent.player.IPlayer;
import com.ixdalio.radiocent.service.IRadioStationManagementService;
import com.ixdalio.radiocent.view.NotificationClickActivity;
import com.ixdalio.radiocent.view.listener.PlayerListener;
import com.yandex.metrica.YandexMetrica;

import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.telvetro.sdk.DigitalBoxSdk;

public class PlayerService extends Service implements PlayerListener {

	private IRadioStationManagementService radioMS;
	private PropertiesManagementService propertiesMS;
	private FactoryService factory;
	private NotificationCompat.Builder mBuilder;
	private NotificationManager mNotificationManager;
	private NotificationCompat.Builder rbtBuilder;
	private ConnectivityReceiver cr;
	private PowerManager.WakeLock wakeLock;
	private WifiManager.WifiLock wifiLock;
    /**
     * Single thread, so RBT lookups for successive metadata changes run one at a time in
     * submission order; it is created in init only when ads are not turned off.
     */
    private ExecutorService singleLoadRBTContentExecutor;
	private IPlayer player;
	/**
	 * Only one audio-data listener is kept; each setOnAudioDataChangeListener call replaces the
	 * previous one.
	 */
	private ChangeAudioDataListener changeAudioDataListener;

	private static final int NOTIFICATION_ID = 1000;
	/**
	 * A separate id from NOTIFICATION_ID, so the RBT offer never replaces the foreground player
	 * notification.
	 */
	private static final int RBT_NOTIFICATION_ID = 1001;

	/**
	 * When true, broadcasts carry only the source id and not the Parcelable source; it is set from
	 * onBind's owner extra and by the play and play_outer commands.
	 */
	private boolean playForOutApp = false;
	/**
	 * Last metadata seen by onMetaChange; because it starts as "", a first empty metadata string
	 * does not start an RBT lookup.
	 */
	private String currentMeta = "";

	/**
	 * Returned by onBind; each method reads the service's player field, so it sees whatever player
	 * init created most recently.
	 */
	public class PlayerBinder extends Binder {


		public boolean currentSourceIsSong() {
			if (player != null) {
				return player.currentSourceIsSong();
			} else {
				throw new IllegalMonitorStateException("Player not initialized");
			}
		}

		public PlayerMode getPlayerMode() {
			if (player != null) {
				return player.getMode();
			} else {
				throw new IllegalMonitorStateException("Player not initialized");
			}
		}

        @Override
        public boolean isBinderAlive() {
        	// True only when a player exists and its mode is PLAY; a paused, stopped or absent
        	// player reports false.
        	return !(player == null || (!player.getMode().equals(PlayerMode.PLAY)));
        }

        public void setMode(PlayerMode mode) {
            if (player != null) {
				player.setMode(mode);
			} else {
				throw new IllegalMonitorStateException("Player not initialized");
			}
        }

        public void setOnAudioDataChangeListener(
                ChangeAudioDataListener changeListener) {
            changeAudioDataListener = changeListener;
        }

        /**
         * Устанавливаем громкость плеера
         * @param volume
         */
        public void setVolume(final float volume) {
        	// Unlike the other binder methods, this one silently ignores the call while the player
        	// is missing instead of throwing.
        	if (player != null) {
        		player.setVolume(volume);
			}
        }
	}

	public interface ChangeAudioDataListener {

		void audioDataChange(byte[] buffer);
	}

	/**
	 * Pauses playback while the phone rings or a call is active, and calls start when the line
	 * returns to idle.
	 */
	private final PhoneStateListener phoneStateListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:
				// resume playback
				if (player != null) {
					player.start();
				}
				break;
			case TelephonyManager.CALL_STATE_RINGING:
				if (player != null) {
					player.pause();
				}
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				if (player != null) {
					player.pause();
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		// A missing owner extra reads as 0, so any bind without the inner owner value switches
		// broadcasts to id-only mode.
		int owner = intent.getIntExtra("owner", 0);

		playForOutApp = owner != ConnectionParamsHolder.INNER_OWNER;

		return new PlayerBinder();
	}

	@Override
	public void onBreakTimer() {
		// getBroadcastIntents returns fresh Intent objects, so extras put on one broadcast never
		// carry over to the next.
		for (Intent intent : getBroadcastIntents()) {
			intent.putExtra("action", "break_timer");
			sendBroadcast(intent);
		}
	}

	@Override
	public void onChangeAudioData(byte[] buffer) {
		if (changeAudioDataListener != null) {
			changeAudioDataListener.audioDataChange(buffer);
		}
	}

	@Override
	public void onChangeTimerTime(long time) {
		for (Intent intent : getBroadcastIntents()) {
			intent.putExtra("action", "change_timer_time");
			intent.putExtra("time_for_timer_param", time);
			sendBroadcast(intent);
		}
	}

	@Override
	public void onConnection() {
		for (Intent intent : getBroadcastIntents()) {
			intent.putExtra("action", "connection");
			sendBroadcast(intent);
		}
	}

	@Override
	public void onCreate() {
		// init must run first because it sets propertiesMS, which the isFreeAds checks below read.
		init();
		putApplicationToNE();

		wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE))
				.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
						"Radiocent wake lock");
		// The partial wake lock keeps the CPU running for streaming with the screen off, and the
		// Wi-Fi lock keeps the radio up; both stay held until onDestroy.
		wakeLock.acquire();
		wifiLock = ((WifiManager) getSystemService(Context.WIFI_SERVICE))
				.createWifiLock(WifiManager.WIFI_MODE_FULL, "Radiocent wifi lock");
		wifiLock.acquire();
		if(!propertiesMS.isFreeAds()){
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

			// Starts empty so the ad URL is still built when no telephony service exists.
			String imei = "";

			if (tm != null) {
				imei = tm.getDeviceId();
			}

			DigitalBoxSdk.getInstance().onCreate(this);
			// The ad URL is completed with the device id and the Android ID; getAndroidId turns a
			// null Android ID into "".
			DigitalBoxSdk.getInstance().initWithURL(URLHolder.local(
					"https://ad.mail.ru/vast/3364?puid1=374&puid2=1&puid3=1&puid4=2&puid5=1&eid1=interakt&device_id="
							+ imei + "&android_id=" + getAndroidId()));
			DigitalBoxSdk.getInstance().onResume();
			// All four ad events go to the same listener, which switches on the event name.
			DigitalBoxSdk.getInstance().registerListener("ru.telvetro.sdk.event.ad.completed", eventListener);
			DigitalBoxSdk.getInstance().registerListener("ru.telvetro.sdk.event.ad.stopped", eventListener);
			DigitalBoxSdk.getInstance().registerListener("ru.telvetro.sdk.event.ad.load.error", eventListener);
			DigitalBoxSdk.getInstance().registerListener("ru.telvetro.sdk.event.ad.started", eventListener);
		}
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		if(!propertiesMS.isFreeAds()) {
			DigitalBoxSdk.getInstance().unregisterListener(eventListener);
			DigitalBoxSdk.getInstance().destroy();
		}
		// The receivers and the phone listener were registered in init and are removed here before
		// the player is stopped.
		unregisterReceiver(playerBroadcast);
		unregisterReceiver(cr);
		((TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		player.stopService();
		// Cleared so that any later control broadcast goes through checkPlayerLife and builds a
		// fresh player.
		player = null;
		if (singleLoadRBTContentExecutor != null) {
			singleLoadRBTContentExecutor.shutdown();
		}
		// Removes both the player notification and any RBT offer.
		mNotificationManager.cancelAll();

		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
		if (wifiLock != null && wifiLock.isHeld()) {
			wifiLock.release();
		}super.onDestroy();
	}

	@Override
	public void onError(int errorCode) {
		for (Intent intent : getBroadcastIntents()) {
			intent.putExtra("action", "error");
			intent.putExtra("error_code", errorCode);
			sendBroadcast(intent);
		}
	}

	@Override
	public void onLoad(Long percent) {
		for (Intent intent : getBroadcastIntents()) {
			intent.putExtra("action", "load");
			intent.putExtra("load_percen", percent);
			sendBroadcast(intent);
		}
	}

	/**
	 * Рассылаем новую информацию о треке и обновляем уведомление
	 * @param source
	 * @param meta
     */
	@Override
	public void onMetaChange(IPlayable source, String meta) {
		if (player != null) {
			for (Intent intent : getBroadcastIntents()) {
				intent.putExtra("action", "change_meta");
				intent.putExtra("meta_info", meta);
				// The Parcelable source is attached only for in-app clients; the id extra below is
				// added for any IDomainObject source in either mode.
				if (!playForOutApp) {
					intent.putExtra("source_param", source);
				}
				if (source instanceof IDomainObject) {
					intent.putExtra("source_id_param",
							((IDomainObject) source).getId());
				}
				intent.putExtra("time_for_timer_param",
						player.getBaseForTimer());
				sendBroadcast(intent);
			}
			// The rebuilt notification shows the metadata text with a Stop action, and
			// setNotificationAreaClickable posts it as the foreground notification.
			mBuilder = new NotificationCompat.Builder(this)
					.addAction(R.drawable.ic_action_stop_notification,
							getString(R.string.stop_action),
							getStopPendingIntent())
					.setSmallIcon(R.drawable.ic_stat_logo)
					.setContentTitle(getString(R.string.radiocent_app_name))
					.setContentText(meta);

			setNotificationAreaClickable(mBuilder);	
			// Only a changed metadata string triggers a lookup, so repeated callbacks with the
			// same text do not queue duplicate RBT requests.
			if(!currentMeta.equals(meta)) {
				if(!propertiesMS.isFreeAds()){
					singleLoadRBTContentExecutor.execute(new LoaderRBTContent(meta, rbtContentLoadListener,
							getApplicationContext()));
				}
				currentMeta = meta;
			}
		}
	}

	@Override
	public void onPauseTimer() {
		for (Intent intent : getBroadcastIntents()) {
			intent.putExtra("action", "pause_timer");
			sendBroadcast(intent);
		}
	}

	@Override
	public void onPlay(IPlayable source) {
		// Does nothing if either the source or the player is null.
		if (source != null && player != null) {
			for (Intent intent : getBroadcastIntents()) {
				intent.putExtra("action", "play");
				if (!playForOutApp) {
					intent.putExtra("source_param", source);
				}
				if (source instanceof IDomainObject) {
					intent.putExtra("source_id_param",
							((IDomainObject) source).getId());
				}
				// Falls back to the current elapsedRealtime when the player has no timer base yet,
				// so receivers always get a usable timer start.
				intent.putExtra(
						"time_for_timer_param",
						player.getBaseForTimer() == null ? SystemClock
								.elapsedRealtime() : player.getBaseForTimer()
								.longValue());
				sendBroadcast(intent);
			}
			// Drops the previous foreground state and notification before
			// setNotificationAreaClickable starts foreground again with the new source name.
			stopForeground(true);
			mBuilder = new NotificationCompat.Builder(this)
					.addAction(R.drawable.ic_action_stop_notification,
							getString(R.string.stop_action),
							getStopPendingIntent())
					.setSmallIcon(R.drawable.ic_stat_logo)
					.setContentTitle(getString(R.string.radiocent_app_name))
					.setContentText(source.getName());

			setNotificationAreaClickable(mBuilder);
		}
	}

	@Override
	public void onProgressChange(Long percent) {
		for (Intent intent : getBroadcastIntents()) {
			intent.putExtra("action", "change_progress");
			intent.putExtra("load_percen", percent);
			sendBroadcast(intent);
		}
	}

	@Override
	public void onRecSongDone() {
		for (Intent intent : getBroadcastIntents()) {
			intent.putExtra("action", "rec_song_done");
			sendBroadcast(intent);
		}
	}

	@Override
	public void onRecStart() {
		for (Intent intent : getBroadcastIntents()) {
			intent.putExtra("action", "rec_start");
			sendBroadcast(intent);
		}
	}

	@Override
	public void onRecStop() {
		for (Intent intent : getBroadcastIntents()) {
			intent.putExtra("action", "rex_stop");
			sendBroadcast(intent);
		}
	}

	@Override
	public void onRefreshSource() {
		for (Intent intent : getBroadcastIntents()) {
			intent.putExtra("action", "refresh_source");
			sendBroadcast(intent);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent arrives when the system restarts the service after killing it;
		// START_STICKY then asks for another restart.
		if (intent != null) {
			String action = intent.getStringExtra("action");
			// An intent without an action does nothing here.
			if (StringUtils.isEmpty(action)) {
				return super.onStartCommand(intent, flags, startId);
			}
			if (action.equals("play")) {
				playForOutApp = false;
				long date = intent.getLongExtra("date", new Date().getTime());
				// Requests older than five minutes (1000 * 60 * 5 = 300000 ms) are dropped, for
				// example a play stamped 6 minutes ago. A missing date defaults to now and always
				// passes.
				if (new Date().getTime() - date > 1000 * 60 * 5) {
					return Service.START_NOT_STICKY;
				}
				IPlayable source = intent.getParcelableExtra("source_param");
				printDebug(source);
				try {
					player.play(source);
				} catch (PlayException e) {
					e.printStackTrace();
				}
			}else if (action.equals("play_outer")) {
				// Outer clients send a station id rather than a Parcelable; the station is looked
				// up through the radio station service before playing.
				playForOutApp = true;
				long date = intent.getLongExtra("date", new Date().getTime());
				if (new Date().getTime() - date > 1000 * 60 * 5) {
					return Service.START_NOT_STICKY;
				}
				String id = intent.getStringExtra("source_param");
				printDebug(id);				
				IRadioStation source = radioMS.getRadioStationById(id);				
				try {
					player.play(source);
				} catch (PlayException e) {
					e.printStackTrace();
				}
			} else if (action.equals("stop")) {
				player.stop();
			} else if (action.equals("stop_service")) {
				// Stops playback first, then ends the service, which leads to onDestroy.
				player.stop();
				stopSelf();
			}
			// Any non-empty action, known or not, asks the system to redeliver this intent if the
			// service is killed.
			return Service.START_REDELIVER_INTENT;
		}
		return Service.START_STICKY;
	}

	@Override
	public void onStop() {
		for (Intent intent : getBroadcastIntents()) {
			intent.putExtra("action", "stop");
			sendBroadcast(intent);
		}
		// Leaves foreground but keeps the notification; it is then replaced by an ongoing one that
		// has no Stop action and opens NotificationClickActivity on tap.
		stopForeground(false);
		mBuilder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.ic_stat_logo)
				.setContentTitle(getString(R.string.radiocent_app_name))
				.setOngoing(true);
		mBuilder.setContentIntent(getNotificationPandingIntent());
		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	}

	/**
	 * Проверяем, что плеер запущен, в противном случае - инициализируем
	 */
	private void checkPlayerLife() {
		// Rebuilds the player and re-runs all of init's setup when onDestroy has cleared it.
		if (player == null) {
			init();
		}
	}

	/**
	 * Возвращает список интентов для активити и виджета.
	 */
	private Intent[] getBroadcastIntents() {
		// One intent targets the main screen and one the widget; every listener callback
		// broadcasts both.
		Intent inMain = new Intent("ru.itva.radiocent.lite.MainActivity");
		Intent inWidget = new Intent("ru.itva.radiocent.lite.widget");
		return new Intent[] { inMain, inWidget };
	}

	private int[] getEQParams() {
		// Six equalizer bands in a fixed order; refreshEQ and Player.getInstance receive them in
		// this same order.
		int[] eqParams = { propertiesMS.getEQParam(100),
				propertiesMS.getEQParam(310), propertiesMS.getEQParam(600),
				propertiesMS.getEQParam(1000), propertiesMS.getEQParam(5000),
				propertiesMS.getEQParam(13000) };
		return eqParams;
	}

	private PendingIntent getNotificationPandingIntent() {
		Intent notificationIntent = new Intent(getApplicationContext(),
				NotificationClickActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		return contentIntent;
	}

	private PendingIntent getSetupRBTPendingIntent(final RBTContent content) {
		// Opens the ordering page for the found content, identified by its id.
		Intent notificationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://r.interakt.ru/order.php?content_id="+content.getId()+"&extra=radiocent_mobile&partner=interakt"));
		PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0,
				notificationIntent, PendingIntent.FLAG_IMMUTABLE);
		return contentIntent;
	}

	private PendingIntent getStopPendingIntent() {
		Intent stopIntent = new Intent(getApplicationContext(),
				PlayerService.class);
		stopIntent.putExtra("action", "stop");
		// Request code 0 with FLAG_UPDATE_CURRENT, so an existing PendingIntent for this service
		// is updated with the stop extra.
		return PendingIntent.getService(getApplicationContext(), 0, stopIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private PendingIntent getStopServicePendingIntent() {
		Intent stopIntent = new Intent(getApplicationContext(),
				PlayerService.class);
		stopIntent.putExtra("action", "stop_service");
		return PendingIntent.getService(getApplicationContext(), 0, stopIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private void init() {
		factory = FactoryService.getInstance(getApplicationContext());
		propertiesMS = factory.getPropertiesMS();
		radioMS = factory.getRadioStationMS();
		// The RBT executor exists only when ads are not turned off, matching the isFreeAds check
		// in onMetaChange.
		if(!propertiesMS.isFreeAds()) {
			singleLoadRBTContentExecutor = Executors.newSingleThreadExecutor();
		}
		// Reverb is mapped as ln(value / 20) * 20, so 20 gives 0, 40 gives about 13.86, and 0 is
		// special-cased to -96 to avoid log(0).
		player = Player.getInstance(getApplicationContext(), null,
				getEQParams(), (float) (propertiesMS.getEQReverb() != 0
						? Math.log(propertiesMS.getEQReverb() / 20.0) * 20.0 : -96.0));
		player.setNetBuffer(propertiesMS.getNetBuffer());
		// From here on the player's events come back through this service's PlayerListener
		// methods.
		player.setListener(this);

		player.startService();
		// The saved volume is a 0–100 percentage scaled to 0–1, for example 75 becomes 0.75.
		player.setVolume(propertiesMS.getCurrentVolume() / 100f);

		cr = new ConnectivityReceiver(player);
		IntentFilter filter = new IntentFilter(
				"android.net.conn.CONNECTIVITY_CHANGE");
		registerReceiver(cr, filter);

		IntentFilter playerBroadCastFilter = new IntentFilter(
				"ru.itva.radiocent.lite.PlayerService");
		registerReceiver(playerBroadcast, playerBroadCastFilter);

		final TelephonyManager tm = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
		// The phone listener is registered here and removed in onDestroy with LISTEN_NONE.
		tm.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);


	}

	private void printDebug(Object message) {
	}

	private void putApplicationToNE() {
		// Prepares an ongoing notification builder and the notification manager; nothing is posted
		// until a player callback needs it.
		mBuilder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.ic_stat_logo)
				.setContentTitle(getString(R.string.radiocent_app_name))
				.setOngoing(true);
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private void setNotificationAreaClickable(NotificationCompat.Builder builder) {
		builder.setContentIntent(getNotificationPandingIntent());
		// Each call posts the builder's notification as the foreground notification under
		// NOTIFICATION_ID, replacing the previous one.
		startForeground(NOTIFICATION_ID, builder.build());
	}

	/**
	 * Handles control actions sent on the service's own broadcast action; each branch first
	 * ensures a player exists.
	 */
	private final BroadcastReceiver playerBroadcast = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String action = intent.getStringExtra("action");
				if (!StringUtils.isEmpty(action)) {
					if (action.equals("refresh_proxy")) {
						checkPlayerLife();
						player.changeProxyServerPreferences();
					} else if (action.equals("refresh_eq")) {
						checkPlayerLife();
						int[] eqParams = getEQParams();
						// Uses the same reverb mapping as init: 0 gives -96, otherwise ln(value /
						// 20) * 20.
						float reverb = propertiesMS.getEQReverb() == 0 ? -96.0f
								: (float) (Math.log(propertiesMS.getEQReverb() / 20.0) * 20);
						player.refreshEQ(eqParams, reverb);
					} else if (action.equals("play")) {
						checkPlayerLife();
						IPlayable source = intent.getParcelableExtra("source_param");
						try {
							player.play(source);
						} catch (PlayException e) {
							e.printStackTrace();
						}
					} else if (action.equals("stop")) {
						checkPlayerLife();
						player.stop();
					} else if (action.equals("start_connection")) {
						checkPlayerLife();
						player.refreshUIInfo();
					} else if (action.equals("seekbar_change")) {
						checkPlayerLife();
						// The seek position arrives in the load_percen extra and defaults to 0.
						int seekValue = intent.getIntExtra("load_percen", 0);
						printDebug("Seek percent " + seekValue);
						player.rewind(seekValue);
					} else if (action.equals("set_rec_mode")) {
						checkPlayerLife();
						String recMode = intent.getStringExtra("rec_mode");
						if (!StringUtils.isEmpty(recMode)) {
							RecMode.valueOf(recMode);
						}
					} else if (action.equals("set_net_buffer_lenght")) {
						checkPlayerLife();
						// The buffer length arrives in the rec_mode int extra; -1 means the extra
						// is absent, and the buffer is then left unchanged.
						int netBufferLenght = intent.getIntExtra("rec_mode", -1);
						if (netBufferLenght != -1) {
							player.setNetBuffer(netBufferLenght);
						}
					}else if(action.equals("player_pause")){
                        checkPlayerLife();
                        player.pause();
                    }else if(action.equals("player_start")){
                        checkPlayerLife();
                        player.start();
                    }
				}
			}
		};
	};

    private LoaderRBTContent.LoadRBTContentListener rbtContentLoadListener = new LoaderRBTContent.LoadRBTContentListener() {
        @Override
        public void rbtContentAvailable(RBTContent rbtSong) {
            if(rbtSong != null){
                // The found artist and name are sent as a small JSON object with the metrics
                // event.
                String location = "{\"Found content\":\""+rbtSong.getArtist()+"-"+rbtSong.getName()+"\"}";
                YandexMetrica.reportEvent("RBT",location);
                for (Intent intent : getBroadcastIntents()) {
                    intent.putExtra("action", "found_rbt_content");
                    if (!playForOutApp) {
                        intent.putExtra("source_param", rbtSong);
                    }
                    sendBroadcast(intent);
                }
                // Auto-cancel removes the offer once it is tapped; tapping opens the order page
                // built by getSetupRBTPendingIntent.
                rbtBuilder = new NotificationCompat.Builder(getApplicationContext())
                        .setSmallIcon(R.drawable.ic_stat_logo)
                        .setContentTitle(getString(R.string.rbt_text))
                        .setContentText(rbtSong.getArtist() + " - " + rbtSong.getName()).setAutoCancel(true);
                rbtBuilder.setContentIntent(getSetupRBTPendingIntent(rbtSong));
                mNotificationManager.notify(RBT_NOTIFICATION_ID, rbtBuilder.build());
            }
        }

        @Override
        public void rbtContentNotAvailable() {
            for (Intent intent : getBroadcastIntents()) {
                intent.putExtra("action", "not_found_rbt_content");
                sendBroadcast(intent);
            }
            // Clears any offer left from a previous track, so it does not outlive its metadata.
            mNotificationManager.cancel(RBT_NOTIFICATION_ID);
        }
    };

	private String getAndroidId() {
		String s = Settings.Secure.getString(getContentResolver(),
				Settings.Secure.ANDROID_ID);
		return s == null ? "" : s;
	}

	private DigitalBoxSdk.EventListener eventListener = new DigitalBoxSdk.EventListener() {
		@Override
		public void onEventTriggered(String event) {

			switch (event) {
				case "ru.telvetro.sdk.event.ad.completed":
				case "ru.telvetro.sdk.event.ad.stopped":
				case "ru.telvetro.sdk.event.ad.load.error":
					// When an ad completes, stops or fails to load, the saved volume percentage is
					// restored, for example 50 gives 0.5.
					player.setVolume(propertiesMS.getCurrentVolume() / 100f);
					break;
				case "ru.telvetro.sdk.event.ad.started":
					// The player is muted while an ad plays.
					player.setVolume(0);
					break;

			}
		}
	};

}

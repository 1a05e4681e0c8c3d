/*
 * Shows the alarm screen when an alarm fires. It checks which alarm started it, sets the music
 * volume and starts that alarm's radio station through PlayerUtils. It also schedules a fallback
 * check that plays an alarm song or a base alarm sound if the player is still stopped. While
 * resumed it binds to PlayerService, listens to its broadcasts to show the current source and
 * track, and refreshes a clock once a minute. The user stops the alarm by dragging the main circle
 * onto the stop area, or with a button on older Android versions; either way PlayerService is told
 * to stop and the activity finishes.
 */
package com.ixdalio.radiocent.view;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.DragEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdalio.radiocent.R;
import com.ixdalio.radiocent.domain.IPlayable;
import com.ixdalio.radiocent.domain.IRadioStation;
import com.ixdalio.radiocent.domain.ISong;
import com.ixdalio.radiocent.impl.domain.Alarm;
import com.ixdalio.radiocent.impl.player.Player;
import com.ixdalio.radiocent.impl.player.PlayerMode;
import com.ixdalio.radiocent.impl.player.PlayerService;
import com.ixdalio.radiocent.impl.player.PlayerUtils;
import com.ixdalio.radiocent.impl.service.AlarmManagementService;
import com.ixdalio.radiocent.impl.service.FactoryService;
import com.ixdalio.radiocent.impl.service.PropertiesManagementService;
import com.ixdalio.radiocent.impl.utils.ActivityUtils;
import com.ixdalio.radiocent.impl.utils.StringUtils;
import com.ixdalio.radiocent.impl.utils.TypeFaceUtils;
import com.ixdalio.radiocent.service.IRadioStationManagementService;
import com.ixdalio.radiocent.service.ISongManagementService;
import com.ixdalio.radiocent.view.fragment.alarm.AlarmUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import ru.obnolio.utilcommons.DisplayUtils;

public class AlarmActivity extends ActionBarActivity {

    /**
     * Intent extra holding the id of the alarm that fired; when it is absent onCreate reads -1 and
     * falls back to the single alarm kept in the properties service.
     */
    public static final String PARAM_ALARM_ID = "alarm_id";

    /**
     * Services taken from FactoryService in onCreate; propertiesMS also stores whatever source the
     * player reports as current.
     */
    private IRadioStationManagementService radioMS;
    protected ISongManagementService songMS;
    private PropertiesManagementService propertiesMS;
    private AlarmManagementService alarmMS;

    private AlarmManager alarmManager;

    private LinearLayout mainBlock;
    private LinearLayout stopBlock;

    /**
     * Set only by playerServiceConnection once the bind succeeds; checkAlarm treats null as not
     * yet connected and retries.
     */
    protected PlayerService.PlayerBinder playerBinder;
    protected boolean playerServiceBound;

    private TextView currentTime;

    private TextView currentSourceTV;
    private TextView currentSongTV;

    private Timer refreshCurrentTimeTimer;

    /**
     * Created only when checkAlarm plays the base alarm URI, so clickStopAlarm checks it for null
     * before stopping and releasing it.
     */
    private MediaPlayer mediaPlayer;

    /**
     * Keeps the binder from PlayerService so checkAlarm can ask for the player mode; on disconnect
     * only the bound flag is cleared, while playerBinder keeps its last value.
     */
    private final ServiceConnection playerServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            playerBinder = (PlayerService.PlayerBinder)binder;
            playerServiceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            playerServiceBound = false;
        }
    };

    /**
     * Receives PlayerService state broadcasts, registered in connectToPlayerService, and mirrors
     * them into the two title views; the action name comes in the action extra, and an empty or
     * unlisted action does nothing.
     */
    private final BroadcastReceiver playerBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getStringExtra("action");
                if (!StringUtils.isEmpty(action)) {
                    try {
                        // A new source started: it is remembered as current, its name is shown and
                        // the track line is cleared; only radio stations are also added to the
                        // listening history.
                        if (action.equals("play")) {
                            IPlayable currentSource = intent.getParcelableExtra("source_param");
                            if (currentSource != null) {
                                propertiesMS.setCurrentSource(currentSource);
                                if (currentSource instanceof IRadioStation){
                                    IRadioStation rs = (IRadioStation)currentSource;
                                    currentSourceTV.setText(rs.getName());
                                    currentSongTV.setText("");
                                    radioMS.addHistory(rs);
                                } else if (currentSource instanceof ISong) {
                                    currentSourceTV.setText(currentSource.getName());
                                    currentSongTV.setText("");
                                }
                            }
                        } else if (action.equals("stop")) {
                            currentSourceTV.setText("");
                            currentSongTV.setText("");
                        } else if (action.equals("load")) {
                            // Loading and connecting both clear the source line and show a status
                            // string where the track title goes.
                            currentSourceTV.setText("");
                            currentSongTV.setText(R.string.loading);
                        } else if (action.equals("break_timer")) {

                        } else if (action.equals("connection")) {
                            currentSourceTV.setText("");
                            currentSongTV.setText(R.string.connecting);
                        } else if (action.equals("error")) {
                            // Only the error codes listed below show a toast, each with its own
                            // string resource; a missing code reads as -1 and, like any other
                            // unlisted code, shows nothing.
                            int errorCode = intent.getIntExtra("error_code", -1);
                            Toast toast;
                            switch (errorCode) {
                                case Player.ERROR_NETWORK :
                                    toast = Toast.makeText(getBaseContext(), getString(R.string.network_error), Toast.LENGTH_SHORT);
                                    toast.show();
                                    break;
                                case Player.ERROR_RECORD_IS_IMPOSIBLE :
                                    toast = Toast.makeText(getBaseContext(), getString(R.string.record_is_imposible), Toast.LENGTH_SHORT);
                                    toast.show();
                                    break;
                                case Player.ERROR_NEED_PLAY_RADIO :
                                    toast = Toast.makeText(getBaseContext(), getString(R.string.need_start_radio), Toast.LENGTH_SHORT);
                                    toast.show();
                                    break;
                                case Player.ERROR_RECORD :
                                    toast = Toast.makeText(getBaseContext(), getString(R.string.error_save_song), Toast.LENGTH_SHORT);
                                    toast.show();
                                    break;
                            }
                        } else if (action.equals("change_meta")) {
                            // Track metadata changed: the source is stored again, and the views
                            // are rewritten unless the new metadata text equals what the track
                            // line already shows.
                            IPlayable currentSource = intent.getParcelableExtra("source_param");
                            if (currentSource != null) {
                                propertiesMS.setCurrentSource(currentSource);
                                String metaInfo = intent.getStringExtra("meta_info");
                                if (metaInfo != null && metaInfo.equals(currentSongTV.getText().toString())) {
                                    // ничего не делаем
                                } else {
                                    currentSourceTV.setText(currentSource.getName());

                                    // Metadata is shown as the track only when it is non-empty and
                                    // differs from the source name, so a stream that reports its
                                    // own name as the title leaves the track line blank.
                                    if (!StringUtils.isEmpty(metaInfo) && !metaInfo.equals(currentSource.getName())) {
                                        currentSongTV.setText(metaInfo);
                                    } else {
                                        currentSongTV.setText("");
                                    }
                                }
                            }
                        } else if (action.equals("pause_timer")) {

                        } else if (action.equals("change_progress")) {

                        } else if (action.equals("rec_song_done")) {

                        } else if (action.equals("rec_start")) {

                        } else if (action.equals("rex_stop")) {

                        } else if (action.equals("refresh_source")) {

                        } else if (action.equals("change_timer_time")) {

                        }
                    } catch (NullPointerException e) { }
                }
            }
        }
    };

    /**
     * Runs checkAlarm on the main thread; onCreate posts it once, 20 seconds after a first start.
     */
    private Handler sleepHandler = new Handler();
    /**
     * Fallback run after the station has had time to start. If the player is still stopped, it
     * plays the base alarm URI from the properties with a local MediaPlayer, or the stored alarm
     * song when no base alarm is set or it fails to play. Without a binder it connects and tries
     * again after 10 seconds, so it keeps retrying until the service is bound. Once bound it runs
     * a single time and does not repost itself.
     */
    private final Runnable checkAlarm = new Runnable() {
        @Override
        public void run() {
            try {
                if (playerBinder == null) {
                    connectToPlayerService();
                    sleepHandler.postDelayed(checkAlarm,10000);
                } else {
                    // Only a STOPPED player triggers the fallback; if the station started in
                    // onCreate is playing, loading or in any other mode, nothing happens.
                    if (playerBinder.getPlayerMode().equals(PlayerMode.STOPPED)) {
                        String baseAlarm = propertiesMS.getBaseAlarm();
                        if (baseAlarm == null) {
                            PlayerUtils.playSource(songMS.getAlarmSong(), AlarmActivity.this);
                        } else {
                            mediaPlayer = new MediaPlayer();
                            mediaPlayer.setDataSource(getApplicationContext(), Uri.parse(baseAlarm));
                            // prepare() is synchronous, so the sound is ready before start(); a
                            // bad URI or unreadable file lands in the IllegalArgumentException,
                            // SecurityException or IOException handlers below, which play the
                            // alarm song instead.
                            mediaPlayer.prepare();
                            mediaPlayer.start();
                        }
                    }
                }
            } catch (NullPointerException e) {
                PlayerUtils.playSource(songMS.getAlarmSong(), AlarmActivity.this);
                e.printStackTrace();
            } catch (IllegalMonitorStateException e) {
                PlayerUtils.playSource(songMS.getAlarmSong(), AlarmActivity.this);
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                PlayerUtils.playSource(songMS.getAlarmSong(), AlarmActivity.this);
                e.printStackTrace();
            } catch (SecurityException e) {
                PlayerUtils.playSource(songMS.getAlarmSong(), AlarmActivity.this);
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                PlayerUtils.playSource(songMS.getAlarmSong(), AlarmActivity.this);
                e.printStackTrace();
            }
        }
    };

    /**
     * Stops the alarm. It sends the stop_service action to PlayerService through startService,
     * stops and releases the local MediaPlayer if the base alarm was playing, then finishes. The
     * View parameter is never read, so the drop path calls it with null.
     */
    public void clickStopAlarm(View v) {
        Intent serviceIntent = new Intent(getApplicationContext(), PlayerService.class);
        serviceIntent.putExtra("action", "stop_service");
        startService(serviceIntent);
        if (mediaPlayer != null) {
            try {
                // A base alarm that failed to prepare has nothing to stop and throws here.
                mediaPlayer.stop();
            } catch (IllegalStateException e) {}
            mediaPlayer.release();
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept for AlarmUtils.enableAlarm, which onCreate calls again for a repeating alarm.
        alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

        // The support action bar is hidden; the Toolbar from the layout, with alarm_menu inflated,
        // takes its place.
        getSupportActionBar().hide();

        FactoryService fs = FactoryService.getInstance(getApplicationContext());
        propertiesMS = fs.getPropertiesMS();
        radioMS = fs.getRadioStationMS();
        songMS = fs.getSongMS();
        alarmMS = AlarmManagementService.getInstance(getApplicationContext());

        setContentView(R.layout.alarm_activity_layout);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.alarm_menu);
        toolbar.setOnMenuItemClickListener(toolbarClickListener);

        mainBlock = (LinearLayout)findViewById(R.id.mainBlock);

        DisplayMetrics dm = DisplayUtils.getDisplayMetrics(getApplicationContext());

        RelativeLayout.LayoutParams mainBlockLP;
        // Before Honeycomb the main circle is a square as wide as the screen; later it is a square
        // half the screen height, e.g. 1920 pixels high gives 960 by 960.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            mainBlockLP = new RelativeLayout.LayoutParams(dm.widthPixels,dm.widthPixels);
        } else {
            final int height = (dm.heightPixels/2);
            mainBlockLP = new RelativeLayout.LayoutParams(height,height);
        }
        mainBlockLP.addRule(RelativeLayout.BELOW, R.id.toolbar);
        mainBlockLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
        mainBlock.setLayoutParams(mainBlockLP);

        // Drag and drop (startDrag, OnDragListener) exists only from Honeycomb on, so the
        // drag-to-stop gesture is set up only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mainBlock.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(final View v, MotionEvent event) {
                    switch (event.getAction()) {
                        // Pressing the circle starts a drag at once, carrying a plain-text clip
                        // that the stop area never reads; it reacts only to the drag events
                        // themselves.
                        case MotionEvent.ACTION_DOWN:
                            ClipData.Item item = new ClipData.Item("stop-radio");
                            ClipData data = new ClipData("stop-radio", new String[] {ClipDescription.MIMETYPE_TEXT_PLAIN}, item);
                            View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(v);
                            v.startDrag(data, shadowBuilder, null, 0);
                            return true;
                        default: return false;
                    }
                }
            });
        }

        stopBlock = (LinearLayout)findViewById(R.id.stopBlock);

        // Older versions show a stop button instead of the drag target.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            Button stopBtn = (Button)findViewById(R.id.stopBtn);
            TypeFaceUtils.setNormalType(stopBtn, getAssets());
            stopBtn.setVisibility(View.VISIBLE);
        } else {
            // Stop area size from the screen height: 1920 pixels gives width (int)(1920 / 2.1) =
            // 914 and height (int)(914 / 3.2) = 285.
            final int width = (int)(dm.heightPixels / 2.1);
            final int h = (int)(width / 3.2);
            RelativeLayout.LayoutParams stopBlockLP = new RelativeLayout.LayoutParams(width,h);
            stopBlockLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            stopBlockLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
            stopBlock.setLayoutParams(stopBlockLP);

            stopBlock.setOnDragListener(new View.OnDragListener() {
                // Whether the drag is currently over the stop area; on drag end it decides whether
                // the circle is shown again.
                private boolean entered = false;
                @Override
                public boolean onDrag(View v, DragEvent event) {
                    switch (event.getAction()) {
                        case DragEvent.ACTION_DRAG_STARTED:
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The circle is hidden while dragged, so only the drag shadow
                                    // moves on screen.
                                    mainBlock.setVisibility(View.INVISIBLE);
                                }
                            });
                            // Returning true for ACTION_DRAG_STARTED is what makes the stop area
                            // receive the later events of this drag, including the drop.
                            return true;
                        case DragEvent.ACTION_DRAG_ENDED:
                            // A drag released outside the stop area restores the circle and the
                            // normal background; released inside, the drop has already called
                            // clickStopAlarm and the activity is finishing.
                            if (!entered){
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mainBlock.setVisibility(View.VISIBLE);
                                        stopBlock.setBackgroundResource(R.drawable.alarm_circle_area);
                                    }
                                });
                            }
                            return true;
                        case DragEvent.ACTION_DRAG_ENTERED:
                            entered = true;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    stopBlock.setBackgroundResource(R.drawable.alarm_circle_area_active);
                                }
                            });
                            return true;
                        case DragEvent.ACTION_DRAG_EXITED:
                            entered = false;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    stopBlock.setBackgroundResource(R.drawable.alarm_circle_area);
                                }
                            });
                            return true;
                        case DragEvent.ACTION_DRAG_LOCATION:
                            return true;
                        // Dropping on the stop area stops the alarm the same way as the button.
                        case DragEvent.ACTION_DROP:
                            clickStopAlarm(null);
                            return true;
                        default: return false;
                    }
                }
            });
        }

        TextView appName = (TextView)findViewById(R.id.appName);
        TypeFaceUtils.setNormalType(appName, getAssets());

        TextView alarmTime = (TextView)findViewById(R.id.alarmTime);
        TypeFaceUtils.setNormalType(alarmTime,getAssets());

        currentTime = (TextView)findViewById(R.id.currentTime);
        // currentTimeFormat is a field initialised when the object is built, so it is ready here
        // even though it is declared further down.
        currentTime.setText(currentTimeFormat.format(new Date()));
        TypeFaceUtils.setNormalType(currentTime,getAssets());

        currentSourceTV = (TextView)findViewById(R.id.currentSourceTitle);
        TypeFaceUtils.setBoldType(currentSourceTV,getAssets());

        currentSongTV = (TextView)findViewById(R.id.currentSongTitle);
        TypeFaceUtils.setNormalType(currentSongTV, getAssets());

        // A null bundle means a first start, not a recreation, so the alarm checks, bookkeeping
        // and playback run once per firing.
        if (savedInstanceState == null) {

            // -1 when the extra is missing, which selects the single alarm stored in the
            // properties.
            Integer alarmId = getIntent().getIntExtra(PARAM_ALARM_ID, -1);

            Alarm alarm = null;
            // Проверка на активность будильника
            if (alarmId != -1) {
                alarm = alarmMS.getAlarmById(alarmId);
                // An alarm that has been deleted or switched off since it was scheduled closes the
                // screen without playing.
                if (alarm == null || !alarm.isActive()) {
                    finish();
                    return;
                }
                AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                // Applies the alarm's volume to the music stream; flag 0 shows no system volume
                // UI.
                am.setStreamVolume(AudioManager.STREAM_MUSIC, alarm.getVolume(), 0);
            }

            // Выбираем источник, который будет играть
            String stationId = null;

            if (alarm == null) {
                // The properties alarm rings only while it is switched on there.
                if (!propertiesMS.isAlarmOn()) {
                    finish();
                    return;
                }

                Integer alarmHour = propertiesMS.getAlarmHour();
                Integer alarmMinute = propertiesMS.getAlarmMinute();
                // Zero-padded HH:MM text, e.g. hour 7 and minute 5 give 07:05.
                alarmTime.setText((alarmHour<10?"0":"")+alarmHour+":"+(alarmMinute<10?"0":"")+alarmMinute);
            } else {
                if (!StringUtils.isEmpty(alarm.getName()))
                    toolbar.setTitle(alarm.getName());
                if (!StringUtils.isEmpty(alarm.getDescription()))
                    toolbar.setSubtitle(alarm.getDescription());

                // The alarm's own station; the properties alarm source is used only when this
                // stays null.
                stationId = alarm.getStation().getId();
                alarmTime.setText((alarm.getHour()<10?"0":"")+alarm.getHour()+":"+(alarm.getMinute()<10?"0":"")+alarm.getMinute());

                // A one-off alarm is switched off and saved so it does not count as active again.
                // A repeating alarm not set for all days is passed to AlarmUtils.enableAlarm
                // again. An every-day repeat is left untouched here.
                if (!alarm.isRepeat()) {
                    alarm.setActive(false);
                    alarmMS.saveAlarm(alarm);
                } else if (alarm.isRepeat() && !alarm.isAllDays()) {
                    AlarmUtils.enableAlarm(alarm, getApplicationContext(), alarmManager);
                }

            }

            if (stationId == null)
                stationId = propertiesMS.getAlarmSource();

            // With no station at all nothing starts here, and only the checkAlarm fallback can
            // make a sound.
            if (stationId != null) {
                IPlayable source = radioMS.getRadioStationById(stationId);
                PlayerUtils.playSource(source, this);
            }

            // Gives the station 20 seconds to start before checkAlarm looks at the player mode.
            sleepHandler.postDelayed(checkAlarm, 20000);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving for good, by the stop gesture or the back key, drops the pending fallback and
        // the base alarm; a recreation keeps both.
        if (isFinishing()) {
            sleepHandler.removeCallbacks(checkAlarm);
            if (mediaPlayer != null) mediaPlayer.release();
        }
    }

    @Override
    protected void onPause() {
        // Undoes onResume; the receiver, the service binding and the clock timer are all created
        // again there.
        super.onPause();

        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered; that case is ignored.
            unregisterReceiver(playerBroadcast);
        } catch (IllegalArgumentException e) {}
        unbindService(playerServiceConnection);

        // A cancelled Timer cannot take new tasks, which is why onResume builds a fresh one each
        // time.
        refreshCurrentTimeTimer.cancel();
        refreshCurrentTimeTimer.purge();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is registered before updateUIFromPlayer broadcasts, so any reply from
        // PlayerService reaches playerBroadcast.
        connectToPlayerService();
        updateUIFromPlayer();

        refreshCurrentTimeTimer = new Timer();

        // First tick on the next whole minute, then every 60000 ms; e.g. resumed at 10:15:42, the
        // first update runs at 10:16:00.
        Calendar now = Calendar.getInstance();
        now.add(Calendar.MINUTE,1);
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);

        refreshCurrentTimeTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Timer tasks run on the timer's own thread, so the view update is posted to the
                // UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        currentTime.setText(currentTimeFormat.format(new Date()));
                    }
                });
            }
        }, now.getTime(), 1000*60);
    }

    /**
     * Registers playerBroadcast for the ru.itva.radiocent.lite.MainActivity action and binds
     * PlayerService, creating it if needed. The binder arrives later, asynchronously, in
     * playerServiceConnection. Any exception from bindService is swallowed.
     */
    private void connectToPlayerService() {
        IntentFilter playerBroadCastFilter = new IntentFilter("ru.itva.radiocent.lite.MainActivity");
        registerReceiver(playerBroadcast,playerBroadCastFilter);
        Intent serviceIntent = new Intent(getApplicationContext(), PlayerService.class);
        try {
            bindService(serviceIntent, playerServiceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {}
    }

    /**
     * Sends the start_connection action as a broadcast on the PlayerService action string;
     * playerBroadcast is where replies on its own action are handled.
     */
    private void updateUIFromPlayer() {
        Intent intent = new Intent("ru.itva.radiocent.lite.PlayerService");
        intent.putExtra("action", "start_connection");
        sendBroadcast(intent);
    }

    /**
     * 24-hour time followed by day.month.year, used for the clock at start and on each minute
     * tick. SimpleDateFormat is not thread-safe, but here it is used only on the main thread.
     */
    private SimpleDateFormat currentTimeFormat = new SimpleDateFormat("HH:mm / dd.MM.yyyy");

    /**
     * The radio item opens the main activity through ActivityUtils without finishing this screen;
     * false is returned for every item.
     */
    private Toolbar.OnMenuItemClickListener toolbarClickListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.radioItem :
                    ActivityUtils.openMainActivity(AlarmActivity.this, propertiesMS);
                    break;
            }
            return false;
        }
    };
}

/*
 * Runs the main player screen: the current station or song, the play/stop, bookmark, share, timer
 * and equalizer buttons, volume and bitrate controls, a spectrum visualizer and, in layouts that
 * have them, a tabbed source list, an RBT offer block and an ad block. Services come from
 * FactoryService in init(), which onCreate calls before any view work. Playback commands go out
 * through PlayerUtils and broadcasts, and the now-playing UI is changed only by the player
 * service's state broadcasts, received in playerBroadcast. Receivers, the player binding and the
 * ad listeners are registered in onResume and released in onPause, so they work only while the
 * screen is in the foreground.
 */
package com.ixdalio.radiocent.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.symedor.ads.AdsApp;
import com.symedor.ads.AdsUtils;
import com.ixdalio.radiocent.R;
import com.ixdalio.radiocent.domain.IPlayable;
import com.ixdalio.radiocent.domain.IRadioStation;
import com.ixdalio.radiocent.domain.ISong;
import com.ixdalio.radiocent.impl.domain.RBTContent;
import com.ixdalio.radiocent.impl.player.Player;
import com.ixdalio.radiocent.impl.player.PlayerMode;
import com.ixdalio.radiocent.impl.player.PlayerService;
import com.ixdalio.radiocent.impl.player.PlayerUtils;
import com.ixdalio.radiocent.impl.service.BookmarkHandler;
import com.ixdalio.radiocent.impl.service.BookmarksLoader;
import com.ixdalio.radiocent.impl.service.FactoryService;
import com.ixdalio.radiocent.impl.service.PropertiesManagementService;
import com.ixdalio.radiocent.impl.utils.BookmarksSychronizer;
import com.ixdalio.radiocent.impl.utils.ConnectionParamsHolder;
import com.ixdalio.radiocent.impl.utils.LogUtil;
import com.ixdalio.radiocent.impl.utils.StationUrlHolder;
import com.ixdalio.radiocent.impl.utils.StringUtils;
import com.ixdalio.radiocent.impl.utils.TypeFaceUtils;
import com.ixdalio.radiocent.service.INetworkManagementService;
import com.ixdalio.radiocent.service.IRadioStationManagementService;
import com.ixdalio.radiocent.service.ISongManagementService;
import com.ixdalio.radiocent.util.BillingService;
import com.ixdalio.radiocent.util.PurchaseHelper;
import com.ixdalio.radiocent.view.adapter.BitrateSpinnerAdapter;
import com.ixdalio.radiocent.view.fragment.AboutDialogFragment;
import com.ixdalio.radiocent.view.fragment.AbstractModernSourceFragment;
import com.ixdalio.radiocent.view.fragment.DownloadFragment;
import com.ixdalio.radiocent.view.fragment.EqualizerDialogFragment;
import com.ixdalio.radiocent.view.fragment.FavoriteFragment;
import com.ixdalio.radiocent.view.fragment.ModernHistoryFragment;
import com.ixdalio.radiocent.view.fragment.SearchFragment;
import com.ixdalio.radiocent.view.fragment.TimerDialogFragment;
import com.ixdalio.radiocent.view.fragment.UpdateStationsFragment;
import com.ixdalio.radiocent.view.visualizer.VisualizerView;
import com.ixdalio.radiocent.view.visualizer.renderer.BarGraphRenderer;
import com.ixdalio.radiocent.view.visualizer.renderer.CircleBarRenderer;
import com.ixdalio.radiocent.view.visualizer.renderer.CircleRenderer;
import com.ixdalio.radiocent.view.visualizer.renderer.LineRenderer;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.yandex.metrica.YandexMetrica;

import java.util.Date;
import java.util.List;
import java.util.Map;

import ru.telvetro.sdk.DigitalBoxSdk;
import ru.telvetro.sdk.ad.AdInfo;
import ru.obnolio.viewcommons.listeners.StartActivityListener;
import ru.obnolio.utilcommons.DisplayUtils;

public class ModernMainActivity extends AppCompatActivity implements StartActivityListener,
        TimerDialogFragment.SetTimerListener, BookmarkHandler.BookmarkChangeListener, UpdateStationsFragment.UpdateStationsListener {
    /**
     * Values stored as the play button's tag; that tag is the screen's record of whether something
     * is playing, and the favorite and share listeners read it too.
     */
    private static final int STOP_STATUS = 0;
    private static final int PLAY_STATUS = 1;

    /**
     * Boolean extra checked in onNewIntent; when it is true the activity stops the player service
     * and finishes, as if the user chose Exit.
     */
    public static final String TIMER_PARAM = "timer_receiver";
    /**
     * Fragment tags let onResume find dialogs restored after recreation and give them this
     * activity as their listener again.
     */
    private static final String TIMER_DIALOG = "timer_fragment";
    private static final String UPDATE_STATIONS_DIALOG = "update_stations_dialog";
    private static final String ADS_FRAGMENT = "ads_fragment";
    private static final String CURRENT_SOURCE_FRAGMENT = "current_source_fragment";
    /**
     * Tab indices for the source list, saved in onSaveInstanceState and passed to showFragment;
     * any other value leaves the source frame unchanged.
     */
    private static final int SEARCH_FRAGMENT = 1;
    private static final int FAVORITE_FRAGMENT = 2;
    private static final int HISTORY_FRAGMENT = 3;

    private final Handler sleepHandler = new Handler() {
    };

    private IRadioStationManagementService radioMS;
    private PropertiesManagementService propertiesMS;
    private PlayerService.PlayerBinder playerBinder;
    private ISongManagementService songMS;
    private INetworkManagementService networkMS;

    private BitrateSpinnerAdapter bitrateAdapter;

    private TextView currentSourceTV;
    private TextView currentSongTV;
    private Spinner bitrateSpinner;
    private ImageButton playButton;
    private ImageButton favoriteBtn;
    private ToggleButton searchButton;
    private ToggleButton favoriteButton;
    private ToggleButton historyButton;
    private LinearLayout sourcesBlock;
    private VisualizerView visualizerView;
    private MenuItem alarmManagerMenuItem;
    private MenuItem alarmStatusIcon;
    private MenuItem timerStatusIcon;
    private View rbtBlock;
    private TextView rbtText;
    private Button setupRBTBtn;
    private View adsBlock;
    private TextView adsDescription;
    private TextView adsText;
    private TextView adsClickText;
    private ImageView adsIcon;
    private TextView adsSkip;
    private ImageButton adsSkipBtn;
    private View adsSkipBlock;
    private TextView adsTimeRemaining;

    /**
     * Set when the player binding connects and cleared only in onServiceDisconnected; onResume
     * uses it to decide whether the audio listener can be attached at once.
     */
    private boolean playerServiceBound = false;
    /**
     * Index of the tab shown in the source frame, restored from saved state in initSourcesFragment
     * and defaulting to search.
     */
    private int currentFragment = SEARCH_FRAGMENT;

    /**
     * Null until the billing service connects and again after it disconnects; the Free Ads menu
     * action does nothing while it is null.
     */
    private BillingService.BillingBinder billingBinder;

    /**
     * Toggles playback from the button's own tag. In the stopped state it does nothing unless
     * there is a current source, so the icon and tag change only when a play request is actually
     * sent.
     */
    private View.OnClickListener playClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The cast needs a non-null Integer tag, which is why onCreate sets STOP_STATUS on the
            // button before anything can click it.
            int status = (int) view.getTag();

            switch (status) {
                case STOP_STATUS:
                    if (propertiesMS.getCurrentSource() != null) {
                        PlayerUtils.playSource(propertiesMS.getCurrentSource(), ModernMainActivity.this);
                        playButton.setImageResource(R.drawable.ic_modern_stop);
                        playButton.setTag(PLAY_STATUS);
                    }
                    break;
                case PLAY_STATUS:
                    PlayerUtils.stopPlayer(ModernMainActivity.this);
                    playButton.setImageResource(R.drawable.ic_modern_play);
                    playButton.setTag(STOP_STATUS);
                    break;
            }
        }
    };

    /**
     * Receives spectrum bytes from the player service; a null array is ignored, and anything else
     * is handed to the visualizer on the UI thread because the callback may come from another
     * thread.
     */
    private PlayerService.ChangeAudioDataListener changeAudioDataListener = new PlayerService.ChangeAudioDataListener() {
        @Override
        public void audioDataChange(final byte[] data) {
            if (data != null) {
                // in order to securely update the interface
                runOnUiThread(new Runnable() {
                    public void run() {
                        visualizerView.updateVisualizerFFT(data);
                    }
                });
            }
        }
    };

    /**
     * Keeps the binder for volume changes and audio data. If the service reports STOPPED on
     * connect, the screen is put into the same idle state that a "stop" broadcast produces.
     */
    private final ServiceConnection playerServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            playerBinder = (PlayerService.PlayerBinder) service;
            playerBinder.setOnAudioDataChangeListener(changeAudioDataListener);
            playerServiceBound = true;
            // A null player mode leaves the UI as it is; the null check comes first so equals() is
            // never called on null.
            if (playerBinder.getPlayerMode() != null) {
                if (playerBinder.getPlayerMode().equals(PlayerMode.STOPPED)) {
                    currentSourceTV.setText("");
                    currentSongTV.setText("");
                    bitrateSpinner.setVisibility(View.INVISIBLE);
                    playButton.setImageResource(R.drawable.ic_modern_play);
                    playButton.setTag(STOP_STATUS);
                    favoriteBtn.setImageResource(R.drawable.ic_modern_like_off);
                    visualizerView.setVisibility(View.INVISIBLE);
                }
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            playerServiceBound = false;
        }
    };

    /**
     * Bookmarks or un-bookmarks the current source, but only while something is playing and the
     * source is a radio station, since BookmarkHandler accepts only IRadioStation. If the station
     * is already a bookmark the click removes it, otherwise it adds it.
     */
    private View.OnClickListener favoriteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if ((int) playButton.getTag() == PLAY_STATUS && propertiesMS.getCurrentSource() != null && propertiesMS.getCurrentSource() instanceof IRadioStation) {
                // The icon and toast change before BookmarkHandler runs, based on membership at
                // click time; the list itself is changed by the handler, which then calls
                // bookmarkIsChanged.
                if (propertiesMS.getBookmarks().contains(propertiesMS.getCurrentSource())) {
                    favoriteBtn.setImageResource(R.drawable.ic_modern_like_off);
                    Toast.makeText(getApplicationContext(), R.string.remove_bookmark_done, Toast.LENGTH_SHORT).show();
                } else {
                    favoriteBtn.setImageResource(R.drawable.ic_modern_like_on);
                    Toast.makeText(getApplicationContext(), R.string.add_bookmark_done, Toast.LENGTH_SHORT).show();
                }
                BookmarkHandler bh = new BookmarkHandler((IRadioStation) propertiesMS.getCurrentSource(), propertiesMS, radioMS, getApplicationContext(), ModernMainActivity.this);
                bh.start();
            } else
                Toast.makeText(getApplicationContext(), R.string.need_start_radio, Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Shares the current source's name as plain text through the system chooser, but only while
     * the play button's tag says something is playing.
     */
    private View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int status = (int) playButton.getTag();
            if (status == PLAY_STATUS && propertiesMS.getCurrentSource() != null) {
                Intent socialIntent = new Intent(android.content.Intent.ACTION_SEND);
                socialIntent.setType("text/plain");
                socialIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.share_current_radio_text, propertiesMS.getCurrentSource().getName()));
                startActivity(socialIntent);
            } else
                Toast.makeText(getApplicationContext(), R.string.need_start_radio, Toast.LENGTH_SHORT).show();
        }
    };

    private View.OnClickListener timerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            openTimerDialog("tab_timer");
        }
    };

    /**
     * Handles sync results for bookmarks. It listens on the same intent action as playerBroadcast,
     * so both receivers get every broadcast on it and tell them apart by the "action" extra.
     */
    private BroadcastReceiver synchronizeBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getStringExtra("action");
                // A missing or empty action is ignored. Each if below is tested on its own, so for
                // one broadcast at most the matching branch runs, and an exception from any branch
                // is caught and dropped.
                if (!StringUtils.isEmpty(action))
                    try {
                        if (action.equals("refresh_bookmarks")) {
                            // Reloads bookmarks in the background; finishLoad may run off the UI
                            // thread, so the list update and view changes are posted to it.
                            BookmarksLoader bl = new BookmarksLoader(radioMS, new BookmarksLoader.LoadBookmarksListener() {
                                @Override
                                public void startLoad() {

                                }

                                @Override
                                public void finishLoad(final List<IRadioStation> result) {
                                    if (result != null) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The shared bookmark list is emptied and refilled
                                                // rather than replaced, so anything holding the same
                                                // list object sees the new contents.
                                                propertiesMS.getBookmarks().clear();
                                                propertiesMS.getBookmarks().addAll(result);
                                                if (sourcesBlock != null) {
                                                    // The first fragment in the manager's list is taken
                                                    // as the visible source tab, and only a
                                                    // SearchFragment is refreshed here.
                                                    Fragment currentFragment = getSupportFragmentManager().getFragments().get(0);
                                                    if (currentFragment != null && currentFragment instanceof SearchFragment) {
                                                        SearchFragment sf = (SearchFragment) currentFragment;
                                                        sf.refreshList();
                                                    }
                                                }
                                                //check if listen radio now
                                                IPlayable currentSource = propertiesMS.getCurrentSource();
                                                if (currentSource != null) {
                                                    // Brings the like icon in line with the reloaded
                                                    // list, e.g. a station removed on another device
                                                    // turns the icon off.
                                                    if (propertiesMS.getBookmarks().contains(currentSource))
                                                        favoriteBtn.setImageResource(R.drawable.ic_modern_like_on);
                                                    else
                                                        favoriteBtn.setImageResource(R.drawable.ic_modern_like_off);
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                            bl.start();
                            // The success toast is shown as soon as the load starts, not when
                            // finishLoad delivers results.
                            Toast.makeText(getApplicationContext(), R.string.success_bookmarks_sync, Toast.LENGTH_SHORT).show();
                        }
                        // A sync error is silent when no sync account is set and shows a failure
                        // toast otherwise; the early return also skips the checks that follow.
                        if (action.equals("error"))
                            if (StringUtils.isEmpty(propertiesMS.getSyncAccount()))
                                return;
                            else
                                Toast.makeText(getApplicationContext(), R.string.fail_bookmarks_sync, Toast.LENGTH_SHORT).show();
                        if (action.equals("fail_synchronization"))
                            Toast.makeText(getApplicationContext(), R.string.fail_bookmarks_sync, Toast.LENGTH_SHORT).show();
                        if (action.equals("refresh_source")) {
                            // Does the same reload, list refresh and icon update as the
                            // "refresh_bookmarks" branch, for the "refresh_source" action.
                            BookmarksLoader bl = new BookmarksLoader(radioMS, new BookmarksLoader.LoadBookmarksListener() {
                                @Override
                                public void startLoad() {

                                }

                                @Override
                                public void finishLoad(final List<IRadioStation> result) {
                                    if (result != null) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                propertiesMS.getBookmarks().clear();
                                                propertiesMS.getBookmarks().addAll(result);
                                                if (sourcesBlock != null) {
                                                    Fragment currentFragment = getSupportFragmentManager().getFragments().get(0);
                                                    if (currentFragment != null && currentFragment instanceof SearchFragment) {
                                                        SearchFragment sf = (SearchFragment) currentFragment;
                                                        sf.refreshList();
                                                    }
                                                }
                                                //check if listen radio now
                                                IPlayable currentSource = propertiesMS.getCurrentSource();
                                                if (currentSource != null) {
                                                    if (propertiesMS.getBookmarks().contains(currentSource))
                                                        favoriteBtn.setImageResource(R.drawable.ic_modern_like_on);
                                                    else
                                                        favoriteBtn.setImageResource(R.drawable.ic_modern_like_off);
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                            bl.start();
                            Toast.makeText(getApplicationContext(), R.string.success_bookmarks_sync, Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {

                    }
            }
        }
    };

    /**
     * Applies only changes made by the user, and only once the player is bound. The seek bar
     * progress is scaled to a 0-based player volume and also saved, e.g. progress 50 sets volume
     * 0.5f and stores 50.
     */
    private SeekBar.OnSeekBarChangeListener volumeChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && playerBinder != null) {
                // The float cast comes first so the division keeps its fraction; integer division
                // would turn 50 / 100 into 0.
                playerBinder.setVolume((float) progress / 100);
                propertiesMS.setCurrentVolume(progress);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    /**
     * A ToggleButton has already flipped its checked state when onClick runs. If the clicked tab
     * is now checked, it was off before, so the screen switches to that tab; if it is now
     * unchecked, the user tapped the active tab and it is simply checked again, so one tab always
     * stays selected.
     */
    private View.OnClickListener sourcesHandleBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.searchActionBarBtn:
                    if (searchButton.isChecked()) {
                        deactivateToggleButtons();
                        showFragment(SEARCH_FRAGMENT);
                    } else
                        searchButton.setChecked(true);
                    break;
                case R.id.favoriteActionBarBtn:
                    if (favoriteButton.isChecked()) {
                        deactivateToggleButtons();
                        showFragment(FAVORITE_FRAGMENT);
                    } else
                        favoriteButton.setChecked(true);
                    break;
                case R.id.historyActionBarBtn:
                    if (historyButton.isChecked()) {
                        deactivateToggleButtons();
                        showFragment(HISTORY_FRAGMENT);
                    } else
                        historyButton.setChecked(true);
                    break;
            }
        }
    };

    /**
     * Switches the current station to another stream from StationUrlHolder when the user picks a
     * different bitrate. Choosing the index already in use does nothing, so a repeated selection
     * does not restart the stream.
     */
    private AdapterView.OnItemSelectedListener bitrateSelectListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
            LogUtil.logDebug("Select bitrate: " + position + " current index: " + StationUrlHolder.getCurrentBitrateIndex(), ModernMainActivity.this);
            if (position != StationUrlHolder.getCurrentBitrateIndex()) {
                // The returned map's "url" entry replaces the station's URL before it is played
                // again; songs and a missing source are left alone.
                Map<String, String> url = StationUrlHolder.getNextUrl(position);
                IPlayable source = propertiesMS.getCurrentSource();
                if (source != null && source instanceof IRadioStation) {
                    IRadioStation station = (IRadioStation) source;
                    station.setUrl(url.get("url"));
                    PlayerUtils.playSource(station, ModernMainActivity.this);
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    };

    /**
     * Click handler for a station row's bookmark control. The row's tag holds the station, and
     * rows without one are ignored. The icon shows the state the click will produce: a station
     * that is already a bookmark gets the plain icon because the handler will remove it.
     */
    public void onFavoriteClick(View view){
        IRadioStation rs = (IRadioStation) view.getTag();
        if (rs!=null) {
            ImageView favoriteImage = (ImageView) view.findViewById(R.id.addBookmarkBtn);
            if (propertiesMS.getBookmarks().contains(rs))
                favoriteImage.setImageResource(R.drawable.ic_modern_favorite_station);
            else
                favoriteImage.setImageResource(R.drawable.ic_modern_favorite_station_active);
            BookmarkHandler bh = new BookmarkHandler(rs, propertiesMS, radioMS, getApplicationContext(), this);
            bh.start();
        }
    }

    public void onDoneClick(View view){

    }

    /**
     * BookmarkHandler's callback once it has changed the list. The visible source tab is looked up
     * on the calling thread, and refreshList is posted to the UI thread; the history tab is not
     * refreshed.
     */
    @Override
    public void bookmarkIsChanged() {
        if (sourcesBlock != null) {
            Fragment currentFragment = getSupportFragmentManager().getFragments().get(0);
            if (currentFragment != null && (currentFragment instanceof SearchFragment || currentFragment instanceof FavoriteFragment)) {
                final AbstractModernSourceFragment sf = (AbstractModernSourceFragment) currentFragment;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        sf.refreshList();
                    }
                });
            }
        }
    }

    @Override
    public Activity getAct() {
        return this;
    }

    /**
     * Stores the alarm manager item, hides the playlist item when the source list is part of this
     * layout, and hides Free Ads once that purchase is recorded.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.modern_main, menu);
        alarmManagerMenuItem = menu.findItem(R.id.alarmManager);
        if (sourcesBlock != null) menu.findItem(R.id.playlistMenuItem).setVisible(false);
        if (propertiesMS.isFreeAds()) menu.findItem(R.id.freeAds).setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The purchase helper handles the result first; the default handling runs only for results it
     * does not claim.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (!PurchaseHelper.getInstance().handleActivityResult(requestCode, resultCode, intent))
            super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Also handles toolbar items, which onCreate routes here. Every branch falls through to the
     * superclass call, whose result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.timer:
                openTimerDialog("tab_timer");
                break;
            case R.id.settingsMenuItem:
                showSettings();
                break;
            case R.id.freeAds:
                if (billingBinder != null) {
                    // Starts the Free Ads purchase flow with request code 1001; its result comes
                    // back through onActivityResult to PurchaseHelper. The analytics event is sent
                    // only when the flow was started.
                    billingBinder.buyFreeAds(this, 1001);
                    String yaParams = "{\"Start pay\":\"Free ADS\"}";
                    YandexMetrica.reportEvent("PURCHASES", yaParams);
                }
                break;
            case R.id.about:
                AboutDialogFragment aboutDialog = AboutDialogFragment.getInstance();
                aboutDialog.show(getSupportFragmentManager(), "about_dialog");
                break;
            case R.id.exit:
                close();
                break;
            case R.id.playlistMenuItem:
                Intent sourcesActivity = new Intent(getApplicationContext(), ModernSourcesActivity.class);
                startActivity(sourcesActivity);
                break;
            case R.id.alarmManager:
                showAlarmManager();
                break;
            case R.id.randomStation:
                playRandomStation();
                break;
            case R.id.updateRadioList:
                updateStations();
                break;
            case R.id.addStation:
                Intent addStationIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri
                        .parse("http://www.stations-catalog.example/stations/add"));
                startActivity(addStationIntent);
                break;
            // Saves the old-skin preference, opens the older main screen and finishes this one so
            // it is not left on the back stack.
            case R.id.oldDesign:
                Intent oldMainIntent = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(oldMainIntent);
                propertiesMS.setCurrentSkin(PropertiesManagementService.OLD_SKIN);
                finish();
                break;
            case R.id.alarm:
                openTimerDialog("tab_alarm");
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The alarm and timer status icons come from the toolbar menu in onCreate, so these callbacks
     * assume onCreate has finished.
     */
    @Override
    public void setAlarmOff() {
        alarmStatusIcon.setVisible(false);
    }

    @Override
    public void setAlarmOn() {
        alarmStatusIcon.setVisible(true);
    }

    public void showAlarmManager() {
        Intent alarmManagerIntent = new Intent(getApplicationContext(), AlarmManagerActivity.class);
        startActivity(alarmManagerIntent);
    }

    @Override
    public void setTimerOff() {
        timerStatusIcon.setVisible(false);
    }

    @Override
    public void setTimerOn() {
        timerStatusIcon.setVisible(true);
    }

    @Override
    public void startAct(Intent intent) {
        startActivity(intent);
    }

    @Override
    public void startActForResult(Intent intent, int intentCode) {
        startActivityForResult(intent, intentCode);
    }

    /**
     * Asks the service to stop itself by sending it a start command with action "stop_service", so
     * the service handles its own shutdown.
     */
    public void stopPlayerService() {
        Intent serviceIntent = new Intent(getApplicationContext(), PlayerService.class);
        serviceIntent.putExtra("action", "stop_service");
        startService(serviceIntent);
    }

    @Override
    public void updateStationsSuccess() {

    }

    /**
     * Releases the billing binding made in init(); the exception is swallowed because unbinding
     * fails when the binding no longer exists.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            unbindService(billingServiceConnection);
        } catch (Exception e) {}
    }

    /**
     * init() has to run before setContentView and the control setup, since later lines here read
     * propertiesMS, e.g. for the stored volume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_bg));
        // Looks up the platform's action bar title view by resource name; when the lookup finds no
        // view, the title keeps its default look.
        int titleId = getResources().getIdentifier("action_bar_title", "id", "android");
        TextView titleTV = (TextView) findViewById(titleId);
        if (titleTV != null) {
            titleTV.setTextColor(Color.WHITE);
            TypeFaceUtils.setNormalType(titleTV, getAssets());
        }
        init();
        setContentView(R.layout.modern_main_layout);
        // Toolbar items are sent to onOptionsItemSelected, so menu actions and status icons share
        // one handler.
        Toolbar toolbar = (Toolbar) findViewById(R.id.statusesBlock);
        toolbar.inflateMenu(R.menu.modern_toolbar_menu);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                return onOptionsItemSelected(item);
            }
        });
        alarmStatusIcon = toolbar.getMenu().findItem(R.id.alarm);
        timerStatusIcon = toolbar.getMenu().findItem(R.id.timer);
        sourcesBlock = (LinearLayout) findViewById(R.id.sourcesBlock);
        // The source list exists only in layouts that include the sources block; without it the
        // toggle buttons stay null and the playlist menu item opens a separate activity.
        if (sourcesBlock != null) {
            initSourcesFragment(savedInstanceState);
        }

        //controls
        currentSourceTV = (TextView) findViewById(R.id.currentSourceTitle);
        TypeFaceUtils.setBoldType(currentSourceTV, getAssets());
        currentSongTV = (TextView) findViewById(R.id.currentSongTitle);
        TypeFaceUtils.setNormalType(currentSongTV, getAssets());
        bitrateSpinner = (Spinner) findViewById(R.id.bitrateSpinner);
        bitrateAdapter = new BitrateSpinnerAdapter(getLayoutInflater(), getAssets());
        bitrateSpinner.setAdapter(bitrateAdapter);
        bitrateSpinner.setOnItemSelectedListener(bitrateSelectListener);
        playButton = (ImageButton) findViewById(R.id.playBtn);
        playButton.setOnClickListener(playClickListener);
        // The favorite button's tag is set but not read by its listener, which checks the play
        // button's tag instead.
        playButton.setTag(STOP_STATUS);
        favoriteBtn = (ImageButton) findViewById(R.id.favoriteBtn);
        favoriteBtn.setOnClickListener(favoriteClickListener);
        favoriteBtn.setTag(STOP_STATUS);
        findViewById(R.id.shareBtn).setOnClickListener(shareClickListener);
        findViewById(R.id.timerBtn).setOnClickListener(timerClickListener);
        findViewById(R.id.eqBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EqualizerDialogFragment equalizerFragment = EqualizerDialogFragment.getInstance();
                equalizerFragment.show(getSupportFragmentManager(), "equalizer_dialog");
            }
        });
        visualizerView = (VisualizerView) findViewById(R.id.visualizerView);
        addBarGraphRenderers();
        SeekBar volumeSeekBar = (SeekBar) findViewById(R.id.volumeSeekBar);
        // The stored volume is shown before the listener is attached, and the listener ignores
        // changes not made by the user, so restoring the value does not send it to the player.
        volumeSeekBar.setProgress(propertiesMS.getCurrentVolume());
        volumeSeekBar.setOnSeekBarChangeListener(volumeChangeListener);
        // The RBT block exists only in some layouts. Its button hides the block and, when the
        // button's tag holds an RBTContent, reports the choice to analytics and opens an order
        // page in the browser built from the content's id.
        rbtBlock = findViewById(R.id.rbtBlock);
        if (rbtBlock != null) {
            rbtText = (TextView) findViewById(R.id.rbtText);
            setupRBTBtn = (Button) findViewById(R.id.setupRbtBtn);
            setupRBTBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    rbtBlock.setVisibility(View.GONE);
                    RBTContent content = (RBTContent) view.getTag();
                    if (content != null) {
                        String yaParams = "{\"Setup\":\"" + content.getArtist() + "-" + content.getName() + "\"}";
                        YandexMetrica.reportEvent("RBT", yaParams);
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://rbt-orders.example/order.php?content_id=" + content.getId() + "&extra=app_mobile&partner=rbt_partner"));
                        startActivity(i);
                    }
                }
            });
        }
        // The ad block shows either an AdsApp from the ads library or an AdInfo from the ad SDK,
        // and its tag says which one. Clicking opens the app's URL, or, for SDK ads that are not
        // static text, records the click and opens the ad's link.
        adsBlock = findViewById(R.id.adsBlock);
        if (adsBlock != null) {
            adsBlock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Object tag = view.getTag();

                    if (tag instanceof AdsApp) {
                        AdsApp app = (AdsApp) view.getTag();
                        if (app != null) {
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(app.getUrl()));
                            startActivity(i);
                            String yaParams = "{\"Click ads\":\""+app.getName()+"\"}";
                            YandexMetrica.reportEvent("ITVA ads", yaParams);
                        }
                    } else if (tag instanceof AdInfo) {
                        AdInfo adInfo = (AdInfo) tag;
                        if (!adInfo.type.equals(DigitalBoxSdk.AdType.ADTYPE_STATIC_TEXT)) {
                            adInfo.registerClick();
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(adInfo.link));
                            startActivity(i);
                            String yaParams = "{\"Click ads\":\""+adInfo.link+"\"}";
                            YandexMetrica.reportEvent("DBox", yaParams);
                        }
                    }
                }
            });
            adsSkip = (TextView) adsBlock.findViewById(R.id.adsSkip);
            adsSkipBlock = adsBlock.findViewById(R.id.adsSkipBlock);
            adsSkipBtn = (ImageButton) adsBlock.findViewById(R.id.adsSkipBtn);
            // With no active SDK ad, skip just hides the block (the AdsApp case); with one, the
            // skip is passed to the SDK, which later sends the completed or stopped event that
            // hides it.
            adsSkipBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AdInfo adInfo = DigitalBoxSdk.getInstance().getAdInfo();
                    if (adInfo==null) {
                        adsBlock.setVisibility(View.GONE);
                    } else {
                        adInfo.registerSkip();
                    }
                }
            });
            adsText = (TextView) adsBlock.findViewById(R.id.adsText);
            adsDescription = (TextView) adsBlock.findViewById(R.id.adsDescription);
            adsClickText = (TextView) adsBlock.findViewById(R.id.adsClickText);
            adsTimeRemaining = (TextView) adsBlock.findViewById(R.id.adsTimeRemaining);
            adsIcon = (ImageView) adsBlock.findViewById(R.id.adsIcon);
        }
    }

    /**
     * A new intent with TIMER_PARAM set ends playback and closes this screen; any other new intent
     * is ignored here.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.getBooleanExtra(TIMER_PARAM, false)) {
            stopPlayerService();
            finish();
        }
    }

    /**
     * Undoes what onResume set up: ad listeners, which are registered only when ads are enabled,
     * the audio data listener, the receivers and the player binding. Unregistering a receiver that
     * is not registered throws, so those calls are wrapped and their exceptions dropped.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (!propertiesMS.isFreeAds()) {
            AdsUtils.getInstance(getApplicationContext()).onPause();
            DigitalBoxSdk.getInstance().unregisterListener("ru.telvetro.sdk.event.ad.tick", eventListener);
            DigitalBoxSdk.getInstance().unregisterListener(eventListener);
        }
        // Clears the audio listener before unbinding so the service stops pushing spectrum data to
        // a paused screen.
        if (playerBinder != null)
            playerBinder.setOnAudioDataChangeListener(null);
        try {
            unregisterReceiver(playerBroadcast);
        } catch (IllegalArgumentException e) {
        }
        unbindService(playerServiceConnection);
        try {
            unregisterReceiver(adsBroadcast);
        } catch (Exception e) {
        }
        try {
            unregisterReceiver(synchronizeBroadcast);
        } catch (IllegalArgumentException e) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Dialogs restored after recreation have lost their listener, so they are given this
        // activity again.
        Fragment updateStationsFragment = getSupportFragmentManager().findFragmentByTag(UPDATE_STATIONS_DIALOG);
        if (updateStationsFragment != null)
            ((UpdateStationsFragment) updateStationsFragment).setListener(this);

        if (propertiesMS.isOrientationLock()) DisplayUtils.lockOrientation(this);
        // check if alarm is on
        if (propertiesMS.isAlarmOn())
            alarmStatusIcon.setVisible(true);
        else
            alarmStatusIcon.setVisible(false);

        // check if timer is on
        if (propertiesMS.isTimerOn())
            timerStatusIcon.setVisible(true);
        else
            timerStatusIcon.setVisible(false);

        // Order matters: the receivers are registered before the "start_connection" broadcast is
        // sent, so state broadcasts that follow it are not missed.
        connectToPlayerService();
        connectToSynchronizeService();
        updateUIFromPlayer();
        // On a first resume the bind is not finished yet, so the audio listener is attached in
        // onServiceConnected instead.
        if (playerServiceBound)
            playerBinder.setOnAudioDataChangeListener(changeAudioDataListener);
        // Loads bookmarks only when the shared list is empty, e.g. on a fresh process; an empty
        // result list still clears and refreshes.
        if (propertiesMS.getBookmarks().isEmpty()) {
            BookmarksLoader bl = new BookmarksLoader(radioMS, new BookmarksLoader.LoadBookmarksListener() {
                @Override
                public void startLoad() {

                }

                @Override
                public void finishLoad(final List<IRadioStation> result) {
                    if (result != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                propertiesMS.getBookmarks().clear();
                                propertiesMS.getBookmarks().addAll(result);
                                if (sourcesBlock != null) {
                                    Fragment currentFragment = getSupportFragmentManager().getFragments().get(0);
                                    if (currentFragment != null && currentFragment instanceof SearchFragment) {
                                        SearchFragment sf = (SearchFragment) currentFragment;
                                        sf.refreshList();
                                    }
                                }
                            }
                        });
                    }
                }
            });
            bl.start();

        }
        // Applies an orientation lock changed in settings, then clears the change flag so it is
        // applied only once.
        if (propertiesMS.isOrientationLockChange()) {
            if (propertiesMS.isOrientationLock()) DisplayUtils.lockOrientation(this);
            else DisplayUtils.unlockOrientation(this);
            propertiesMS.setChangeOrientationLock(false);
        }
        //Если изменилось proxy - посылаем сигнал в службу
        if (propertiesMS.proxyIsChanged()) {
            Intent playerBroadcastIntent = new Intent("ru.itva.radiocent.lite.PlayerService");
            playerBroadcastIntent.putExtra("action", "refresh_proxy");
            sendBroadcast(playerBroadcastIntent);
            propertiesMS.setProxyChanged(false);
        }
        // Starts a bookmark sync on first launch or after the sync account changes; both flags are
        // reset before the sync starts.
        if (propertiesMS.syncAccountIsChange() || propertiesMS.isFirstLoad()) {
            propertiesMS.setChangeSyncAccount(false);
            propertiesMS.setSecondLoad();
            BookmarksSychronizer.getIntance(getApplicationContext()).onUpdateBookmarks();
        }
        // Ad sources are hooked up only while Free Ads has not been bought, and onPause checks the
        // same flag to undo this.
        if (!propertiesMS.isFreeAds()) {
            IntentFilter adsBroadCastFilter = new IntentFilter(AdsUtils.BROADCAST_ACTION);
            registerReceiver(adsBroadcast, adsBroadCastFilter);
            DigitalBoxSdk sdk = DigitalBoxSdk.getInstance();
            sdk.registerListener("ru.telvetro.sdk.event.ad.loaded", eventListener);
            sdk.registerListener("ru.telvetro.sdk.event.ad.completed", eventListener);
            sdk.registerListener("ru.telvetro.sdk.event.ad.stopped", eventListener);
            sdk.registerListener("ru.telvetro.sdk.event.ad.show.skip", eventListener);
            sdk.registerListener("ru.telvetro.sdk.event.ad.tick", eventListener);
            AdsUtils.getInstance(getApplicationContext()).onResume();
        }
        Fragment timerFragment = getSupportFragmentManager().findFragmentByTag(TIMER_DIALOG);
        if (timerFragment != null)
            ((TimerDialogFragment) timerFragment).setListener(this);
    }

    /**
     * Saves the selected tab so initSourcesFragment can reopen it after recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt(CURRENT_SOURCE_FRAGMENT, currentFragment);
        super.onSaveInstanceState(outState);
    }

    /**
     * Gives the visualizer a fixed height of 120 pixels and replaces any renderers with one white
     * anti-aliased bar graph drawn with a 10-pixel stroke.
     */
    private void addBarGraphRenderers() {
        LinearLayout.LayoutParams visualizerLP = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                120);
        visualizerView.setLayoutParams(visualizerLP);
        visualizerView.clearRenderers();
        Paint paintMain = new Paint();
        paintMain.setStrokeWidth(10f);
        paintMain.setAntiAlias(true);
        paintMain.setColor(Color.rgb(255, 255, 255));
        BarGraphRenderer barGraphRendererUp = new BarGraphRenderer(4, paintMain, true);
        visualizerView.addRenderer(barGraphRendererUp);
    }

    /**
     * Adds a circular bar renderer; LIGHTEN blending keeps the lighter of the new and existing
     * pixel where bars overlap, so overlaps never darken.
     */
    private void addCircleBarRenderer() {
        Paint paint = new Paint();
        paint.setStrokeWidth(8f);
        paint.setAntiAlias(true);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.LIGHTEN));
        paint.setColor(Color.argb(255, 222, 92, 143));
        CircleBarRenderer circleBarRenderer = new CircleBarRenderer(paint, 32, true);
        visualizerView.addRenderer(circleBarRenderer);
    }

    private void addCircleRenderer() {
        Paint paint = new Paint();
        paint.setStrokeWidth(3f);
        paint.setAntiAlias(true);
        paint.setColor(Color.argb(255, 222, 92, 143));
        CircleRenderer circleRenderer = new CircleRenderer(paint, true);
        visualizerView.addRenderer(circleRenderer);
    }

    /**
     * The line renderer gets two paints: a thin, mostly transparent blue line (alpha 88 of 255)
     * and a thicker, brighter white one (alpha 188).
     */
    private void addLineRenderer() {
        Paint linePaint = new Paint();
        linePaint.setStrokeWidth(1f);
        linePaint.setAntiAlias(true);
        linePaint.setColor(Color.argb(88, 0, 128, 255));

        Paint lineFlashPaint = new Paint();
        lineFlashPaint.setStrokeWidth(5f);
        lineFlashPaint.setAntiAlias(true);
        lineFlashPaint.setColor(Color.argb(188, 255, 255, 255));
        LineRenderer lineRenderer = new LineRenderer(linePaint, lineFlashPaint, true);
        visualizerView.addRenderer(lineRenderer);
    }

    /**
     * Opens the update dialog when the last station update is older than UPDATE_PERIOD: with a
     * last update at time T, it opens once now passes T + UPDATE_PERIOD. playerBroadcast calls it
     * only for radio stations and only when no network update is already running.
     */
    private void checkUpdateStations() {
        Date updateDate = propertiesMS.getLastUpdateStationsDate();
        Date now = new Date();
        if (updateDate.getTime() < now.getTime() - PropertiesManagementService.UPDATE_PERIOD)
            updateStations();
    }

    private void close() {
        stopPlayerService();
        finish();
    }

    /**
     * Registers playerBroadcast for state broadcasts and binds to the player service with
     * BIND_AUTO_CREATE, marking this screen as the inner owner. An exception from bindService is
     * swallowed, and the screen then waits for broadcasts only.
     */
    private void connectToPlayerService() {
        IntentFilter playerBroadCastFilter = new IntentFilter(
                "ru.itva.radiocent.lite.MainActivity");
        registerReceiver(playerBroadcast, playerBroadCastFilter);

        Intent serviceIntent = new Intent(getApplicationContext(), PlayerService.class);
        serviceIntent.putExtra("owner", ConnectionParamsHolder.INNER_OWNER);
        try {
            bindService(serviceIntent, playerServiceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
        }
    }

    /**
     * Uses the same intent action as connectToPlayerService, so both receivers get each broadcast
     * on it.
     */
    private void connectToSynchronizeService() {
        IntentFilter synchronizeBroadCastFilter = new IntentFilter(
                "ru.itva.radiocent.lite.MainActivity");
        registerReceiver(synchronizeBroadcast, synchronizeBroadCastFilter);
    }

    /**
     * The toggle buttons exist only when the sources block does, so this and showFragment must not
     * run in other layouts.
     */
    private void deactivateToggleButtons() {
        searchButton.setChecked(false);
        favoriteButton.setChecked(false);
        historyButton.setChecked(false);
    }

    private void init() {
        FactoryService fs = FactoryService.getInstance(getApplicationContext());
        propertiesMS = fs.getPropertiesMS();
        radioMS = fs.getRadioStationMS();
        songMS = fs.getSongMS();
        networkMS = fs.getNetworkMS();
        propertiesMS.setStartActivityListener(this);
        Intent billingService = new Intent(getApplicationContext(), BillingService.class);
        bindService(billingService, billingServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Wires the three tab buttons and shows the saved tab, or the search tab when there is no
     * saved state.
     */
    private void initSourcesFragment(Bundle savedInstanceState) {
        searchButton = (ToggleButton) findViewById(R.id.searchActionBarBtn);
        searchButton.setOnClickListener(sourcesHandleBtnListener);
        favoriteButton = (ToggleButton) findViewById(R.id.favoriteActionBarBtn);
        favoriteButton.setOnClickListener(sourcesHandleBtnListener);
        historyButton = (ToggleButton) findViewById(R.id.historyActionBarBtn);
        historyButton.setOnClickListener(sourcesHandleBtnListener);
        if (savedInstanceState != null)
            currentFragment = savedInstanceState.getInt(CURRENT_SOURCE_FRAGMENT, SEARCH_FRAGMENT);
        showFragment(currentFragment);
    }

    /**
     * The alarm tab opens the separate alarm manager when one is available; any other tab opens
     * the timer dialog under TIMER_DIALOG, so onResume can find it again.
     */
    private void openTimerDialog(String tab) {
        if (tab.equals("tab_alarm") && propertiesMS.haveAlarmManager()) {
            showAlarmManager();
        } else {
            TimerDialogFragment timerFragment = TimerDialogFragment.getInstance(tab);
            timerFragment.setListener(this);
            timerFragment.show(getSupportFragmentManager(), TIMER_DIALOG);
        }
    }

    /**
     * Plays whatever station radioMS picks, without a null check on the result.
     */
    private void playRandomStation() {
        IRadioStation station = radioMS.getRandomStation();
        PlayerUtils.playSource(station, this);
    }

    /**
     * Unchecks all tabs, checks the one asked for and puts its fragment in the source frame. An
     * unknown index commits an empty transaction but is still saved as currentFragment.
     */
    private void showFragment(int fragmentIndex) {
        deactivateToggleButtons();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        switch (fragmentIndex) {
            case SEARCH_FRAGMENT:
                searchButton.setChecked(true);
                SearchFragment searchFragment = SearchFragment.getInstance(false);
                ft.replace(R.id.sourceFrame, searchFragment);
                break;
            case FAVORITE_FRAGMENT:
                favoriteButton.setChecked(true);
                FavoriteFragment favoriteFragment = FavoriteFragment.getInstance(false);
                ft.replace(R.id.sourceFrame, favoriteFragment);
                break;
            case HISTORY_FRAGMENT:
                historyButton.setChecked(true);
                ModernHistoryFragment historyFragment = ModernHistoryFragment.getInstance(false);
                ft.replace(R.id.sourceFrame, historyFragment);
                break;
        }
        ft.commit();
        currentFragment = fragmentIndex;
    }

    private void showSettings() {
        Intent settingIntent = new Intent(getApplicationContext(), SettingsActivity.class);
        startActivity(settingIntent);
    }

    /**
     * Shows the station update dialog under its tag so onResume can give it this listener again
     * after recreation.
     */
    private void updateStations() {
        UpdateStationsFragment updateFragment = UpdateStationsFragment.getInstance();
        updateFragment.setListener(this);
        updateFragment.show(getSupportFragmentManager(), UPDATE_STATIONS_DIALOG);
    }

    /**
     * Asks the player service, by broadcast, to start reporting its state; the UI itself changes
     * only when playerBroadcast receives a state broadcast.
     */
    private void updateUIFromPlayer() {
        Intent intent = new Intent("ru.itva.radiocent.lite.PlayerService");
        intent.putExtra("action", "start_connection");
        sendBroadcast(intent);
    }

    /**
     * Keeps the controls in step with the player service. Each broadcast carries an "action" extra
     * and, for play and metadata events, the source as a Parcelable under "source_param". Actions
     * with empty branches are received but do nothing here.
     */
    private final BroadcastReceiver playerBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getStringExtra("action");
                if (!StringUtils.isEmpty(action)) {
                    try {
                        // An RBT offer replaces any visible ad; the ad handlers below do not show
                        // ads while the RBT block is visible, so the offer stays until
                        // "not_found_rbt_content" hides it.
                        if (action.equals("found_rbt_content")) {
                            final RBTContent rbtSong = (RBTContent) intent.getSerializableExtra("source_param");
                            if (rbtSong != null && rbtBlock != null) {
                                if (adsBlock != null) adsBlock.setVisibility(View.GONE);
                                rbtBlock.setVisibility(View.VISIBLE);
                                rbtText.setText(rbtSong.getArtist() + " - " + rbtSong.getName());
                                setupRBTBtn.setTag(rbtSong);
                            }
                        }
                        if (action.equals("not_found_rbt_content") && rbtBlock != null) {
                            rbtBlock.setVisibility(View.GONE);
                        }
                        // Playback started: the source becomes current, radio stations are added
                        // to history, the button switches to stop, the like icon follows bookmark
                        // membership, and stations get their bitrate choices from
                        // StationUrlHolder.
                        if (action.equals("play")) {
                            IPlayable currentSource = intent.getParcelableExtra("source_param");
                            if (currentSource != null) {
                                propertiesMS.setCurrentSource(currentSource);
                                if (currentSource instanceof IRadioStation) {
                                    final IRadioStation rs = (IRadioStation) currentSource;
                                    currentSourceTV.setText(rs.getName());
                                    currentSongTV.setText("");
                                    radioMS.addHistory(rs);
                                } else if (currentSource instanceof ISong) {
                                    currentSourceTV.setText(currentSource.getName());
                                    currentSongTV.setText("");
                                }
                                playButton.setImageResource(R.drawable.ic_modern_stop);
                                playButton.setTag(PLAY_STATUS);
                                if (propertiesMS.getBookmarks().contains(currentSource)) {
                                    favoriteBtn.setImageResource(R.drawable.ic_modern_like_on);
                                } else {
                                    favoriteBtn.setImageResource(R.drawable.ic_modern_like_off);
                                }
                                visualizerView.setVisibility(View.VISIBLE);
                                if (currentSource instanceof IRadioStation) {
                                    // The adapter's key list is cleared and refilled in place,
                                    // then notifyDataSetChanged makes the spinner redraw from it.
                                    bitrateAdapter.getKeys().clear();
                                    bitrateAdapter.getKeys().addAll(StationUrlHolder.getKeys());
                                    bitrateAdapter.notifyDataSetChanged();
                                    bitrateSpinner.setVisibility(View.VISIBLE);
                                } else if (currentSource instanceof ISong) {
                                    bitrateSpinner.setVisibility(View.INVISIBLE);
                                }
                                if (sourcesBlock != null) {
                                    Fragment currentFragment = getSupportFragmentManager().getFragments().get(0);
                                    if (currentFragment != null && currentFragment instanceof AbstractModernSourceFragment) {
                                        AbstractModernSourceFragment asf = (AbstractModernSourceFragment) currentFragment;
                                        asf.refreshList();
                                    }
                                }
                                // A possible station list update is checked only on radio playback
                                // and only when no network update is already running.
                                if (!networkMS.isUpdating() && currentSource instanceof IRadioStation)
                                    checkUpdateStations();
                            }
                        } else if (action.equals("stop")) {
                            currentSourceTV.setText("");
                            currentSongTV.setText("");
                            bitrateSpinner.setVisibility(View.INVISIBLE);
                            playButton.setImageResource(R.drawable.ic_modern_play);
                            playButton.setTag(STOP_STATUS);
                            favoriteBtn.setImageResource(R.drawable.ic_modern_like_off);
                            visualizerView.setVisibility(View.INVISIBLE);
                        } else if (action.equals("load")) {
                            currentSourceTV.setText("");
                            currentSongTV.setText(R.string.loading);
                            bitrateSpinner.setVisibility(View.INVISIBLE);
                            playButton.setImageResource(R.drawable.ic_modern_stop);
                            playButton.setTag(PLAY_STATUS);
                            favoriteBtn.setImageResource(R.drawable.ic_modern_like_off);
                        } else if (action.equals("break_timer")) {
                        } else if (action.equals("connection")) {
                            currentSourceTV.setText("");
                            currentSongTV.setText(R.string.connecting);
                            bitrateSpinner.setVisibility(View.INVISIBLE);
                            playButton.setImageResource(R.drawable.ic_modern_stop);
                            playButton.setTag(PLAY_STATUS);
                            favoriteBtn.setImageResource(R.drawable.ic_modern_like_off);
                        } else if (action.equals("error")) {
                            // A missing code reads as -1, and that or any other unlisted code
                            // leaves toast null, so nothing is shown.
                            int errorCode = intent.getIntExtra("error_code", -1);
                            Toast toast = null;
                            switch (errorCode) {
                                case Player.ERROR_NETWORK:
                                    toast = Toast.makeText(getBaseContext(), ModernMainActivity.this.getString(R.string.network_error), Toast.LENGTH_SHORT);
                                    break;
                                case Player.ERROR_RECORD:
                                    toast = Toast.makeText(getBaseContext(), ModernMainActivity.this.getString(R.string.error_save_song), Toast.LENGTH_SHORT);
                                    break;
                                case Player.ERROR_RECORD_IS_IMPOSIBLE:
                                    toast = Toast.makeText(getBaseContext(), ModernMainActivity.this.getString(R.string.record_is_imposible), Toast.LENGTH_SHORT);
                                    break;
                                case Player.ERROR_NEED_PLAY_RADIO:
                                    toast = Toast.makeText(getBaseContext(), ModernMainActivity.this.getString(R.string.need_start_radio), Toast.LENGTH_SHORT);
                                    break;
                            }
                            if (toast != null)
                                toast.show();
                        } else if (action.equals("change_meta")) {
                            IPlayable currentSource = intent.getParcelableExtra("source_param");
                            if (currentSource != null) {
                                propertiesMS.setCurrentSource(currentSource);
                                String metaInfo = intent.getStringExtra("meta_info");

                                // Skips the update when the metadata equals the song line already
                                // shown, so repeated metadata does not redraw. Metadata that is
                                // empty or only repeats the source name clears the song line.
                                if (metaInfo == null || !metaInfo.equals(currentSongTV.getText().toString())) {
                                    currentSourceTV.setText(currentSource.getName());
                                    if (!StringUtils.isEmpty(metaInfo) && !metaInfo.equals(currentSource.getName()))
                                        currentSongTV.setText(metaInfo);
                                    else
                                        currentSongTV.setText("");
                                    playButton.setImageResource(R.drawable.ic_modern_stop);
                                    playButton.setTag(PLAY_STATUS);
                                    if (propertiesMS.getBookmarks().contains(currentSource)) {
                                        favoriteBtn.setImageResource(R.drawable.ic_modern_like_on);
                                    } else {
                                        favoriteBtn.setImageResource(R.drawable.ic_modern_like_off);
                                    }
                                    if (currentSource instanceof IRadioStation) {
                                        bitrateAdapter.getKeys().clear();
                                        bitrateAdapter.getKeys().addAll(StationUrlHolder.getKeys());
                                        bitrateAdapter.notifyDataSetChanged();
                                        bitrateSpinner.setVisibility(View.VISIBLE);
                                    } else if (currentSource instanceof ISong) {
                                        bitrateSpinner.setVisibility(View.INVISIBLE);
                                    }
                                }
                            }
                        } else if (action.equals("pause_timer")) {
                        } else if (action.equals("change_progress")) {
                        } else if (action.equals("rec_song_done")) {
                            // Reloads the recordings list only when the visible tab is a
                            // DownloadFragment; the toast is shown either way.
                            if (sourcesBlock != null) {
                                Fragment currentFragment = getSupportFragmentManager().getFragments().get(0);
                                if (currentFragment != null && currentFragment instanceof DownloadFragment) {
                                    DownloadFragment df = (DownloadFragment) currentFragment;
                                    df.reloadData();
                                }
                            }
                            Toast.makeText(getBaseContext(), ModernMainActivity.this.getString(R.string.rec_song_done), Toast.LENGTH_SHORT).show();
                        } else if (action.equals("rec_start")) {
                        } else if (action.equals("rex_stop")) {
                        } else if (action.equals("refresh_source")) {
                        } else if (action.equals("change_timer_time")) {
                        }
                    } catch (NullPointerException e) {
                    }
                }
            }
        }
    };

    /**
     * Only a binder of the expected BillingBinder type is kept; any other binder leaves
     * billingBinder unchanged.
     */
    private ServiceConnection billingServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            if (iBinder instanceof BillingService.BillingBinder)
                billingBinder = (BillingService.BillingBinder)iBinder;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            billingBinder = null;
        }
    };

    /**
     * Shows an app ad from the ads library, but only if the block exists, no SDK ad currently
     * holds it (a visible block tagged AdInfo), and the RBT block is not showing.
     */
    private BroadcastReceiver adsBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            if (adsBlock != null) {
                String action = intent.getStringExtra("com.symedor.ads.PARAM_ACTION");
                if (!TextUtils.isEmpty(action)) {
                    if ((adsBlock.getVisibility()!=View.VISIBLE || !(adsBlock.getTag() instanceof AdInfo)) && (rbtBlock == null || rbtBlock.getVisibility() != View.VISIBLE)) {
                        switch (action) {
                            case "com.symedor.ads.SUCCESS_ADS":
                                AdsApp app = (AdsApp) intent.getSerializableExtra(Intent.EXTRA_SUBJECT);
                                // Before showing the app ad, the skip controls are hidden because
                                // these ads have no countdown, and the block is tagged with the
                                // AdsApp so the click handler opens its URL.
                                if (app != null && (rbtBlock == null || rbtBlock.getVisibility() != View.VISIBLE)) {
                                    if (adsBlock != null) {
                                        adsSkip.setText("");
                                        adsSkip.setVisibility(View.GONE);
                                        adsSkipBtn.setVisibility(View.GONE);
                                        adsSkipBlock.setVisibility(View.GONE);
                                        adsText.setText(app.getName());
                                        adsDescription.setText(app.getDescription());
                                        adsDescription.setVisibility(View.VISIBLE);
                                        ImageLoader.getInstance().displayImage(app.getIcon(), adsIcon);
                                        adsIcon.setVisibility(View.VISIBLE);
                                        adsBlock.setVisibility(View.VISIBLE);
                                        adsBlock.setTag(app);
                                        String yaParams = "{\"Show ads\":\""+app.getName()+"\"}";
                                        YandexMetrica.reportEvent("ITVA ads", yaParams);
                                    }
                                }
                                break;
                            // Hides the block once the advertised app is reported installed.
                            case "com.symedor.ads.APP_INSTALLED":
                                if (adsBlock!=null) adsBlock.setVisibility(View.GONE);
                                break;
                        }
                    }
                }
            }
        }
    };

    /**
     * Handles ad SDK events, except while the RBT block is visible. The current AdInfo is read
     * again for each event, and it may be null.
     */
    private DigitalBoxSdk.EventListener eventListener = new DigitalBoxSdk.EventListener() {
        @Override
        public void onEventTriggered(String event) {
            if (adsBlock != null && (rbtBlock == null || rbtBlock.getVisibility() != View.VISIBLE)) {
                AdInfo adInfo = DigitalBoxSdk.getInstance().getAdInfo();
                switch (event) {
                    // The skip countdown text gives way to the skip button once the SDK allows
                    // skipping.
                    case "ru.telvetro.sdk.event.ad.show.skip":
                        adsSkip.setVisibility(View.GONE);
                        adsSkipBtn.setVisibility(View.VISIBLE);
                        break;
                    case "ru.telvetro.sdk.event.ad.tick":
                        if (adInfo != null) {
                            // If a tick arrives while the block is hidden, the ad is shown from
                            // the tick, with the same layout as on "loaded". If skipping is
                            // already allowed (timeBeforeSkip is 0), the button shows at once
                            // instead of the countdown.
                            if (adsBlock.getVisibility() != View.VISIBLE) {
                                switch (adInfo.type) {
                                    case ADTYPE_BANNER:
                                        // banner ads are shown in their own activity, nothing to update here
                                        return;
                                    case ADTYPE_ACTIVE_TEXT:
                                        adsClickText.setVisibility(View.VISIBLE);
                                        adsText.setText(adInfo.text);
                                        adsBlock.setTag(adInfo);
                                        if (adInfo.isSkippable) {
                                            if (adInfo.timeBeforeSkip > 0) {
                                                adsSkipBtn.setVisibility(View.GONE);
                                                adsSkip.setText("");
                                                adsSkipBlock.setVisibility(View.VISIBLE);
                                            } else {
                                                adsSkip.setVisibility(View.GONE);
                                                adsSkipBtn.setVisibility(View.VISIBLE);
                                                adsSkipBlock.setVisibility(View.VISIBLE);
                                            }
                                        } else
                                            adsSkipBlock.setVisibility(View.GONE);
                                        adsBlock.setVisibility(View.VISIBLE);
                                        break;
                                    case ADTYPE_STATIC_TEXT:
                                        adsClickText.setVisibility(View.GONE);
                                        adsText.setText(adInfo.text);
                                        adsBlock.setTag(adInfo);
                                        if (adInfo.isSkippable) {
                                            if (adInfo.timeBeforeSkip > 0) {
                                                adsSkipBtn.setVisibility(View.GONE);
                                                adsSkip.setText("");
                                                adsSkipBlock.setVisibility(View.VISIBLE);
                                            } else {
                                                adsSkip.setVisibility(View.GONE);
                                                adsSkipBtn.setVisibility(View.VISIBLE);
                                                adsSkipBlock.setVisibility(View.VISIBLE);
                                            }
                                        } else
                                            adsSkipBlock.setVisibility(View.GONE);
                                        adsBlock.setVisibility(View.VISIBLE);
                                        break;
                                }
                            }
                            // Each tick refreshes the remaining time and, for skippable ads, the
                            // seconds until skip, e.g. a timeBeforeSkip of 3 is formatted into the
                            // ads_time_before_skip text.
                            adsTimeRemaining.setText(getString(R.string.ads_time_remaining, "" + adInfo.timeRemaining));
                            if (adInfo.isSkippable)
                                adsSkip.setText(getString(R.string.ads_time_before_skip, adInfo.timeBeforeSkip));
                        }
                        break;
                    // A banner opens its own activity; a text ad fills the block, hides the
                    // description used by app ads, starts SDK playback and reports the impression
                    // to analytics.
                    case "ru.telvetro.sdk.event.ad.loaded":
                        if (adInfo != null) {
                            switch (adInfo.type) {
                                case ADTYPE_BANNER:
                                    Intent bannerIntent = new Intent(getApplicationContext(), BannerActivity.class);
                                    startActivity(bannerIntent);
                                    break;
                                case ADTYPE_ACTIVE_TEXT:
                                    adsClickText.setVisibility(View.VISIBLE);
                                    adsText.setText(adInfo.text);
                                    adsDescription.setVisibility(View.GONE);
                                    adsBlock.setTag(adInfo);
                                    // When a skippable ad loads, the skip button stays hidden and
                                    // the countdown text starts empty until the first tick fills
                                    // it in.
                                    if (adInfo.isSkippable) {
                                        adsSkipBtn.setVisibility(View.GONE);
                                        adsSkip.setText("");
                                        adsSkipBlock.setVisibility(View.VISIBLE);
                                    } else
                                        adsSkipBlock.setVisibility(View.GONE);
                                    adsBlock.setVisibility(View.VISIBLE);
                                    DigitalBoxSdk.getInstance().play();
                                    String yaParams = "{\"Show ads\":\""+adInfo.link+"\"}";
                                    YandexMetrica.reportEvent("DBox", yaParams);
                                    break;
                                case ADTYPE_STATIC_TEXT:
                                    adsClickText.setVisibility(View.GONE);
                                    adsText.setText(adInfo.text);
                                    adsDescription.setVisibility(View.GONE);
                                    adsBlock.setTag(adInfo);
                                    if (adInfo.isSkippable) {
                                        adsSkipBtn.setVisibility(View.GONE);
                                        adsSkip.setText("");
                                        adsSkipBlock.setVisibility(View.VISIBLE);
                                    } else
                                        adsSkipBlock.setVisibility(View.GONE);
                                    adsBlock.setVisibility(View.VISIBLE);
                                    DigitalBoxSdk.getInstance().play();
                                    yaParams = "{\"Show ads\":\""+adInfo.link+"\"}";
                                    YandexMetrica.reportEvent("DBox", yaParams);
                                    break;
                            }
                        }
                        break;
                    // Clearing the tag as well as hiding the block lets adsBroadcast show app ads
                    // again, since it stays out of the way only while the block is visible and
                    // tagged with an AdInfo.
                    case "ru.telvetro.sdk.event.ad.completed":
                    case "ru.telvetro.sdk.event.ad.stopped":
                        adsBlock.setTag(null);
                        adsBlock.setVisibility(View.GONE);
                        break;
                }
            }
        }
    };

}

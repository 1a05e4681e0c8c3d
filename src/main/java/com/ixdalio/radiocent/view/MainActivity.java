/*
 * Runs the main radio screen. It builds a drawer layout that holds a filter panel (country list,
 * genre list and a name search), a three-tab header kept in step with a view pager, a play toggle
 * with a title, seek bar and timer, and areas for ads and ring-back content. Playback runs in
 * PlayerService: the activity sends it commands as intents, binds to it on resume, and learns its
 * state only from broadcasts, which playerBroadcast turns into UI changes. Current source, filter
 * ids and their held copies, and the alarm and sleep settings all live in the properties service,
 * and the dialogs and handlers read and write them there. Work that registers receivers or
 * listeners in onResume is undone in onPause, so the two methods must stay paired.
 */
package com.ixdalio.radiocent.view;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.symedor.ads.AdsApp;
import com.symedor.ads.AdsUtils;
import com.ixdalio.radiocent.R;
import com.ixdalio.radiocent.domain.IFilter;
import com.ixdalio.radiocent.domain.IPlayable;
import com.ixdalio.radiocent.domain.IRadioStation;
import com.ixdalio.radiocent.domain.ISong;
import com.ixdalio.radiocent.impl.domain.Device;
import com.ixdalio.radiocent.impl.domain.HistoryRadio;
import com.ixdalio.radiocent.impl.domain.RBTContent;
import com.ixdalio.radiocent.impl.domain.RadioStation;
import com.ixdalio.radiocent.impl.domain.Song;
import com.ixdalio.radiocent.impl.player.Player;
import com.ixdalio.radiocent.impl.player.PlayerMode;
import com.ixdalio.radiocent.impl.player.PlayerService;
import com.ixdalio.radiocent.impl.player.PlayerUtils;
import com.ixdalio.radiocent.impl.service.FactoryService;
import com.ixdalio.radiocent.impl.service.FiltersManagementService;
import com.ixdalio.radiocent.impl.service.NetworkManagementService;
import com.ixdalio.radiocent.impl.service.PropertiesManagementService;
import com.ixdalio.radiocent.impl.utils.AlarmManagerBroadcastReceiver;
import com.ixdalio.radiocent.impl.utils.BookmarksSychronizer;
import com.ixdalio.radiocent.impl.utils.ConnectionParamsHolder;
import com.ixdalio.radiocent.impl.utils.LogUtil;
import com.ixdalio.radiocent.impl.utils.StationUrlHolder;
import com.ixdalio.radiocent.impl.utils.StringUtils;
import com.ixdalio.radiocent.service.INetworkManagementService;
import com.ixdalio.radiocent.service.IPropertiesManagementService;
import com.ixdalio.radiocent.service.IRadioStationManagementService;
import com.ixdalio.radiocent.service.ISongManagementService;
import com.ixdalio.radiocent.util.BillingService;
import com.ixdalio.radiocent.util.PurchaseHelper;
import com.ixdalio.radiocent.view.adapter.FilterListAdapter;
import com.ixdalio.radiocent.view.adapter.HistoryAdapter;
import com.ixdalio.radiocent.view.adapter.NavigationAdapter;
import com.ixdalio.radiocent.view.adapter.PagerAdapter;
import com.ixdalio.radiocent.view.adapter.SelectBitrateListAdapter;
import com.ixdalio.radiocent.view.fragment.AboutDialogFragment;
import com.ixdalio.radiocent.view.fragment.EqualizerDialogFragment;
import com.ixdalio.radiocent.view.listener.FilterItemClickListerer;
import com.ixdalio.radiocent.view.tab.TabChangeListener;
import com.ixdalio.radiocent.view.tab.TabFactory;
import com.ixdalio.radiocent.view.tab.TabIdentity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.yandex.metrica.YandexMetrica;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import ru.telvetro.sdk.DigitalBoxSdk;
import ru.telvetro.sdk.ad.AdInfo;
import ru.obnolio.viewcommons.listeners.StartActivityListener;
import ru.obnolio.utilcommons.DisplayUtils;
import ru.obnolio.viewcommons.views.MyNumberPicker;
import ru.obnolio.viewcommons.views.wheel.WheelView;
import ru.obnolio.viewcommons.views.wheel.adapter.NumericWheelAdapter;

/**
 * The activity acts as its own listener for several widget types. Each callback therefore works
 * out its source from a view tag, a view id or the dialog's list adapter, not from the object that
 * fired it.
 */
public class MainActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener, ViewPager.OnPageChangeListener, DialogInterface.OnClickListener, StartActivityListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Opened in an external viewer by addOwnStation. It is public, so code outside this class can
     * read it too.
     */
    public static final String ADD_STATION_URL = "http://www.station-catalog.example/stations/add";
    private final static String RADIO_LOG_NM = "RadioLog";
    /**
     * Ids passed to showDialog. onCreateDialog and onPrepareDialog both switch on them, so each
     * dialog id must differ from the others. The values in use are 0, 2, 4 and 9 to 13.
     */
    private static final int HISTORY_DIALOG = 0;
    private final static int CHANGE_NAME_SONG_EDIT_TEXT = 5;
    public final static int SELECT_BITRATE_DIALOG = 4;
    private static final int INTERNET_IS_NOT_AVAILABLE_DIALOG = 2;
    /**
     * Bundle key: onSaveInstanceState stores the title text under it and onRestoreInstanceState
     * reads it back.
     */
    private static final String SOURCE_LABEL_PARAM = "source_label";
    private static final int SLEEP_DIALOG = 9;
    public static final int ALARM_DIALOG = 10;
    private static final int CONFIRM_UPDATE_DIALOG = 11;
    private static final int CONFIRM_EXIT_DIALOG = 12;
    private static final String ADS_FRAGMENT = "ads_fragment";
    private static final int NEED_UPDATE_STATIONS_DIALOG = 13;
    private static final String SITE_URL = "http://www.station-catalog.example";

    private PagerAdapter pagerAdapter;
    private ViewPager pager;
    private LinearLayout filter;
    private ListView genresList;
    private ListView countriesList;
    private TabHost tabs;
    private DrawerLayout mainLayout;
    private ActionBar actionBar;
    private LayoutInflater inflater;
    private IPropertiesManagementService propertiesMS;
    private FiltersManagementService filtersMS;
    private IRadioStationManagementService radioStationMS;
    private ISongManagementService songMS;
    private INetworkManagementService networkMS;
    private FactoryService factory;
    private TextView titleSource;
    private MyNumberPicker hourPicker;
    private MyNumberPicker minutePicker;
    private MyNumberPicker hourSleepPicker;
    private MyNumberPicker minuteSleepPicker;
    private TextView allCountriesBtn;
    private TextView allGenresBtn;
    private SelectBitrateListAdapter bitratesAdapter;
    private FilterListAdapter genresAdapter;
    private FilterListAdapter countriesAdapter;
    private HistoryAdapter historyAdapter;
    /**
     * Created only by updateRadioStations, so it stays null until a station update starts.
     * networkMSHandler and onCreate check it for null and for showing before they touch it.
     */
    private ProgressDialog updateProgressDialog;
    private EditText searchByNameEditText;
    private SeekBar progressCurrentResource;
    private Chronometer timer;
    private ProgressDialog progressDialog;
    private ISong songForChangeName;
    private ActionBarDrawerToggle mDrawerToggle;
    private ListView navigationListView;
    private ToggleButton playBtn;
    /**
     * Looked up inside the alarm dialog by onPrepareDialog, so it stays null until that dialog has
     * been shown once. The alarm menu item checks for that before choosing how to turn the alarm
     * off.
     */
    private ToggleButton alarmOnOffBtn;
    private NavigationAdapter navigationAdapter;
    /**
     * Optional in the layout. When the layout lacks it, createView leaves its text and button
     * unset, which is why every use checks rbtBlock for null first.
     */
    private View rbtBlock;
    /**
     * Optional in the layout like rbtBlock. The ad views below are looked up only when it exists,
     * and both ad listeners return early when it is null.
     */
    private View adsBlock;
    private TextView adsClickText;
    private TextView adsDescription;
    private ImageView adsIcon;
    private TextView adsSkip;
    private View adsSkipBlock;
    private ImageButton adsSkipBtn;
    private TextView adsText;
    private TextView adsTimeRemaining;
    private Animation recButtonOnAnimation;
    private TextView rbtText;

    /**
     * Passed to the factory when the properties service is obtained in init. Its handleMessage
     * ignores every message.
     */
    private final Handler propertiesHandler = new Handler() {
        public void handleMessage(Message msg) {
        }
    };
    /**
     * Set by playerServiceConnection each time the bind completes. The field is not cleared when
     * onPause unbinds.
     */
    private PlayerService.PlayerBinder playerBinder;
    private ImageView removeSearchTextBtn;
    private Button setupRBTBtn;
    /**
     * Request code passed to buyFreeAds. onActivityResult gives every result to PurchaseHelper
     * first, which decides whether it belongs to a purchase.
     */
    public static final int BUY_REQ_CODE = 1001;


    /**
     * Called from a view whose tag holds the station. A view without a tag is ignored. The toggle
     * itself runs on a BookmarkHandler thread.
     */
    public void bookmarkClick(View view) {
        IRadioStation rs = (IRadioStation) view.getTag();
        if (rs != null) {
            addRemoveBookmark(rs);
        }
    }

    public void waitingClick(View view) {

    }

    /**
     * Toggles one station's bookmark off the UI thread. The database call decides the new state,
     * the in-memory bookmark list is made to match, the UI refresh is queued on the main thread,
     * and the synchronizer is told last.
     */
    protected class BookmarkHandler extends Thread {
        private IRadioStation rs;

        BookmarkHandler(IRadioStation rs) {
            this.rs = rs;
        }

        @Override
        public void run() {
            // flag is true when the station has just become a bookmark and false when it was
            // removed. That value picks both the list operation and the toast.
            Boolean flag = deleteOrMakeBookmark(rs);
            onPostExecute(flag);
            // Runs on this worker thread right after the UI refresh was only queued, so the
            // synchronizer may start before the toast or the list refresh happens.
            BookmarksSychronizer.getIntance(getApplicationContext()).onBookmarksChange();
        }

        private boolean deleteOrMakeBookmark(IRadioStation rs) {
            // addOrRemoveBookmark toggles the stored state and returns true when it added. That
            // result chooses add or remove, which keeps propertiesMS.getBookmarks() in line with
            // the database without reloading it.
            Boolean flag = radioStationMS.addOrRemoveBookmark(rs);
            if (flag) {
                propertiesMS.getBookmarks().add(rs);
            } else {
                propertiesMS.getBookmarks().remove(rs);
            }
            return flag;
        }

        /**
         * Posts to the UI thread because toasts, adapter refreshes and the widget broadcast
         * follow. Both the bookmark list and the radio list are refreshed, and the widget is asked
         * to update.
         */
        private void onPostExecute(final Boolean result) {
            runOnUiThread(new Runnable() {
                public void run() {
                    if (result) {
                        Toast.makeText(getBaseContext(), getString(R.string.add_bookmark_done), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getBaseContext(), getString(R.string.remove_bookmark_done), Toast.LENGTH_SHORT).show();
                    }
                    pagerAdapter.refreshBookmarkList();
                    pagerAdapter.refreshRadioList();
                    refreshWidgetData();
                }
            });
        }
    }

    /**
     * Starts a new thread on every call. Two quick clicks on the same station start two toggles
     * that run on their own, each flipping the stored state once.
     */
    public void addRemoveBookmark(IRadioStation rs) {
        new BookmarkHandler(rs).start();
    }

    /**
     * Part of StartActivityListener. init hands this activity to the properties service through
     * setStartActivityListener.
     */
    @Override
    public Activity getAct() {
        return this;
    }

    /**
     * Opens SITE_URL in whatever app handles ACTION_VIEW for it.
     */
    public void goToSite(View view) {
        Intent addStationIntent = new Intent(android.content.Intent.ACTION_VIEW,
                Uri.parse(SITE_URL));
        startActivity(addStationIntent);
    }

    /**
     * Loads filter lists and history on a worker thread, in the order the LoadType values were
     * given, then hands each result to the UI thread. The adapters were built over the lists from
     * propertiesMS.getCountries(), getGenries() and getHistories(), so those lists are cleared and
     * refilled in place instead of being swapped for new ones.
     */
    private class DataLoader extends Thread {
        private List<IFilter> countries;
        private List<IFilter> genres;
        private LoadType[] types;
        private List<HistoryRadio> histories;

        public DataLoader(LoadType... types) {
            this.types = types;
        }

        @Override
        public void run() {
            // Each type is loaded and then published before the next one starts. With
            // (COUNTRY_AND_GENRES, HISTORIES), the filter lists reach the UI first.
            for (LoadType type : types) {
                if (type.equals(LoadType.COUNTRY_AND_GENRES)) {
                    loadCountriesAndGenries();
                    publishProgress(LoadType.COUNTRY_AND_GENRES);
                }
                if (type.equals(LoadType.HISTORIES)) {
                    loadHistories();
                    publishProgress(LoadType.HISTORIES);
                }
            }
        }

        /**
         * Reads both filter lists from filtersMS into this loader's fields. Nothing is read when
         * filtersMS is null.
         */
        private void loadCountriesAndGenries() {
            if (filtersMS != null) {
                countries = filtersMS.getCountries();
                genres = filtersMS.getGenries();
            }
        }

        /**
         * Reads all history entries into histories. Nothing is read when radioStationMS is null.
         */
        private void loadHistories() {
            if (radioStationMS != null) {
                histories = radioStationMS.getAllHistory();
            }
        }

        /**
         * Only queues Runnables with runOnUiThread. Each one reads this loader's fields, which the
         * worker thread filled before this call.
         */
        private void publishProgress(LoadType... types) {
            for (LoadType type : types) {
                if (type.equals(LoadType.COUNTRY_AND_GENRES)) {
                    // adapters and lists may only be touched on the UI thread
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // The selected row is read before notifyDataSetChanged and set again
                            // afterwards, so the list stays on its selected entry while its rows
                            // are replaced.
                            List<IFilter> countries = propertiesMS.getCountries();
                            countries.clear();
                            countries.addAll(DataLoader.this.countries);
                            int selectedPosition = MainActivity.this.countriesAdapter.getSelectedPosition();
                            countriesAdapter.notifyDataSetChanged();
                            countriesList.setSelection(selectedPosition);

                            // Same replace-in-place and keep-selection steps for genres, inside
                            // the same UI Runnable, so both lists change together.
                            List<IFilter> genries = propertiesMS.getGenries();
                            genries.clear();
                            genries.addAll(DataLoader.this.genres);
                            selectedPosition = genresAdapter.getSelectedPosition();
                            genresAdapter.notifyDataSetChanged();
                            genresList.setSelection(selectedPosition);
                        }
                    });
                }
                if (type.equals(LoadType.HISTORIES)) {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // The history adapter shares this list, so notifyDataSetChanged alone
                            // shows the new entries in an open history dialog.
                            List<IRadioStation> historyRadios = propertiesMS.getHistories();
                            historyRadios.clear();
                            historyRadios.addAll(histories);
                            historyAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }

        }
    }

    /**
     * Back closes one layer at a time: first the filter panel, then an open navigation drawer, and
     * only then the default action, which finishes the activity.
     */
    @Override
    public void onBackPressed() {
        if (filter != null && filter.isShown()) {
            showFilterPanel(false);
        } else if (mainLayout != null && navigationListView != null && mainLayout.isDrawerOpen(navigationListView)) {
            mainLayout.closeDrawer(navigationListView);
        } else {
            super.onBackPressed();
        }
    }


    /**
     * Checked change listener.
     */
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // An Integer tag takes priority over the view id. A tagged button is dispatched by its tag
        // value, while the alarm toggle, which gets no tag here, is matched by its id.
        int tag;
        if (buttonView.getTag() != null) {
            tag = ((Integer) buttonView.getTag()).intValue();
        } else {
            tag = buttonView.getId();
        }
        // The alarm toggle writes the flag at once; the dialog's dismiss listener later schedules
        // or cancels the alarm to match it. Tag 1 shows or hides the filter panel to match the
        // checked state.
        switch (tag) {
            case R.id.alarm_on_off:
                propertiesMS.setAlarmOn(isChecked);
                break;
            case 1:
                if (isChecked) {
                    showFilterPanel(true);
                } else {
                    showFilterPanel(false);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shared by every dialog that uses the activity as its click listener. Only a list backed by
     * SelectBitrateListAdapter, the bitrate dialog, does more than dismiss.
     */
    public void onClick(DialogInterface dialog, int which) {
        AlertDialog ad = (AlertDialog) dialog;
        ListView list = ad.getListView();
        ListAdapter listAdapter = list.getAdapter();
        if (listAdapter instanceof SelectBitrateListAdapter) {
            SelectBitrateListAdapter adapter = (SelectBitrateListAdapter) listAdapter;
            // The adapter's remembered selection picks the bitrate, not the clicked row in which.
            // A missing selection falls back to index 0.
            Integer select = adapter.getSelectedPosition();
            if (select == null) {
                select = 0;
            }
            // getNextUrl returns a map, and its "url" entry replaces the station's stream address
            // before the station is played again.
            Map<String, String> url = StationUrlHolder
                    .getNextUrl(select.intValue());
            IPlayable source = propertiesMS.getCurrentSource();
            // Only a radio station can change bitrate. For a song or no source, the method returns
            // here, before the dismiss on the last line.
            if (source == null || !(source instanceof IRadioStation)) {
                return;
            }
            IRadioStation station = (IRadioStation) source;
            station.setUrl(url.get("url"));
            playSource(station);
        }
        dialog.dismiss();
    }

    /**
     * Dispatches on the Integer tag set in createView: 0 shows or hides the genre list, 1 the
     * country list, 2 applies the name search and 3 handles the play toggle. Tags 7, 10 and 11
     * open history, ask to confirm exit and play a random station.
     */
    public void onClick(View view) {
        Integer tag = (Integer) view.getTag();
        switch (tag) {
            case 0:
                if (genresList.getVisibility() == View.VISIBLE) {
                    genresList.setVisibility(View.INVISIBLE);
                } else {
                    genresList.setVisibility(View.VISIBLE);
                }
                break;
            case 1:
                if (countriesList.getVisibility() == View.VISIBLE) {
                    countriesList.setVisibility(View.INVISIBLE);
                } else {
                    countriesList.setVisibility(View.VISIBLE);
                }
                break;
            case 2:
                searchByName();
                break;
            case 3:
                actionForClickPlay();
                break;
            case 7:
                // show_history
                new DataLoader(LoadType.HISTORIES).start();
                showDialog(HISTORY_DIALOG);
                break;
            case 10:
                showDialog(CONFIRM_EXIT_DIALOG);
                break;
            case 11:
                playRandomStation();
                break;
            default:
                break;
        }
    }


    /**
     * The drawer toggle is told about configuration changes so its indicator matches the new
     * configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here. init gets the services that postInit registers and reads, the
        // inflater must be set before createView uses it, and setContentView needs the layout that
        // createView built.
        super.onCreate(savedInstanceState);
        printDebug("create");
        init();
        inflater = getLayoutInflater();
        postInit();
        createView();
        setContentView(mainLayout);
        // A station update may already be running. Only when an update dialog on this instance is
        // still showing is the network service pointed at networkMSHandler and the dialog shown
        // again.
        if (networkMS.isUpdating()) {
            if (updateProgressDialog != null
                    && updateProgressDialog.isShowing()) {
                networkMS.setUpdateStationHandler(networkMSHandler);
                updateProgressDialog.show();
            }
        }
        // Filter lists load in the background only when one of the cached lists is empty.
        // Otherwise the adapters use what propertiesMS already holds.
        if (propertiesMS.getCountries().isEmpty()
                || propertiesMS.getGenries().isEmpty()) {
            new DataLoader(LoadType.COUNTRY_AND_GENRES).start();
        }
    }

    /**
     * Menu entry shown while an alarm is set. It is null until onCreateOptionsMenu runs, and
     * setAlarm shows or hides it.
     */
    private MenuItem alarmItem;

    /**
     * Each time the menu is built with the alarm flag on, the alarm is re-armed without a toast,
     * which moves it to the next matching time.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main, menu);
        alarmItem = menu.findItem(R.id.alarm_menu_item);
        if (propertiesMS.isAlarmOn()) {
            setAlarm(propertiesMS.getAlarmHour(), propertiesMS.getAlarmMinute(), false);
            alarmItem.setVisible(true);
        }
        MenuItem newDesignItem = menu.findItem(R.id.newDesignItem);
        // newDesignItem becomes visible only when haveSkyBlueDesign() is false. The freeAds entry
        // is hidden once isFreeAds() is true.
        if (!propertiesMS.haveSkyBlueDesign()) {
            newDesignItem.setVisible(true);
        }
        if (propertiesMS.isFreeAds()) {
            MenuItem freeAdsItem = menu.findItem(R.id.freeAds);
            freeAdsItem.setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * unbindService throws when the connection was never bound. Every exception is swallowed so
     * destruction goes on.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        genresAdapter.stopCountLoader();
        countriesAdapter.stopCountLoader();
        try {
            // propertiesMS was registered for media events in postInit, which runs only in
            // onCreate, so it stays registered until the screen is destroyed.
            unregisterReceiver((BroadcastReceiver) propertiesMS);
        } catch (IllegalArgumentException e) {
        }
        try {
            unbindService(billingServiceConnection);
        } catch (Exception e) {
        }
    }

    /**
     * PurchaseHelper gets the first look at every activity result. Only results it does not handle
     * reach the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!PurchaseHelper.getInstance().handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The home button opens or closes the navigation drawer, which closes it when open and opens
     * it when closed. Update and exit go through confirm dialogs or close(), and the filter entry
     * shows or hides the panel.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                if (mainLayout != null && navigationListView != null) {
                    if (mainLayout.isDrawerOpen(navigationListView)) {
                        mainLayout.closeDrawer(navigationListView);
                    } else {
                        mainLayout.openDrawer(navigationListView);
                    }
                }
                break;
            case R.id.update_radio_list:
                showDialog(CONFIRM_UPDATE_DIALOG);
                break;
            case R.id.new_design:
            case R.id.newDesignItem:
                showSkyBlueDesign();
                break;
            case R.id.settings:
                showSettings();
                break;
            case R.id.filters_menu_item:
                if (filter.isShown()) {
                    showFilterPanel(false);
                } else {
                    showFilterPanel(true);
                }
                break;
            case R.id.add_station:
                addOwnStation();
                break;
            // Turns the alarm off. When the dialog's toggle exists, unchecking it runs
            // onCheckedChanged, which clears the flag; otherwise the flag is cleared directly.
            // setAlarm(null, null, true) then cancels the alarm and shows the off toast.
            case R.id.alarm_menu_item:
                if (alarmOnOffBtn == null) {
                    propertiesMS.setAlarmOn(false);
                } else {
                    alarmOnOffBtn.setChecked(false);
                }
                setAlarm(null, null, true);
                break;
            case R.id.exit:
                close();
                break;
            // Buying needs the billing binder. Before the service connects, this item does
            // nothing. A metrics event records that a purchase started.
            case R.id.freeAds:
                if (billingBinder != null) {
                    billingBinder.buyFreeAds(MainActivity.this, BUY_REQ_CODE);
                    String yaParams = "{\"Start pay\":\"Free ADS\"}";
                    YandexMetrica.reportEvent("PURCHASES", yaParams);
                }
                break;
            case R.id.about:
                AboutDialogFragment aboutDialog = AboutDialogFragment.getInstance();
                aboutDialog.show(getSupportFragmentManager(), "about_dialog");
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {
    }

    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Keeps the tab host on the same index as the pager when the user swipes.
     */
    public void onPageSelected(int index) {
        tabs.setCurrentTab(index);
    }


    /**
     * Only drags by the user are sent on, so progress set from player broadcasts is not echoed
     * back to the service. The new value goes to the service as the load_percen extra.
     */
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            Intent intent = new Intent("ru.itva.radiocent.lite.PlayerService");
            intent.putExtra("action", "seekbar_change");
            intent.putExtra("load_percen", progress);
            sendBroadcast(intent);
        }
    }

    /**
     * The saved title is put back only when the current title is empty, so a title already set by
     * a player broadcast is kept.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
        if (savedState != null) {
            String sourceText = savedState.getString(SOURCE_LABEL_PARAM);
            if (sourceText != null) {
                if (titleSource != null && StringUtils.isEmpty(titleSource.getText().toString())) {
                    titleSource.setText(sourceText);
                }
            }
        }
    }

    /**
     * Applies settings changed on other screens, then reconnects. Each change flag is cleared once
     * acted on, so a change is applied once.
     */
    @Override
    public void onResume() {
        printDebug("resume");
        if (propertiesMS != null) {
            if (propertiesMS.isOrientationLockChange()) {
                if (propertiesMS.isOrientationLock()) {
                    DisplayUtils.lockOrientation(this);
                } else {
                    DisplayUtils.unlockOrientation(this);
                }
                propertiesMS.setChangeOrientationLock(false);
            }
            // A proxy change is broadcast to the player service as refresh_proxy, and the flag is
            // cleared.
            if (propertiesMS.proxyIsChanged()) {
                Intent playerBroadcastIntent = new Intent("ru.itva.radiocent.lite.PlayerService");
                playerBroadcastIntent.putExtra("action", "refresh_proxy");
                sendBroadcast(playerBroadcastIntent);
                propertiesMS.setProxyChanged(false);
            }
            // Bookmarks are pulled through the synchronizer on first launch and after the sync
            // account changes. setSecondLoad ends the first-launch state, so later resumes skip
            // this step.
            if (propertiesMS.syncAccountIsChange() || propertiesMS.isFirstLoad()) {
                propertiesMS.setChangeSyncAccount(false);
                propertiesMS.setSecondLoad();
                BookmarksSychronizer.getIntance(getApplicationContext()).onUpdateBookmarks();
            }
        }

        // Both receivers are registered here and removed in onPause, so every resume must be
        // matched by a pause to avoid registering twice.
        connectToPlayerService();
        connectToSynchronizeService();
        // timer is set by createView. updateUIFromPlayer only sends a request to the player, and
        // the UI changes when its broadcasts reach playerBroadcast.
        if (timer != null) {
            updateUIFromPlayer();
        }

        // The rate screen opens once seven days (DAY_RAGE*7 milliseconds) have passed since
        // getRateDate, and stops once shownRate is true. Example: a rate date at time T first
        // opens it on the first resume after T plus 604800000 ms.
        if (!propertiesMS.shownRate() && (propertiesMS.getRateDate().getTime() + DAY_RAGE*7) < System.currentTimeMillis()) {
            Intent rateIntent = new Intent(getApplicationContext(), RateDialog.class);
            startActivity(rateIntent);
        }

        if (mDrawerToggle != null) {
            mDrawerToggle.syncState();
        }

        // Ad receivers and SDK listeners are attached only for users without ad-free. onPause
        // detaches them under the same condition.
        if (!propertiesMS.isFreeAds()) {
            IntentFilter adsBroadCastFilter = new IntentFilter(AdsUtils.BROADCAST_ACTION);
            registerReceiver(adsBroadcast, adsBroadCastFilter);
            DigitalBoxSdk sdk = DigitalBoxSdk.getInstance();
            sdk.registerListener("ru.telvetro.sdk.event.ad.loaded", eventListener);
            sdk.registerListener("ru.telvetro.sdk.event.ad.completed", eventListener);
            sdk.registerListener("ru.telvetro.sdk.event.ad.stopped", eventListener);
            sdk.registerListener("ru.telvetro.sdk.event.ad.show.skip", eventListener);
            sdk.registerListener("ru.telvetro.sdk.event.ad.tick", eventListener);

            AdsUtils.getInstance(getApplicationContext())
                    .onResume();
        }

        super.onResume();
    }

    /**
     * Stores the title text so onRestoreInstanceState can show it again after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(SOURCE_LABEL_PARAM, titleSource.getText().toString());
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }


    /**
     * Any source other than a Song needs a network connection; without one only a toast is shown.
     * Songs skip the check. Playback starts through PlayerUtils.
     */
    public void playSource(IPlayable source) {
        if (!networkMS.internetIsAvailable() && !(source instanceof Song)) {
            Toast.makeText(getApplicationContext(), R.string.intenet_not_available, Toast.LENGTH_LONG).show();
        } else {
            PlayerUtils.playSource(source, this);
        }
    }

    /**
     * Refresh the radio list.
     */
    public void refreshRadioList() {
        if (pagerAdapter != null) {
            pagerAdapter.refreshRadioList();
        }
    }

    /**
     * Reload the radio list.
     */
    public void reloadRadioList() {
        if (pagerAdapter != null) {
            pagerAdapter.reloadRadioListData();
        }
    }

    /**
     * Show all stations without filters.
     *
     * @param view the view which initiated this action.
     */
    public void showAllStations(View view) {
        // Resets both filters and their held copies to -1, meaning no filter, selects row 0 in
        // each list and clears the name filter, then reloads. filterClickHandler does the same
        // reset when a message has no filterType.
        propertiesMS.setCurrentCountry(-1);
        propertiesMS.setHolderCurrentCountryId(-1);
        countriesList.setSelection(0);
        countriesAdapter.setSelection(0);
        countriesList.setVisibility(View.VISIBLE);
        countriesAdapter.notifyDataSetChanged();
        allCountriesBtn.setText(getString(R.string.all_countries));

        propertiesMS.setCurrentGenre(-1);
        propertiesMS.setHolderCurrentGenreId(-1);
        genresList.setSelection(0);
        genresAdapter.setSelection(0);
        genresList.setVisibility(View.VISIBLE);
        genresAdapter.notifyDataSetChanged();
        allGenresBtn.setText(getString(R.string.all_genres));

        // The stored name filter is cleared as well as the field, because the field's focus
        // listener is not what reloads the list here.
        propertiesMS.setCurrentNameFilter("");
        searchByNameEditText.setText("");
        pagerAdapter.reloadRadioListData();
    }

    /**
     * {@inheritDoc}
     */
    public void startAct(Intent intent) {
        startActivity(intent);
    }

    /**
     * {@inheritDoc}
     */
    public void startActForResult(Intent intent, int requestCode) {
        startActivityForResult(intent, requestCode);
    }

    /**
     * stopPlayer and stopPlayerService differ only in the action extra sent to PlayerService. Both
     * use startService, so they do not depend on the binding.
     */
    public void stopPlayer() {
        Intent serviceIntent = new Intent(getApplicationContext(),
                PlayerService.class);
        serviceIntent.putExtra("action", "stop");
        startService(serviceIntent);
    }

    public void stopPlayerService() {
        Intent serviceIntent = new Intent(getApplicationContext(),
                PlayerService.class);
        serviceIntent.putExtra("action", "stop_service");
        startService(serviceIntent);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Runs once per id under the managed-dialog scheme; state for each showing is set in
        // onPrepareDialog. For the bitrate dialog it returns null when StationUrlHolder has no
        // entries.
        AlertDialog alertDialog = null;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        switch (id) {
            case HISTORY_DIALOG:
                // The history adapter wraps the shared histories list, which DataLoader refills in
                // place.
                historyAdapter = new HistoryAdapter(getApplicationContext(), propertiesMS.getHistories());
                builder.setTitle(R.string.history);
                builder.setAdapter(historyAdapter, historyClickListener);
                break;
            case SLEEP_DIALOG:
                // Orientation stays locked until one of the two buttons is pressed, and both
                // buttons unlock it.
                DisplayUtils.lockOrientation(this);
                builder.setTitle(R.string.sleep_after);
                LinearLayout sleepContent = (LinearLayout) inflater.inflate(R.layout.sleep_dialog_layout, null);
                final WheelView hoursSleepWheel = (WheelView) sleepContent.findViewById(R.id.hour);
                // The wheels give hours 0 to 23 and minutes 0 to 59, and the minute wheel wraps
                // around. The minute wheel starts at item 10, so pressing OK without touching them
                // sets a sleep of 0 h 10 min.
                hoursSleepWheel.setViewAdapter(new NumericWheelAdapter(this, 0, 23));

                final WheelView minsSleepWheel = (WheelView) sleepContent.findViewById(R.id.mins);
                minsSleepWheel.setViewAdapter(new NumericWheelAdapter(this, 0, 59, "%02d"));
                minsSleepWheel.setCyclic(true);
                minsSleepWheel.setCurrentItem(10);

                builder.setView(sleepContent);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both adapters start at 0, so each wheel's item index is also its hour or
                        // minute count. sleepListener gets them with a null picker.
                        sleepListener.onTimeSet(null, hoursSleepWheel.getCurrentItem(), minsSleepWheel.getCurrentItem());
                        dialog.dismiss();
                        DisplayUtils.unlockOrientation(MainActivity.this);
                    }
                });
                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancelSleep();
                        dialog.dismiss();
                        DisplayUtils.unlockOrientation(MainActivity.this);
                    }
                });
                break;
            case ALARM_DIALOG:
                // The alarm content is filled in onPrepareDialog, which runs before every showing.
                LinearLayout alarmContent = (LinearLayout) inflater.inflate(R.layout.alarm_dialog_layout, null);
                builder.setTitle(R.string.alarm_title);
                builder.setView(alarmContent);
                break;
            case INTERNET_IS_NOT_AVAILABLE_DIALOG:
                builder.setMessage(R.string.connection_error);
                builder.setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                // Declining the connection message closes the whole app through close().
                builder.setNegativeButton(R.string.no,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                close();
                            }
                        });
                break;
            case CONFIRM_UPDATE_DIALOG:
                builder.setMessage(R.string.confirm_update_text);
                builder.setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                updateRadioStations();
                            }
                        });
                builder.setNegativeButton(R.string.no,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                break;
            case CONFIRM_EXIT_DIALOG:
                builder.setMessage(R.string.confirm_exit_text);
                builder.setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                close();
                            }
                        });
                builder.setNegativeButton(R.string.no,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                break;
            case NEED_UPDATE_STATIONS_DIALOG:
                builder.setMessage(R.string.need_update_stations);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        updateRadioStations();
                    }
                });
                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Declining resets the update date to now, so checkUpdateStations waits
                        // one full UPDATE_PERIOD before asking again.
                        propertiesMS.setUpdateStationsDate(new Date());
                        dialog.dismiss();
                    }
                });
                break;
            case SELECT_BITRATE_DIALOG:
                // The bitrate list is built from StationUrlHolder's keys. Its selection starts at
                // the holder's current index and is set again in onPrepareDialog.
                if (!StationUrlHolder.isEmpty()) {
                    builder.setTitle(R.string.select_bitrate);
                    List<Integer> keys = StationUrlHolder.getKeys();
                    bitratesAdapter = new SelectBitrateListAdapter(this,
                            keys);
                    bitratesAdapter.setSelectedPosition(StationUrlHolder
                            .getCurrentBitrateIndex());
                    // The activity is the click listener, so choices arrive in
                    // onClick(DialogInterface, int), which reads the adapter's selection.
                    builder.setAdapter(bitratesAdapter, this);
                } else {
                    return alertDialog;
                }
                break;
            default:
                break;
        }
        alertDialog = builder.create();
        return alertDialog;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPause() {
        // Undoes onResume in groups: ad listeners, then receivers, then the player binding.
        // Receivers that may not be registered are removed inside try blocks, because
        // unregisterReceiver throws IllegalArgumentException for an unknown receiver.
        printDebug("pause");

        if (!propertiesMS.isFreeAds()) {
            AdsUtils.getInstance(getApplicationContext())
                    .onPause();
            // The tick listener is removed by event name, then the listener is also passed to the
            // one-argument unregisterListener.
            DigitalBoxSdk.getInstance().unregisterListener("ru.telvetro.sdk.event.ad.tick", eventListener);
            DigitalBoxSdk.getInstance().unregisterListener(eventListener);
        }

        super.onPause();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        try {
            unregisterReceiver(playerBroadcast);
            printDebug("unregister player receiver");
        } catch (IllegalArgumentException e) {
        }

        try {
            unregisterReceiver(adsBroadcast);
        } catch (Exception e) {
        }
        // Not inside a try block, so it relies on the bind made by connectToPlayerService in the
        // matching onResume.
        unbindService(playerServiceConnection);
        try {
            unregisterReceiver(synchronizeBroadcast);
            printDebug("unregister synchronize receiver");
        } catch (IllegalArgumentException e) {
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before every showing of a managed dialog. This is where per-showing state is
        // refreshed: history rows, bitrate selection, and the whole alarm dialog.
        super.onPrepareDialog(id, dialog);
        if (id == HISTORY_DIALOG) {
            historyAdapter.notifyDataSetChanged();
        } else if (id == SELECT_BITRATE_DIALOG) {
            if (!StationUrlHolder.isEmpty()) {
                bitratesAdapter.setSelectedPosition(StationUrlHolder.getCurrentBitrateIndex());
                bitratesAdapter.notifyDataSetChanged();
            }
        } else if (id == ALARM_DIALOG) {
            DisplayUtils.lockOrientation(this);
            // The toggle is looked up again each time and gets this activity as its listener, so
            // toggling it sets the alarm flag at once through onCheckedChanged.
            alarmOnOffBtn = (ToggleButton) dialog.findViewById(R.id.alarm_on_off);
            alarmOnOffBtn.setChecked(propertiesMS.isAlarmOn());
            alarmOnOffBtn.setOnCheckedChangeListener(this);

            TextView nameSource = (TextView) dialog.findViewById(R.id.alarm_source_title);
            IRadioStation source = null;
            if (radioStationMS != null) {
                // The stored alarm source id is looked up. An unknown id, or a missing service,
                // shows the no-source text.
                source = radioStationMS.getRadioStationById(propertiesMS.getAlarmSource());
            }
            if (source == null) {
                nameSource.setText(R.string.alarm_no_source);
            } else {
                nameSource.setText("\"" + source.getName() + "\"");
            }

            final WheelView hoursSleepWheel = (WheelView) dialog.findViewById(R.id.hours);
            hoursSleepWheel.setViewAdapter(new NumericWheelAdapter(this, 0, 23));
            hoursSleepWheel.setCurrentItem(propertiesMS.getAlarmHour());

            final WheelView minsSleepWheel = (WheelView) dialog.findViewById(R.id.mins);
            minsSleepWheel.setViewAdapter(new NumericWheelAdapter(this, 0, 59, "%02d"));
            minsSleepWheel.setCyclic(true);
            minsSleepWheel.setCurrentItem(propertiesMS.getAlarmMinute());

            // Closing the dialog in any way saves the wheel values, then schedules the alarm for
            // that time or cancels it, depending on the flag the toggle set. Only after that is
            // orientation unlocked.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    propertiesMS.setAlarmHour(hoursSleepWheel.getCurrentItem());
                    propertiesMS.setAlarmMinute(minsSleepWheel.getCurrentItem());
                    if (propertiesMS.isAlarmOn()) {
                        setAlarm(propertiesMS.getAlarmHour(), propertiesMS.getAlarmMinute(), true);
                    } else {
                        setAlarm(null, null, true);
                    }
                    DisplayUtils.unlockOrientation(MainActivity.this);
                }
            });
        } else if (id == SLEEP_DIALOG) {
            DisplayUtils.lockOrientation(this);
        }
    }

    /**
     * Runs after the toggle has already changed. Checked with no current source is undone, checked
     * with a source plays it, and unchecked stops the player and clears the title.
     */
    private void actionForClickPlay() {
        if (playBtn.isChecked() && propertiesMS.getCurrentSource() == null) {
            playBtn.setChecked(false);
        } else if (playBtn.isChecked()) {
            playSource(propertiesMS.getCurrentSource());
        } else {
            stopPlayer();
            titleSource.setText("");
        }
    }

    /**
     * Opens ADD_STATION_URL with ACTION_VIEW.
     */
    private void addOwnStation() {
        Intent addStationIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(ADD_STATION_URL));
        startActivity(addStationIntent);
    }

    /**
     * Add a tab to tabs widget.
     *
     * @param id    the tab identifier.
     * @param label the tab label.
     * @param imgId id of image of resource for tab.
     */
    private void addTab(TabIdentity id, String label, int imgId,
                        LayoutInflater inflater) {
        // createView adds tabs in the order radio, bookmarks, history, so their indexes 0 to 2 are
        // the pager positions that onPageSelected passes to setCurrentTab.
        TabHost.TabSpec spec = tabs.newTabSpec(id.toString());
        View tabIndicator = inflater.inflate(R.layout.tab_indicator,
                tabs.getTabWidget(), false);
        TextView title = (TextView) tabIndicator
                .findViewById(R.id.tab_indicator_title);
        ImageView img = (ImageView) tabIndicator
                .findViewById(R.id.tab_indicator_img);
        img.setImageResource(imgId);
        title.setText(label);
        spec.setIndicator(tabIndicator);
        spec.setContent(new TabFactory(getBaseContext()));
        tabs.addTab(spec);

    }

    /**
     * Removes a pending sleep Runnable, if any, and clears the flag. Calling it with nothing
     * pending only clears the flag.
     */
    private void cancelSleep() {
        sleepHandler.removeCallbacks(sleep);
        propertiesMS.setSleepOn(false);
    }

    /**
     * Asks for an update when the last update is older than UPDATE_PERIOD milliseconds before now.
     * A date exactly on the limit does not ask.
     */
    private void checkUpdateStations() {
        Date date = propertiesMS.getLastUpdateStationsDate();
        if (date.getTime() < (new Date().getTime() - PropertiesManagementService.UPDATE_PERIOD)) {
            showDialog(NEED_UPDATE_STATIONS_DIALOG);
        }
    }

    /**
     * The sleep timer is cancelled first, so a pending callback cannot call close again after
     * finish. The player service is then told to stop itself.
     */
    private void close() {
        cancelSleep();
        stopPlayerService();
        finish();
    }

    /**
     * The player receiver and the synchronize receiver listen for the same action. Each one gets
     * every broadcast for the activity and reacts only to the action extras it knows.
     */
    private void connectToPlayerService() {
        IntentFilter playerBroadCastFilter = new IntentFilter(
                "ru.itva.radiocent.lite.MainActivity");
        registerReceiver(playerBroadcast, playerBroadCastFilter);
        Intent serviceIntent = new Intent(getApplicationContext(),
                PlayerService.class);
        serviceIntent.putExtra("owner", ConnectionParamsHolder.INNER_OWNER);
        bindService(serviceIntent, playerServiceConnection, Context.BIND_AUTO_CREATE);
        printDebug("connect to player");
    }

    private void connectToSynchronizeService() {
        IntentFilter synchronizeBroadCastFilter = new IntentFilter("ru.itva.radiocent.lite.MainActivity");
        registerReceiver(synchronizeBroadcast, synchronizeBroadCastFilter);
        printDebug("connect to synchronize");
    }

    /**
     * Create the mainView of this activity.
     */
    private void createView() {
        // Inflated without a parent. onCreate passes the result to setContentView after this
        // method returns.
        mainLayout = (DrawerLayout) inflater.inflate(R.layout.main, null);
        filter = (LinearLayout) mainLayout.findViewById(R.id.filter);
        // The filters layout is attached inside the filter container, so its views are found
        // through filter.
        inflater.inflate(R.layout.filters, filter, true);

        // genres list
        genresList = (ListView) filter.findViewById(R.id.all_genres_list);
        genresAdapter = new FilterListAdapter(this, inflater,
                propertiesMS.getGenries(), propertiesMS.getCurrentGenre(),
                FilterListAdapter.GENRE_FILTER_LIST);
        genresList.setAdapter(genresAdapter);
        // One click listener serves both lists. It reports through filterClickHandler with a
        // filterType that tells which list was clicked.
        filterItemClickListener = new FilterItemClickListerer(filterClickHandler);
        genresList.setOnItemClickListener(filterItemClickListener);

        // countries list
        countriesList = (ListView) filter.findViewById(R.id.all_countries_list);
        countriesAdapter = new FilterListAdapter(this, inflater,
                propertiesMS.getCountries(), propertiesMS.getCurrentCountry(),
                FilterListAdapter.COUNTRY_FILTER_LIST);
        countriesList.setAdapter(countriesAdapter);
        countriesList.setOnItemClickListener(filterItemClickListener);

        // search by name panel
        ImageView searchByNameBtn = (ImageView) filter.findViewById(R.id.search_by_name_btn);
        // Tag 2 sends clicks on both the icon and its wrapper to searchByName through
        // onClick(View).
        searchByNameBtn.setTag(2);
        searchByNameBtn.setOnClickListener(this);

        LinearLayout searchByNameBtnWrapper = (LinearLayout) filter.findViewById(R.id.search_by_name_btn_wrapper);
        searchByNameBtnWrapper.setTag(2);
        searchByNameBtnWrapper.setOnClickListener(this);

        searchByNameEditText = (EditText) filter.findViewById(R.id.search_text);
        searchByNameEditText.setText(propertiesMS.getCurrentNameFilter());

        // Leaving the field applies the search. Typing alone does not reload the list; it only
        // shows or hides the clear button.
        searchByNameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    searchByName();
                }
            }
        });

        removeSearchTextBtn = (ImageView) filter.findViewById(R.id.remove_btn);
        // Clearing the text also applies the search at once, which restores the held country and
        // genre ids.
        removeSearchTextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchByNameEditText.setText("");
                searchByName();
            }
        });

        // The clear button is visible only while the field holds text.
        searchByNameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (StringUtils.isEmpty(searchByNameEditText.getText().toString())) {
                    removeSearchTextBtn.setVisibility(View.INVISIBLE);
                } else {
                    removeSearchTextBtn.setVisibility(View.VISIBLE);
                }
            }
        });

        // init view pager
        pager = (ViewPager) mainLayout.findViewById(R.id.content).findViewById(R.id.pager);
        pagerAdapter = new PagerAdapter(
                getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(this);

        // init header view
        LinearLayout header = (LinearLayout) mainLayout.findViewById(R.id.header);
        // Inflated with header as its layout parent but not attached. It is added to header only
        // after setup and its tabs are in place.
        tabs = (TabHost) inflater.inflate(R.layout.tabs, header, false);
        tabs.setup();
        addTab(TabIdentity.RADIO, getString(R.string.radio), R.drawable.tab_radio_img_selector,
                inflater);
        addTab(TabIdentity.BOOKMARKS, getString(R.string.bookmarks),
                R.drawable.tab_bookmark_img_selector, inflater);
        addTab(TabIdentity.HISTORY, getString(R.string.history),
                R.drawable.tab_history_img_selector, inflater);
        tabs.setOnTabChangedListener(new TabChangeListener(tabChangeHandler));
        // Restores the last tab index saved by tabChangeHandler.
        tabs.setCurrentTab(propertiesMS.getCurrentTab());
        header.addView(tabs);

        // init all genres button
        allGenresBtn = (TextView) filter.findViewById(R.id.all_genres_btn);
        // The button shows the saved genre's name; -1 means no genre and keeps the layout's
        // default text. The current id is also copied into the held id that searchByName restores.
        Integer genreId = propertiesMS.getCurrentGenre();
        if (genreId > -1) {
            IFilter genre = filtersMS.getGenreById(genreId);
            if (genre != null) {
                allGenresBtn.setText(genre.getName());
            }
        }
        propertiesMS.setHolderCurrentGenreId(genreId);

        allGenresBtn.setTag(0);
        allGenresBtn.setOnClickListener(this);

        // init countries button
        allCountriesBtn = (TextView) filter.findViewById(R.id.all_countries_btn);
        allCountriesBtn.setTag(1);
        // Same steps for the country: show its name when the id is set, and copy the id into the
        // held id.
        int countryId = propertiesMS.getCurrentCountry();
        if (countryId != -1) {
            IFilter country = filtersMS.getCountryById(countryId);
            if (country != null) {
                allCountriesBtn.setText(country.getName());
            }
        }
        propertiesMS.setHolderCurrentCountryId(countryId);

        allCountriesBtn.setOnClickListener(this);

        playBtn = (ToggleButton) mainLayout.findViewById(R.id.play_btn);
        // Tag 3 sends toggle clicks to actionForClickPlay through onClick(View). The wrapper flips
        // the toggle itself first, because a click on the wrapper does not change its checked
        // state.
        playBtn.setTag(3);
        playBtn.setOnClickListener(this);
        LinearLayout playBtnWrapper = (LinearLayout) mainLayout.findViewById(R.id.play_btn_wrapper);
        playBtnWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playBtn.setChecked(!playBtn.isChecked());
                actionForClickPlay();
            }
        });

        titleSource = (TextView) mainLayout.findViewById(R.id.titleSource);
        // Tapping the title scrolls the radio page to the playing station when its row is known.
        titleSource.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectCurrentRadio();
            }
        });

        rbtBlock = mainLayout.findViewById(R.id.rbtBlock);
        if (rbtBlock != null) {
            rbtText = (TextView) mainLayout.findViewById(R.id.rbtText);
            setupRBTBtn = (Button) mainLayout.findViewById(R.id.setupRbtBtn);
            // The button's tag is the RBTContent stored by playerBroadcast. A click hides the
            // block, reports the pick to metrics and opens the order page for that content id.
            // With no tag, it only hides the block.
            setupRBTBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rbtBlock.setVisibility(View.GONE);
                    RBTContent content = (RBTContent) v.getTag();
                    if (content != null) {
                        String yaParams = "{\"Setup\":\"" + content.getArtist() + "-" + content.getName() + "\"}";
                        YandexMetrica.reportEvent("RBT", yaParams);
                        Intent i = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://r.interakt.ru/order.php?content_id=" + content.getId() + "&extra=radiocent_mobile&partner=interakt"));
                        startActivity(i);
                    }
                }
            });
        }

        progressCurrentResource = (SeekBar) mainLayout.findViewById(R.id.progress_current_source);
        progressCurrentResource.setOnSeekBarChangeListener(this);

        timer = (Chronometer) mainLayout.findViewById(R.id.timer);

        // A recording in progress, as stored in properties, starts the timer in red. The rec_start
        // and rex_stop broadcasts change the colour later.
        if (propertiesMS.isPlayerRec()) {
            timer.setTextColor(Color.RED);
        }

        recButtonOnAnimation = AnimationUtils.loadAnimation(this, R.anim.rec_btn);

        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // The toggle listens to the drawer, is synced in onResume, and is told about configuration
        // changes.
        mDrawerToggle = new ActionBarDrawerToggle(this, mainLayout, R.string.drawer_open, R.string.drawer_close);
        mainLayout.setDrawerListener(mDrawerToggle);

        navigationListView = (ListView) mainLayout.findViewById(R.id.navigation_list);
        navigationListView.setOnItemClickListener(navigationClickListener);

        navigationAdapter = new NavigationAdapter(getLayoutInflater());
        navigationListView.setAdapter(navigationAdapter);

        adsBlock = mainLayout.findViewById(R.id.adsBlock);
        if (adsBlock != null) {
            // The block's tag decides what a click does. An AdsApp opens its url. An AdInfo
            // registers the click and opens its link unless it is static text. Any other tag, null
            // included, does nothing.
            adsBlock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Object tag = v.getTag();
                    if (tag instanceof AdsApp) {
                        AdsApp app = (AdsApp) v.getTag();
                        if (app != null) {
                            Intent i = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(app.getUrl()));
                            startActivity(i);

                            String yaParams = "{\"Click ads\":\"" + app.getName() + "\"}";
                            YandexMetrica.reportEvent("ITVA ads", yaParams);
                        }
                    } else if (tag instanceof AdInfo) {
                        AdInfo adInfo = (AdInfo) tag;
                        if (!adInfo.type.equals(DigitalBoxSdk.AdType.ADTYPE_STATIC_TEXT)) {
                            adInfo.registerClick();
                            Intent i = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(adInfo.link));
                            startActivity(i);
                            String yaParams = "{\"Click ads\":\"" + adInfo.link + "\"}";
                            YandexMetrica.reportEvent("DBox", yaParams);
                        }
                    }
                }
            });

            adsSkip = (TextView) adsBlock.findViewById(R.id.adsSkip);
            adsSkipBlock = adsBlock.findViewById(R.id.adsSkipBlock);

            adsSkipBtn = (ImageButton) adsBlock.findViewById(R.id.adsSkipBtn);
            // With no SDK ad, the skip button just hides the block. Otherwise the skip is reported
            // to the SDK and the block stays until an SDK event hides it.
            adsSkipBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AdInfo adInfo = DigitalBoxSdk.getInstance().getAdInfo();
                    if (adInfo == null) {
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
     * Init all object in this Activity.
     */
    private void init() {
        // Gets every service from the factory singleton. The rest of the activity assumes these
        // fields are set before anything else runs.
        factory = FactoryService.getInstance(getApplicationContext());
        propertiesMS = factory.getPropertiesMS(propertiesHandler);
        songMS = factory.getSongMS();
        filtersMS = factory.getFiltersMS();
        radioStationMS = factory.getRadioStationMS();
        networkMS = factory.getNetworkMS();
        writeStoragePath();
        propertiesMS.setStartActivityListener(this);

        // The device record gets the orientation flag from resources and the screen size in pixels
        // from the display metrics.
        Device device = propertiesMS.getDevice();
        boolean isPortrait = getResources().getBoolean(R.bool.isPortrait);
        device.setPortrait(isPortrait);
        DisplayMetrics dm = DisplayUtils.getDisplayMetrics(getApplicationContext());
        device.setHeight(dm.heightPixels);
        device.setWidth(dm.widthPixels);
        LogUtil.logDebug("Device: " + device, this);

    }

    /**
     * Picks a station through the service and shows and plays it like a chosen station.
     */
    private void playRandomStation() {
        IRadioStation station = radioStationMS.getRandomStation();
        playStation(station);
    }

    /**
     * Narrows the screen to one station: the name filter becomes its name, both filters take its
     * ids, the list reloads and playback starts. Unlike searchByName, it does not copy the filter
     * ids into the held ids.
     */
    private void playStation(IRadioStation station) {
        propertiesMS.setCurrentNameFilter(station.getName());
        searchByNameEditText.setText(station.getName());

        showFilterPanel(true);

        countriesList.setVisibility(View.INVISIBLE);
        // The adapter's setSelection is given a filter id here, as in filterClickHandler, while
        // ListView.setSelection elsewhere is given a row.
        countriesAdapter.setSelection(station.getCountryId());

        propertiesMS.setCurrentCountry(station.getCountryId());

        if (station.getCountryId() > -1) {
            IFilter country = filtersMS.getCountryById(propertiesMS
                    .getCurrentCountry());
            if (country != null) {
                allCountriesBtn.setText(country.getName());
            } else {
                allCountriesBtn.setText(getString(R.string.all_countries));
            }
        } else {
            allCountriesBtn.setText(getString(R.string.all_countries));
        }

        genresList.setVisibility(View.INVISIBLE);
        genresAdapter.setSelection(station.getGenreId());

        propertiesMS.setCurrentGenre(station.getGenreId());

        if (station.getGenreId() > -1) {
            allGenresBtn.setText(filtersMS.getGenreById(
                    propertiesMS.getCurrentGenre()).getName());
        } else {
            allGenresBtn.setText(getString(R.string.all_genres));
        }

        pagerAdapter.reloadRadioListData();
        playSource(station);
        propertiesMS.clearCounts();
        countriesAdapter.notifyDataSetChanged();
        genresAdapter.notifyDataSetChanged();
    }


    /**
     * Do action that must be after init().
     */
    private void postInit() {

        // Registers propertiesMS, itself a BroadcastReceiver, for mount and unmount of file-scheme
        // media; onDestroy removes it. It also binds the billing service, whose binder arrives
        // later through billingServiceConnection and is unbound in onDestroy.
        IntentFilter mountedFilter = new IntentFilter(
                Intent.ACTION_MEDIA_MOUNTED);
        mountedFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        mountedFilter.addDataScheme("file");
        registerReceiver((BroadcastReceiver) propertiesMS, mountedFilter);

        if (hourPicker != null && minutePicker != null) {
            hourPicker.setTime(propertiesMS.getAlarmHour());
            minutePicker.setTime(propertiesMS.getAlarmMinute());
        }
        if (hourSleepPicker != null && minuteSleepPicker != null) {
            hourSleepPicker.setTime(propertiesMS.getSleepHour());
            minuteSleepPicker.setTime(propertiesMS.getSleepMinute());
        }

        if (networkMS != null) {
            if (networkMS.isUpdating() && progressDialog != null) {
                progressDialog.show();
            }
        }

        // A saved orientation lock is applied on creation. onResume applies later changes to the
        // setting.
        if (propertiesMS.isOrientationLock()) {
            DisplayUtils.lockOrientation(this);
        }
        updateUIFromPlayer();

        Intent billingService = new Intent(getApplicationContext(), BillingService.class);
        bindService(billingService, billingServiceConnection, 1);
    }

    /**
     * Debug output is off: both print methods ignore their argument.
     */
    private void printDebug(Object text) {
    }

    private void printError(Object text) {
    }

    /**
     * Refresh the widget data if this possible.
     */
    private void refreshWidgetData() {
        // Broadcasts update_widget on the widget action. Whatever receives that action decides
        // what to redraw.
        Intent widgetIntent = new Intent("ru.itva.radiocent.lite.widget");
        widgetIntent.putExtra("action", "update_widget");
        sendBroadcast(widgetIntent);
    }

    /**
     * Set radio stations list to show.
     */
    private void searchByName() {

        // With an empty field, the held country and genre ids come back and the buttons show their
        // names. With a name, the current ids are saved as held ids and set to -1 so the search
        // covers all stations. Example: country 5 becomes held 5 and current -1, and clearing the
        // text later restores 5.
        String name = searchByNameEditText.getText().toString().trim();
        if (StringUtils.isEmpty(name)) {
            propertiesMS.setCurrentNameFilter(null);
            propertiesMS.setCurrentCountry(propertiesMS.getHolderCurrentCountryId());
            propertiesMS.setCurrentGenre(propertiesMS.getHolderCurrentGenreId());
            if (propertiesMS.getCurrentCountry() > -1) {
                allCountriesBtn.setText(filtersMS.getCountryById(propertiesMS.getCurrentCountry()).getName());
            } else {
                allCountriesBtn.setText(R.string.all_countries);
            }
            if (propertiesMS.getCurrentGenre() > -1) {
                allGenresBtn.setText(filtersMS.getGenreById(propertiesMS.getCurrentGenre()).getName());
            } else {
                allGenresBtn.setText(R.string.all_genres);
            }
        } else {
            propertiesMS.setCurrentNameFilter(name);
            allCountriesBtn.setText(getString(R.string.all_countries));
            allGenresBtn.setText(getString(R.string.all_genres));
            propertiesMS.setHolderCurrentCountryId(propertiesMS.getCurrentCountry());
            propertiesMS.setHolderCurrentGenreId(propertiesMS.getCurrentGenre());
            propertiesMS.setCurrentCountry(-1);
            propertiesMS.setCurrentGenre(-1);
        }
        pagerAdapter.reloadRadioListData();
        propertiesMS.clearCounts();
        genresAdapter.notifyDataSetChanged();
        countriesAdapter.notifyDataSetChanged();
    }

    /**
     * -1 means the playing station has no known row. Otherwise page 0, the radio tab, is shown and
     * scrolled to that row.
     */
    private void selectCurrentRadio() {
        int position = propertiesMS.getRadioSelectedPosition();
        if (position != -1) {
            pager.setCurrentItem(0);
            pagerAdapter.setRadioListVisiblePosition(position);
        }
    }

    /**
     * Always cancels the existing repeating alarm first; a PendingIntent for the same intent and
     * request code 0 matches the one set earlier. Given a time, it works out the next occurrence
     * and sets a daily repeat. Null arguments only cancel, hide the menu item and prepare the off
     * toast.
     */
    private void setAlarm(Integer hourOfDay, Integer minute, boolean showToast) {
        Toast alarmToast = null;

        Intent intent = new Intent(getBaseContext(),
                AlarmManagerBroadcastReceiver.class);
        PendingIntent pendingIntent = PendingIntent
                .getBroadcast(getBaseContext(), 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        long interval = AlarmManager.INTERVAL_DAY;
        alarmManager.cancel(pendingIntent);

        if (hourOfDay != null && minute != null) {
            Calendar cal = Calendar.getInstance();

            // A time at or before the current minute moves to tomorrow. At 14:30, both 14:30 and
            // 09:00 go to the next day, while 15:00 stays today.
            if (hourOfDay < cal.get(Calendar.HOUR_OF_DAY)
                    || (hourOfDay == cal.get(Calendar.HOUR_OF_DAY) && minute <= cal
                    .get(Calendar.MINUTE))) {
                // Adding one to the day of month also rolls over month ends, because Calendar is
                // lenient by default.
                cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH) + 1);
            }

            cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
            cal.set(Calendar.MINUTE, minute);
            cal.set(Calendar.SECOND, 0);

            // Returns before scheduling and before any toast. With the flag off, a request to show
            // the toast shows nothing, but the cancel above has already happened.
            if (!propertiesMS.isAlarmOn()) {
                return;
            }

            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTime().getTime(), interval, pendingIntent);

            if (alarmItem != null) {
                alarmItem.setVisible(true);
            }

            // The time left is shown as hours and minutes, with seconds dropped. Example: 125
            // minutes ahead gives diff 125, hours 2 and 5 minutes left over, so the toast reads
            // the alarm_on text followed by 02:05.
            long duration = cal.getTimeInMillis() - (new Date()).getTime();
            StringBuilder time = new StringBuilder();

            long diff = (duration / (60 * 1000));
            String hS = "00";
            if ((diff / 60) > 0) {
                long tmpHour = (diff / 60);
                hS = tmpHour < 10 ? "0" + tmpHour : tmpHour + "";
                diff -= tmpHour * 60;
            }
            String mS = diff < 10 ? "0" + diff : diff + "";
            time.append(getString(R.string.alarm_on)).append(" ");
            time.append(hS).append(":").append(mS);
            alarmToast = Toast.makeText(this, time.toString(), Toast.LENGTH_SHORT);
        } else {
            alarmToast = Toast.makeText(this, R.string.alarm_off, Toast.LENGTH_SHORT);
            alarmItem.setVisible(false);
        }
        if (showToast) {
            alarmToast.show();
        }
    }

    /**
     * Show AlarmManager.
     */
    private void showAlarmManager() {
        Intent alarmManagerIntent = new Intent(getApplicationContext(), AlarmManagerActivity.class);
        startActivity(alarmManagerIntent);
    }

    /**
     * Show or hide filter panel.
     *
     * @param show true if show filter panel otherwise false.
     */
    private void showFilterPanel(boolean show) {
        // Showing the panel also switches to tab 0. Hiding it also hides both dropdown lists, so
        // they start closed when the panel opens again.
        if (show) {
            filter.setVisibility(View.VISIBLE);
            tabs.setCurrentTab(0);
        } else {
            filter.setVisibility(View.INVISIBLE);
            genresList.setVisibility(View.INVISIBLE);
            countriesList.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Show Preferences.
     */
    private void showSettings() {
        Intent settings = new Intent(this, SettingsActivity.class);
        startActivity(settings);
    }

    /**
     * Starts the other main screen, saves skin 1 and finishes this one, so Back does not come back
     * here.
     */
    private void showSkyBlueDesign() {
        Intent newMainIntent = new Intent(getApplicationContext(), ModernMainActivity.class);
        startActivity(newMainIntent);
        propertiesMS.setCurrentSkin(PropertiesManagementService.IPHONE_SKIN);
        finish();
    }

    /**
     * Update radio station list.
     */
    private void updateRadioStations() {
        // The timer stops during an update. networkMSHandler restarts it on success or failure
        // when the player is not stopped, and those branches also end the orientation lock taken
        // here.
        if (timer != null) {
            timer.stop();
        }
        if (!networkMS.internetIsAvailable()) {
            Toast.makeText(this, R.string.intenet_not_available, Toast.LENGTH_LONG).show();
        } else {
            DisplayUtils.lockOrientation(this);
            updateProgressDialog = new ProgressDialog(MainActivity.this);
            updateProgressDialog.setMessage(getString(R.string.waitmsg));
            updateProgressDialog
                    .setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // The dialog cannot be cancelled, so it stays up until networkMSHandler dismisses it
            // on status 2 or on an unknown status.
            updateProgressDialog.setCancelable(false);
            networkMS.updateRadioList(networkMSHandler);
            updateProgressDialog.show();
        }
    }

    /**
     * Get player state and set it for current ui.
     */
    private void updateUIFromPlayer() {
        // Only sends the start_connection request to the player service; nothing here waits for a
        // reply.
        Intent intent = new Intent("ru.itva.radiocent.lite.PlayerService");
        intent.putExtra("action", "start_connection");
        sendBroadcast(intent);
    }

    /**
     * Writes external path to shared preference.
     */
    private void writeStoragePath() {
        propertiesMS.writeStoragePath();
    }

    /**
     * Runs the sleep Runnable on the main thread after the delay chosen in the sleep dialog.
     * cancelSleep and sleepListener remove it.
     */
    private final Handler sleepHandler = new Handler() {
    };

    private Handler bannerViewHandler = new Handler();

    /**
     * When the sleep time runs out, the flag is cleared and the app closes just as the exit
     * command does.
     */
    private final Runnable sleep = new Runnable() {
        @Override
        public void run() {
            propertiesMS.setSleepOn(false);
            close();
        }
    };

    /**
     * Any earlier sleep timer is removed first, so at most one is pending, and 0:00 cancels.
     * Example: 1 h 30 min gives 3600000 + 1800000 = 5400000 ms. The int sum stays in range even at
     * the wheel maximum of 23 h 59 min, 86340000 ms.
     */
    private final TimePickerDialog.OnTimeSetListener sleepListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker timePicker, int hour, int minute) {
            sleepHandler.removeCallbacks(sleep);
            if (hour == 0 && minute == 0) {
                cancelSleep();
            } else {
                long sleepAfter = hour * 60 * 60 * 1000 + minute * 60 * 1000;
                sleepHandler.postDelayed(sleep, sleepAfter);
                propertiesMS.setSleepOn(true);
            }
        }
    };

    /**
     * The status comes in the message bundle. 0 is ignored, 2 means the list has finished, 3
     * carries a progress count, and anything else closes the progress dialog.
     */
    private final Handler networkMSHandler = new Handler() {
        public void handleMessage(Message msg) {
            int status = msg.getData().getInt("status");
            switch (status) {
                case 0:
                    break;
                case NetworkManagementService.UPDATE_RADIO_STATIONS:
                    // station list loaded
                    if (updateProgressDialog != null
                            && updateProgressDialog.isShowing()) {
                        updateProgressDialog.dismiss();
                        // The timer restarts only when the bound player is not stopped, undoing
                        // the stop in updateRadioStations.
                        if (!playerBinder.getPlayerMode().equals(PlayerMode.STOPPED)) {
                            timer.start();
                        }
                        DisplayUtils.unlockOrientation(MainActivity.this);
                    }
                    // The list reloads and the success toast shows even when no progress dialog
                    // was showing.
                    pagerAdapter.reloadRadioListData();
                    Toast.makeText(getApplicationContext(), R.string.success_refresh_stations, Toast.LENGTH_SHORT).show();
                    break;
                case NetworkManagementService.PROGRESS_UPDATE:
                    // load progress
                    if (updateProgressDialog != null
                            && updateProgressDialog.isShowing()) {
                        int count = msg.getData().getInt("progress_count");
                        updateProgressDialog.setProgress(count);
                    }
                    break;
                default:
                    if (updateProgressDialog != null
                            && updateProgressDialog.isShowing()) {
                        updateProgressDialog.dismiss();
                        if (!playerBinder.getPlayerMode().equals(PlayerMode.STOPPED)) {
                            timer.start();
                        }
                        DisplayUtils.unlockOrientation(MainActivity.this);
                    }
                    break;
            }
        }

    };

    /**
     * On every bind the volume is set to full and stored as 100. If the player reports STOPPED,
     * the playing UI is reset the same way a stop broadcast resets it.
     */
    private final ServiceConnection playerServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            playerBinder = (PlayerService.PlayerBinder) binder;
            playerBinder.setVolume(1f);
            propertiesMS.setCurrentVolume(100);
            if (playerBinder.getPlayerMode() != null && playerBinder.getPlayerMode().equals(PlayerMode.STOPPED)) {
                // Lowers the bar by 100, clamped at its minimum, in step with the +100 that a play
                // broadcast adds.
                progressCurrentResource.incrementProgressBy(-100);
                titleSource.setText("");
                timer.stop();
                timer.setBase(SystemClock.elapsedRealtime());
                playBtn.setChecked(false);
                pagerAdapter.refreshRadioList();
                pagerAdapter.refreshBookmarkList();
            }
        }

        public void onServiceDisconnected(ComponentName className) {

        }
    };

    /**
     * Reacts to the results of bookmark synchronization.
     */
    private BroadcastReceiver synchronizeBroadcast = new BroadcastReceiver() {

        // Shares its action filter with playerBroadcast, so both see each broadcast and pick out
        // the actions they know. "refresh_source" is handled by both receivers.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getStringExtra("action");
                if (!StringUtils.isEmpty(action)) {
                    try {
                        if (action.equals("refresh_bookmarks")) {
                            pagerAdapter.reloadBookmarkListData();
                            refreshWidgetData();
                            Toast.makeText(getApplicationContext(), R.string.success_bookmarks_sync, Toast.LENGTH_SHORT).show();
                        }
                        if (action.equals("error")) {
                            // A sync error stays silent when no sync account is set.
                            if (StringUtils.isEmpty(propertiesMS.getSyncAccount())) {
                                return;
                            }
                            Toast.makeText(getApplicationContext(), R.string.fail_bookmarks_sync, Toast.LENGTH_SHORT).show();
                        }
                        if (action.equals("fail_synchronization")) {
                            Toast.makeText(getApplicationContext(), R.string.fail_bookmarks_sync, Toast.LENGTH_SHORT).show();
                        }

                        if (action.equals("refresh_source")) {
                            pagerAdapter.reloadBookmarkListData();
                            pagerAdapter.reloadRadioListData();
                            refreshWidgetData();
                            Toast.makeText(getApplicationContext(), R.string.success_bookmarks_sync, Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {

                    }
                }
            }
        }
    };

    /**
     * Messages from FilterItemClickListerer carry an id, a row position and a filterType. A null
     * filterType resets everything as showAllStations does. A country or genre sets both the
     * current id and the held id, so a later empty name search brings it back, and closes that
     * list.
     */
    private final Handler filterClickHandler = new Handler() {
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            // A missing id defaults to -1, meaning no filter, and a missing position defaults to
            // 0.
            Integer id = data.getInt("id", -1);
            Integer selectedPosition = data.getInt("position", 0);
            String filterType = data.getString("filterType");
            propertiesMS.clearCounts();
            if (filterType == null) {
                propertiesMS.setCurrentCountry(-1);
                propertiesMS.setHolderCurrentCountryId(-1);
                countriesList.setSelection(0);
                countriesAdapter.setSelection(0);
                countriesList.setVisibility(View.VISIBLE);
                allCountriesBtn.setText(getString(R.string.all_countries));

                propertiesMS.setCurrentGenre(-1);
                propertiesMS.setHolderCurrentGenreId(-1);
                genresList.setSelection(0);
                genresAdapter.setSelection(0);
                genresList.setVisibility(View.VISIBLE);
                allGenresBtn.setText(getString(R.string.all_genres));

                propertiesMS.setCurrentNameFilter("");
                searchByNameEditText.setText("");
            } else {
                if (filterType.equals("country")) {
                    countriesList.setVisibility(View.INVISIBLE);
                    countriesList.setSelection(selectedPosition);
                    countriesAdapter.setSelection(id);
                    propertiesMS.setCurrentCountry(id);
                    propertiesMS.setHolderCurrentCountryId(id);
                    if (id > -1) {
                        allCountriesBtn.setText(filtersMS.getCountryById(propertiesMS.getCurrentCountry()).getName());
                    } else {
                        allCountriesBtn.setText(getString(R.string.all_countries));
                    }
                } else if (filterType.equals("genre")) {
                    genresList.setVisibility(View.INVISIBLE);
                    genresList.setSelection(selectedPosition);
                    genresAdapter.setSelection(id);
                    propertiesMS.setCurrentGenre(id);
                    propertiesMS.setHolderCurrentGenreId(id);
                    if (id > -1) {
                        allGenresBtn.setText(filtersMS.getGenreById(propertiesMS.getCurrentGenre()).getName());
                    } else {
                        allGenresBtn.setText(getString(R.string.all_genres));
                    }
                }
            }
            pagerAdapter.reloadRadioListData();
            genresAdapter.notifyDataSetChanged();
            countriesAdapter.notifyDataSetChanged();
        }
    };
    private FilterItemClickListerer filterItemClickListener;

    /**
     * The identity int is used directly as the pager page and saved, so createView can restore the
     * same tab.
     */
    private final Handler tabChangeHandler = new Handler() {
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            int identity = data.getInt("identity");
            pager.setCurrentItem(identity);
            propertiesMS.setCurrentTab(identity);
        }
    };

    /**
     * A new RadioStation is built from the chosen entry, with null as its last argument, and
     * played. A row index out of range is ignored.
     */
    private final DialogInterface.OnClickListener historyClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            try {
                IRadioStation source = historyAdapter.getItem(which);
                IRadioStation rs = new RadioStation(source.getId(), source.getName(), source.getGenreId(), source.getCountryId(), source.getBitrate(),
                        null);
                playSource(rs);
            } catch (IndexOutOfBoundsException e) {
            }
        }
    };

    /**
     * The main channel from the player service. Every message names its action in the "action"
     * extra and carries its data under fixed extra keys. A NullPointerException from any branch is
     * swallowed.
     */
    private final BroadcastReceiver playerBroadcast = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getStringExtra("action");
                if (!StringUtils.isEmpty(action)) {
                    try {
                        // Ring-back content takes over the ad area. The ad block is hidden, and
                        // the content is stored as the setup button's tag for its click handler.
                        if (action.equals("found_rbt_content")) {
                            RBTContent rbtSong = (RBTContent) intent.getSerializableExtra("source_param");
                            if (rbtSong != null && rbtBlock != null) {
                                if (adsBlock != null) {
                                    adsBlock.setVisibility(View.GONE);
                                }
                                rbtBlock.setVisibility(View.VISIBLE);
                                rbtText.setText(rbtSong.getArtist() + " - " + rbtSong.getName());
                                setupRBTBtn.setTag(rbtSong);
                            }
                        }
                        if (action.equals("not_found_rbt_content")) {
                            if (rbtBlock != null) {
                                rbtBlock.setVisibility(View.GONE);
                            }
                        }
                        // On play, the timer base comes from the service, or now when missing, and
                        // the timer stays stopped while a station update runs. History is saved
                        // and staleness is checked only for radio stations, and only when no
                        // update is running.
                        if (action.equals("play")) {
                            IPlayable currentSource = intent.getParcelableExtra("source_param");
                            progressCurrentResource.incrementProgressBy(100);
                            timer.setBase(intent.getLongExtra("time_for_timer_param", SystemClock.elapsedRealtime()));
                            if (!networkMS.isUpdating()) {
                                timer.start();
                            }
                            playBtn.setChecked(true);
                            propertiesMS.setCurrentSource(currentSource);
                            if (currentSource != null) {
                                titleSource.setText(currentSource.getName());
                            } else if (propertiesMS.getCurrentSource() != null && propertiesMS.getCurrentSource().getName() != null) {
                                titleSource.setText(propertiesMS.getCurrentSource().getName());
                            }

                            if (!networkMS.isUpdating() && (currentSource instanceof IRadioStation)) {
                                try {
                                    radioStationMS.addHistory((IRadioStation) currentSource);
                                } catch (SQLiteException e) {
                                    Log.e(RADIO_LOG_NM, "Save history exception: " + e.getMessage());
                                }

                                checkUpdateStations();
                            }

                            pagerAdapter.refreshRadioList();
                            pagerAdapter.refreshBookmarkList();
                            pagerAdapter.reloadHistoryListData();
                            titleSource.setSelected(true);
                        } else if (action.equals("stop")) {
                            progressCurrentResource.incrementProgressBy(-100);
                            titleSource.setText("");
                            timer.stop();
                            timer.setBase(SystemClock.elapsedRealtime());
                            playBtn.setChecked(false);
                            pagerAdapter.refreshRadioList();
                            pagerAdapter.refreshBookmarkList();
                            pagerAdapter.refreshHistoryList();
                        } else if (action.equals("load")) {
                            Long percent = intent.getLongExtra("load_percen",
                                    -1);
                            if (!titleSource.getText().equals(
                                    getString(R.string.loading))) {
                                playBtn.setChecked(true);
                                titleSource.setText(R.string.loading);
                            }
                            if (percent != -1) {
                                progressCurrentResource.setProgress(percent
                                        .intValue());
                            }
                        } else if (action.equals("break_timer")) {
                            timer.setBase(SystemClock.elapsedRealtime());
                        } else if (action.equals("connection")) {
                            titleSource.setText(R.string.connecting);
                            playBtn.setChecked(true);
                        } else if (action.equals("error")) {
                            Toast error;
                            int errorCode = intent.getIntExtra("error_code", -1);
                            switch (errorCode) {
                                case Player.ERROR_NETWORK:
                                    error = Toast.makeText(getBaseContext(),
                                            getString(R.string.network_error),
                                            Toast.LENGTH_SHORT);
                                    break;
                                case Player.ERROR_RECORD_IS_IMPOSIBLE:
                                    error = Toast.makeText(getBaseContext(),
                                            getString(R.string.record_is_imposible),
                                            Toast.LENGTH_SHORT);
                                    break;
                                case Player.ERROR_NEED_PLAY_RADIO:
                                    error = Toast.makeText(getBaseContext(),
                                            getString(R.string.need_start_radio),
                                            Toast.LENGTH_SHORT);
                                    break;
                                case Player.ERROR_RECORD:
                                    error = Toast.makeText(getBaseContext(),
                                            getString(R.string.error_save_song),
                                            Toast.LENGTH_SHORT);
                                    break;
                                default:
                                    return;
                            }
                            error.show();
                        } else if (action.equals("change_meta")) {
                            IPlayable currentSource = intent.getParcelableExtra("source_param");
                            if (currentSource != null) {
                                String metaInfo = intent.getStringExtra("meta_info");
                                if (!titleSource.getText().toString().equals(metaInfo)) {
                                    progressCurrentResource.incrementProgressBy(100);
                                    timer.setBase(intent.getLongExtra("time_for_timer_param", SystemClock.elapsedRealtime()));
                                    if (!networkMS.isUpdating()) {
                                        timer.start();
                                    }
                                    playBtn.setChecked(true);
                                    propertiesMS.setCurrentSource(currentSource);

                                    if (StringUtils.isEmpty(metaInfo)) {
                                        titleSource.setText(currentSource.getName());
                                    } else {
                                        titleSource.setText(metaInfo);
                                    }

                                    pagerAdapter.refreshRadioList();
                                    pagerAdapter.refreshBookmarkList();
                                    titleSource.setSelected(true);
                                }
                            }
                        } else if (action.equals("pause_timer")) {
                            timer.stop();
                        } else if (action.equals("change_progress")) {
                            Long percent = intent.getLongExtra("load_percen", -1);
                            if (percent != -1) {
                                progressCurrentResource.setProgress(percent.intValue());
                            }
                        } else if (action.equals("rec_song_done")) {
                            // nothing to update
                        } else if (action.equals("rec_start")) {
                            timer.setTextColor(Color.RED);
                        } else if (action.equals("rex_stop")) {
                            timer.setTextColor(Color.WHITE);
                        } else if (action.equals("refresh_source")) {
                            if (!networkMS.isUpdating()) {
                                pagerAdapter.refreshRadioList();
                                pagerAdapter.refreshBookmarkList();
                                pagerAdapter.refreshHistoryList();
                            }
                        } else if (action.equals("change_timer_time")) {
                            long time = intent.getLongExtra("time_for_timer_param", -1);
                            if (time != -1) {
                                timer.setBase(time);
                            }
                        }
                    } catch (NullPointerException e) {
                    }

                }
            }
        }
    };

    // one day in milliseconds
    private Long DAY_RAGE = 86400000L;

    /**
     * Dispatches on the menu item's own id. Item 2 opens the alarm manager screen and removes list
     * entry 2 once haveAlarmManager() is true; otherwise it opens the simple alarm dialog. The
     * drawer closes after every choice.
     */
    private final AdapterView.OnItemClickListener navigationClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            NavigationAdapter.MenuItem item = (NavigationAdapter.MenuItem) parent.getItemAtPosition(position);
            switch (item.getId()) {
                case NavigationAdapter.EQUALIZER_ITEM:
                    EqualizerDialogFragment equalizerFragment = EqualizerDialogFragment.getInstance();
                    equalizerFragment.show(getSupportFragmentManager(), "equalizer_dialog");
                    break;
                case NavigationAdapter.ALARM_MANAGER_ITEM:
                    showAlarmManager();
                    break;
                case NavigationAdapter.ALARM_ITEM:
                    if (propertiesMS.haveAlarmManager()) {
                        navigationAdapter.getItems().remove(2);
                        navigationAdapter.notifyDataSetChanged();
                        showAlarmManager();
                    } else {
                        showDialog(ALARM_DIALOG);
                    }
                    break;
                case NavigationAdapter.TIMER_OFF_ITEM:
                    showDialog(SLEEP_DIALOG);
                    break;
                case NavigationAdapter.RANDOM_STATION_ITEM:
                    playRandomStation();
                    break;
                case NavigationAdapter.SHOW_FILTERS_ITEM:
                    if (filter.isShown()) {
                        showFilterPanel(false);
                    } else {
                        showFilterPanel(true);
                    }
                    break;
                case NavigationAdapter.UPDATE_STATIONS_ITEM:
                    showDialog(CONFIRM_UPDATE_DIALOG);
                    break;
                case NavigationAdapter.ADD_STATION_ITEM:
                    addOwnStation();
                    break;
                case NavigationAdapter.SHOW_SETTINGS_ITEM:
                    showSettings();
                    break;
                case NavigationAdapter.EXIT_ITEM:
                    close();
                    break;
                default:
                    break;
            }

            mainLayout.closeDrawer(navigationListView);
        }
    };

    /**
     * Shows an in-house app ad only when the area is free. A visible SDK ad or a visible ring-back
     * block makes it return. On success the block's tag becomes the AdsApp, which the click
     * handler checks.
     */
    private BroadcastReceiver adsBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (adsBlock != null) {
                String action = intent.getStringExtra("com.symedor.ads.PARAM_ACTION");
                if (!TextUtils.isEmpty(action)) {
                    if (adsBlock.getVisibility() == View.VISIBLE &&
                            adsBlock.getTag() instanceof AdInfo) {
                        return;
                    }
                    if (rbtBlock != null && rbtBlock.getVisibility() == View.VISIBLE) {
                        return;
                    }
                    switch (action) {
                        case "com.symedor.ads.SUCCESS_ADS":
                            AdsApp app = (AdsApp) intent.getSerializableExtra(Intent.EXTRA_SUBJECT);
                            if (app != null && (rbtBlock == null || rbtBlock.getVisibility() != View.VISIBLE) && adsBlock != null) {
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

                                String yaParams = "{\"Show ads\":\"" + app.getName() + "\"}";
                                YandexMetrica.reportEvent("ITVA ads", yaParams);
                            }
                            break;
                        // An install event hides the block.
                        case "com.symedor.ads.APP_INSTALLED":
                            if (adsBlock != null) {
                                adsBlock.setVisibility(View.GONE);
                            }
                    }
                }
            }
        }
    };

    /**
     * SDK events update the ad block unless the block is missing or ring-back content is showing.
     * Completed and stopped clear the tag and hide the block, and show.skip swaps the countdown
     * text for the skip button.
     */
    private DigitalBoxSdk.EventListener eventListener = new DigitalBoxSdk.EventListener() {
        @Override
        public void onEventTriggered(String event) {
            if (adsBlock == null) {
                return;
            }
            if (rbtBlock != null && rbtBlock.getVisibility() == View.VISIBLE) {
                return;
            }
            // Read once for the event. The loaded and tick branches use it only when it is not
            // null.
            AdInfo adInfo = DigitalBoxSdk.getInstance().getAdInfo();
            switch (event) {
                case "ru.telvetro.sdk.event.ad.completed":
                case "ru.telvetro.sdk.event.ad.stopped":
                    adsBlock.setTag(null);
                    adsBlock.setVisibility(View.GONE);
                    break;
                case "ru.telvetro.sdk.event.ad.show.skip":
                    adsSkip.setVisibility(View.GONE);
                    adsSkipBtn.setVisibility(View.VISIBLE);
                    break;
                // Text ads fill the block and start SDK playback. Active text shows the click
                // hint; static text hides it, and the click handler ignores clicks on it. For
                // skippable ads the skip row starts with the button hidden and empty countdown
                // text.
                case "ru.telvetro.sdk.event.ad.loaded":
                    if (adInfo != null) {
                        switch (adInfo.type) {
                            case ADTYPE_ACTIVE_TEXT:
                                adsClickText.setVisibility(View.VISIBLE);
                                adsText.setText(adInfo.text);
                                adsDescription.setVisibility(View.GONE);
                                adsBlock.setTag(adInfo);
                                if (adInfo.isSkippable) {
                                    adsSkipBtn.setVisibility(View.GONE);
                                    adsSkip.setText("");
                                    adsSkipBlock.setVisibility(View.VISIBLE);
                                } else {
                                    adsSkipBlock.setVisibility(View.GONE);
                                }
                                adsBlock.setVisibility(View.VISIBLE);
                                DigitalBoxSdk.getInstance().play();
                                String yaParams = "{\"Show ads\":\"" + adInfo.link + "\"}";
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
                                } else {
                                    adsSkipBlock.setVisibility(View.GONE);
                                }
                                adsBlock.setVisibility(View.VISIBLE);
                                DigitalBoxSdk.getInstance().play();
                                yaParams = "{\"Show ads\":\"" + adInfo.link + "\"}";
                                YandexMetrica.reportEvent("DBox", yaParams);
                                break;
                            // Banners are not drawn in the block; BannerActivity is opened for
                            // them.
                            case ADTYPE_BANNER:
                                Intent bannerIntent = new Intent(getApplicationContext(), BannerActivity.class);
                                startActivity(bannerIntent);
                                break;
                        }
                    }
                    break;
                // While the block is hidden, a tick rebuilds a text ad in it. The skip button
                // shows once timeBeforeSkip reaches 0, and before that the countdown row shows
                // instead.
                case "ru.telvetro.sdk.event.ad.tick":
                    if (adInfo != null) {
                        if (adsBlock.getVisibility() != View.VISIBLE) {
                            // banners are shown in their own activity, nothing to update here
                            if (adInfo.type.equals(DigitalBoxSdk.AdType.ADTYPE_BANNER)) {
                                break;
                            }
                            switch (adInfo.type) {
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
                                    } else {
                                        adsSkipBlock.setVisibility(View.GONE);
                                    }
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
                                    } else {
                                        adsSkipBlock.setVisibility(View.GONE);
                                    }
                                    adsBlock.setVisibility(View.VISIBLE);
                                    break;
                            }
                        }
                        // Every tick updates the time remaining, and for skippable ads also the
                        // time before skip, whether or not the block was just rebuilt.
                        adsTimeRemaining.setText(getString(R.string.ads_time_remaining, adInfo.timeRemaining));
                        if (adInfo.isSkippable) {
                            adsSkip.setText(getString(R.string.ads_time_before_skip, adInfo.timeBeforeSkip));
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Null until the billing service connects and again after it disconnects. The freeAds menu
     * item checks it before buying.
     */
    private BillingService.BillingBinder billingBinder;

    private ServiceConnection billingServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (service instanceof BillingService.BillingBinder) {
                billingBinder = (BillingService.BillingBinder) service;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            billingBinder = null;
        }
    };
}

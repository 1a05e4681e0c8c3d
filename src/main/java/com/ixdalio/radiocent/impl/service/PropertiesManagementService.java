/*
 * Keeps the player's settings and session state in one object. Persistent values live in the app's
 * default SharedPreferences: every setter writes through the shared editor and commits at once,
 * and every getter reads back with a fixed fallback. Tab, selections, scroll positions, the radio
 * cursor, the loaded lists and several flags live only in fields, so they last as long as this
 * object. The list getters hand out the internal lists themselves, so callers fill and read the
 * same instances. As a BroadcastReceiver it handles media mount events: it rescans /proc/mounts
 * for a secondary vfat storage and messages the handler, and on unmount it drops the path.
 */
package com.ixdalio.radiocent.impl.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ixdalio.radiocent.domain.IFilter;
import com.ixdalio.radiocent.domain.IPlayable;
import com.ixdalio.radiocent.domain.IRadioStation;
import com.ixdalio.radiocent.domain.ISong;
import com.ixdalio.radiocent.impl.domain.Device;
import com.ixdalio.radiocent.service.IPropertiesManagementService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import ru.obnolio.viewcommons.listeners.StartActivityListener;

public class PropertiesManagementService extends BroadcastReceiver implements
        IPropertiesManagementService {
    private static final String ALARM_CHECK = "alarm_check";
    private static final String ALARM_HOUR = "alarm_hour";
    private static final String ALARM_MINUTE = "alarm_minute";
    private static final String ALARM_SOURCE_ID = "alarm_source_id";
    public static final String BASE_ALARM_RINGTONE = "base_alarm";
    private static final String CURRENT_COUNTRY_FILTER = "current_country_filter";
    private static final String CURRENT_GENRE_FILTER = "current_genre_filter";
    private static final String CURRENT_NAME_FILTER = "current_name_filter";
    private static final String CURRENT_SKIN = "current_skin";
    /**
     * Prefix joined with the band index, so setEQ(3, v) stores under "eq_3" and getEQParam(3)
     * reads that same key.
     */
    private static final String EQ_PREFIX_PARAM = "eq_";
    private static final String EQ_REVERB_PARAM = "eq_reverb";
    private static final String HAVE_ALARM_MANAGER = "alarm_manager";
    private static final String HAVE_SKY_BLUE_DESIGN = "have_sky_blue_design";
    private static final String ID_SYNC_BOOKMARKS_FILE = "id_sync_bookmarks_file";
    public static final int IPHONE_SKIN = 1;
    public static final int OLD_SKIN = 0;
    private static final String PARAM_CURRENT_VOLUME = "current_volume";
    private static final String PARAM_FREE_ADS="free_ads";
    private static final String PARAM_SHOWED_BUY_ALARM_MANAGER = "showed_buy_alarm_manager";
    private static final String PARAM_SHOWED_NEW_DESIGN = "showed_new_design";
    private static final String PARAM_SHOWED_REMOVE_ADS = "showed_remove_ads";
    private static final String PROGRAM_VERSION = "version";
    public static final String PROXY_ADDRESS = "proxy_address";
    public static final String PROXY_AUTH_ENABLE = "proxy_authorization_enabled";
    public static final String PROXY_ENABLE = "proxy_enabled";
    public static final String PROXY_LOGIN = "proxy_login";
    public static final String PROXY_PASSWORD = "proxy_password";
    public static final String PROXY_PORT = "proxy_port";
    private static final String RATE_DATE_PARAM = "rate_date";
    private static final String RATE_SHOWN_PARAM = "rate_shown";
    private static final String REMOVED_ADS = "removed_ads";
    private static final String SONG_STORAGE_PATH_PARAM = "song_storage_path";
    private static final String TIMER_CHECK = "timer_status";
    private static final String UPDATE_STATIONS_TIME = "update_stations_time";
    public static final Long UPDATE_PERIOD = (long) 259200000;// 3 дня

    private IPlayable currentSource;
    private int currentTab;
    private Device device;
    /**
     * One editor is taken in the constructor and serves every setter. Each setter calls commit
     * right after its put, so the value is written synchronously and the next read from
     * preferences sees it.
     */
    private final SharedPreferences.Editor editor;
    private String externalStoragePath;
    /**
     * Filled by other code through getCountries; this class only hands out the list and clears the
     * counts of its entries.
     */
    private final List<IFilter> countries = new ArrayList<IFilter>();
    private Integer holderCurrentCountryId;
    private Integer holderCurrentGenreId;
    private final List<IFilter> genries = new ArrayList<IFilter>();
    /**
     * Bookmarks, songs and histories are kept in memory only and shared by reference through their
     * getters.
     */
    private final List<IRadioStation> bookmarks = new ArrayList<IRadioStation>();
    private final List<ISong> songs = new ArrayList<ISong>();
    private final List<IRadioStation> histoties = new ArrayList<IRadioStation>();
    private boolean needReloadBookmarks;
    private final SharedPreferences preferences;
    private boolean playerRec = false;
    /**
     * May be null; onReceive then skips the mount notification.
     */
    private final Handler handler;
    /**
     * The sleep timer starts at 0 hours 10 minutes. Unlike the alarm time, it is never written to
     * preferences.
     */
    private int sleepHour = 0;
    private int sleepMinute = 10;
    private boolean firstLoad = true;
    private Cursor radioCursor;
    /**
     * Stays -1 until a row is selected; the bookmark and song positions follow the same rule.
     */
    private int radioSelectedPosition = -1;
    private boolean waitingForRadio = false;
    private int bookmarkSelectedPosition = -1;
    private boolean waitingForBookmarks = false;
    private boolean waitingForSongs = false;
    private int songsSelectedPosition = -1;
    /**
     * Static, so a value set through any instance applies to every instance, and
     * setUserAgent(null) resets it for all of them.
     */
    private static String userAgent = "RadioCent";
    private boolean syncAccountChangeed = false;
    private boolean orientationLockChange = false;
    private StartActivityListener startActivityListener;
    private boolean sleepOn = false;
    private int firstVisiblePositionRadioList = 0;
    private int firstVisiblePositionBookmarksList = 0;
    private int firstVisiblePositionSongsList = 0;
    private boolean proxyChanged = false;

    /**
     * Binds to the context's default preferences. The handler is the one notified in onReceive
     * when external media is mounted.
     */
    protected PropertiesManagementService(Context context, Handler handler) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();
        this.handler = handler;
    }

    /**
     * Sets the count to null rather than zero on every genre and country entry, so each filter
     * holds no count until one is set again.
     */
    @Override
    public void clearCounts() {
        for (IFilter g : genries) {
            g.setCount(null);
        }
        for (IFilter c : countries) {
            c.setCount(null);
        }
    }

    @Override
    public Integer getAlarmHour() {
        // With no stored value the alarm hour falls back to the current hour of the device clock,
        // so repeated reads can differ until setAlarmHour is called. getAlarmMinute does the same
        // for minutes.
        return preferences.getInt(ALARM_HOUR, Calendar.getInstance().get(
                Calendar.HOUR_OF_DAY));
    }

    @Override
    public void setAlarmHour(int hourOfDay) {
        editor.putInt(ALARM_HOUR, hourOfDay);
        editor.commit();
    }

    @Override
    public Integer getAlarmMinute() {
        return preferences.getInt(ALARM_MINUTE, Calendar.getInstance().get(
                Calendar.MINUTE));
    }

    @Override
    public void setAlarmMinute(int minute) {
        editor.putInt(ALARM_MINUTE, minute);
        editor.commit();
    }

    @Override
    public String getAlarmSource() {
        // Null until an alarm source id has been stored.
        return preferences.getString(ALARM_SOURCE_ID, null);
    }

    @Override
    public void setAlarmSource(String id) {
        editor.putString(ALARM_SOURCE_ID, id);
        editor.commit();
    }

    public String getBaseAlarm() {
        return preferences.getString(BASE_ALARM_RINGTONE, null);
    }

    @Override
    public List<IRadioStation> getBookmarks() {
        return bookmarks;
    }

    @Override
    public int getBookmarkSelectedPosition() {
        return bookmarkSelectedPosition;
    }

    @Override
    public void setBookmarkSelectedPosition(int position) {
        bookmarkSelectedPosition = position;
    }

    @Override
    public List<IFilter> getCountries() {
        return countries;
    }

    @Override
    public int getCurrentCountry() {
        // Returns -100 when no country has been stored.
        return preferences.getInt(CURRENT_COUNTRY_FILTER, -100);
    }

    @Override
    public void setCurrentCountry(Integer countryId) {
        // A null id is ignored and the stored country stays, because putInt needs a primitive
        // value. setCurrentGenre follows the same rule.
        if (countryId != null) {
            editor.putInt(CURRENT_COUNTRY_FILTER, countryId);
            editor.commit();
        }
    }

    @Override
    public int getCurrentGenre() {
        // Returns -1 when no genre has been stored.
        return preferences.getInt(CURRENT_GENRE_FILTER, -1);
    }

    @Override
    public void setCurrentGenre(Integer genre) {
        if (genre != null) {
            editor.putInt(CURRENT_GENRE_FILTER, genre);
            editor.commit();
        }
    }

    @Override
    public String getCurrentNameFilter() {
        // An empty string means no name filter has been stored.
        return preferences.getString(CURRENT_NAME_FILTER, "");
    }

    @Override
    public void setCurrentNameFilter(String name) {
        editor.putString(CURRENT_NAME_FILTER, name);
        editor.commit();
    }

    @Override
    public int getCurrentProgramVersion() {
        // The version is stored as text, since setProgrammVersion writes it as a string. Dots are
        // stripped before parsing, so "1.5.3" becomes 153, and with nothing stored the default "1"
        // gives 1.
        String codeS = preferences.getString(PROGRAM_VERSION, "1").replace(".", "");
        Integer codeI=1;
        try{
            codeI=Integer.parseInt(codeS);
            // A value that parses to 20, such as "2.0" after its dot is removed, is returned as
            // 200.
            if (codeI==20){
                codeI=200;
            }
        } catch (NumberFormatException ex){
        }
        // Text that fails to parse leaves codeI at 1.
        return codeI;
    }

    public int getCurrentSkin() {
        // Falls back to OLD_SKIN (0). setCurrentSkin and setSkin write the same key.
        return preferences.getInt(CURRENT_SKIN, OLD_SKIN);
    }

    @Override
    public void setCurrentSkin(int skin) {
        editor.putInt(CURRENT_SKIN, skin);
        editor.commit();
    }

    @Override
    public IPlayable getCurrentSource() {
        return currentSource;
    }

    @Override
    public void setCurrentSource(IPlayable currentSource) {
        this.currentSource = currentSource;
    }

    @Override
    public int getCurrentTab() {
        return currentTab;
    }

    @Override
    public void setCurrentTab(int currentTab) {
        this.currentTab = currentTab;
    }

    public int getCurrentVolume() {
        // Volume falls back to 100 when none has been stored.
        return preferences.getInt(PARAM_CURRENT_VOLUME, 100);
    }

    @Override
    public void setCurrentVolume(int volume) {
        editor.putInt(PARAM_CURRENT_VOLUME, volume);
        editor.commit();
    }

    @Override
    public Device getDevice() {
        return device;
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    @Override
    public int getEQParam(int param) {
        // Reads the band value written by setEQ under "eq_" plus the index; a band that was never
        // set reads as 0.
        return preferences.getInt(EQ_PREFIX_PARAM + param, 0);
    }

    @Override
    public int getEQReverb() {
        return preferences.getInt(EQ_REVERB_PARAM, 0);
    }

    @Override
    public void setEQReverb(int reverb) {
        editor.putInt(EQ_REVERB_PARAM, reverb);
        editor.commit();
    }

    @Override
    public String getExternalStoragePath() {
        return externalStoragePath;
    }

    @Override
    public void setExternalStoragePath(String path) {
        // A null path is ignored, so a scan that finds nothing keeps the previous path. Only
        // onReceive on unmount clears the field.
        if (path != null) {
            externalStoragePath = path;
        }
    }

    @Override
    public int getFisrtVisiblePositionBookmarksList() {
        return firstVisiblePositionBookmarksList;
    }

    @Override
    public int getFisrtVisiblePositionRadioList() {
        return firstVisiblePositionRadioList;
    }

    @Override
    public int getFisrtVisiblePositionSongsList() {
        return firstVisiblePositionSongsList;
    }

    @Override
    public List<IFilter> getGenries() {
        return genries;
    }

    @Override
    public List<IRadioStation> getHistories() {
        return histoties;
    }

    @Override
    public Integer getHolderCurrentCountryId() {
        return holderCurrentCountryId;
    }

    @Override
    public void setHolderCurrentCountryId(Integer holderCurrentCountryId) {
        this.holderCurrentCountryId = holderCurrentCountryId;
    }

    @Override
    public Integer getHolderCurrentGenreId() {
        return holderCurrentGenreId;
    }

    @Override
    public void setHolderCurrentGenreId(Integer holderCurrentGenreId) {
        this.holderCurrentGenreId = holderCurrentGenreId;
    }

    @Override
    public String getIdSyncBookmarkFile() {
        // Null until a sync bookmark file id has been stored.
        return preferences.getString(ID_SYNC_BOOKMARKS_FILE, null);
    }

    @Override
    public void setIdSyncBookmarkFile(String id) {
        editor.putString(ID_SYNC_BOOKMARKS_FILE, id);
        editor.commit();
    }

    @Override
    public Date getLastUpdateStationsDate() {
        // With no stored time the result is one millisecond after the epoch, far earlier than any
        // real update time.
        return new Date(preferences.getLong(UPDATE_STATIONS_TIME, 1));
    }

    @Override
    public int getNetBuffer() {
        // The buffer is stored as text under "net_buffer", so "8" reads as 8. A missing key reads
        // as 5, and unparseable text also leaves 5.
        int netBuffer=5;
        try{
            netBuffer=Integer.parseInt(preferences.getString("net_buffer", "5"));
        } catch (NumberFormatException e){}
        return netBuffer;
    }

    @Override
    public void setNetBuffer(int buffer) {
        // Written as text so that getNetBuffer parses the same form it reads.
        editor.putString("net_buffer", ""+buffer);
        editor.commit();
    }

    @Override
    public String getProxyAddress() {
        // Proxy values are read under the public PROXY_ keys and are null when unset; the port is
        // also kept as a string.
        return preferences.getString(PROXY_ADDRESS, null);
    }

    @Override
    public String getProxyAuthLogin() {
        return preferences.getString(PROXY_LOGIN, null);
    }

    @Override
    public String getProxyAuthPassword() {
        return preferences.getString(PROXY_PASSWORD, null);
    }

    @Override
    public String getProxyPort() {
        return preferences.getString(PROXY_PORT, null);
    }

    @Override
    public Cursor getRadioCursor() {
        return radioCursor;
    }

    @Override
    public void setRadioCursor(Cursor radioCursor) {
        this.radioCursor = radioCursor;
    }

    @Override
    public int getRadioSelectedPosition() {
        return radioSelectedPosition;
    }

    @Override
    public void setRadioSelectedPosition(int position) {
        radioSelectedPosition = position;
    }

    @Override
    public Date getRateDate() {
        // With no stored value this returns the current time, so each call before setRateDate
        // gives a new date.
        long l = preferences.getLong(RATE_DATE_PARAM, new Date().getTime());
        Date date = new Date(l);
        return date;
    }

    @Override
    public void setRateDate(Date date) {
        // The date must not be null, since getTime is called on it directly.
        editor.putLong(RATE_DATE_PARAM, date.getTime());
        editor.commit();
    }

    @Override
    public int getSleepHour() {
        return sleepHour;
    }

    @Override
    public void setSleepHour(int time) {
        sleepHour = time;
    }

    @Override
    public int getSleepMinute() {
        return sleepMinute;
    }

    @Override
    public void setSleepMinute(int time) {
        sleepMinute = time;
    }

    @Override
    public List<ISong> getSongs() {
        return songs;
    }

    @Override
    public String getSongSavedDirertory() {
        return preferences.getString(SONG_STORAGE_PATH_PARAM, null);
    }

    @Override
    public void setSongSavedDirertory(String folder) {
        editor.putString(SONG_STORAGE_PATH_PARAM, folder);
        editor.commit();
    }

    @Override
    public int getSongSelectedPosition() {
        return songsSelectedPosition;
    }

    @Override
    public StartActivityListener getStartActivityListener() {
        return startActivityListener;
    }

    @Override
    public void setStartActivityListener(StartActivityListener listener) {
        startActivityListener = listener;
    }

    @Override
    public String getSyncAccount() {
        // The sync account uses a literal key and is null until one is stored.
        return preferences.getString("sync_account", null);
    }

    @Override
    public void setSyncAccount(String accountName) {
        editor.putString("sync_account", accountName);
        editor.commit();
    }

    @Override
    public String getUserAgent() {
        return userAgent;
    }

    @Override
    public void setUserAgent(String userAgent) {
        // Null restores the default agent string instead of storing null.
        if (userAgent == null) {
            PropertiesManagementService.userAgent = "RadioCent";
        } else {
            PropertiesManagementService.userAgent = userAgent;
        }
    }

    @Override
    public boolean haveAlarmManager() {
        return preferences.getBoolean(HAVE_ALARM_MANAGER, false);
    }

    @Override
    public boolean haveSkyBlueDesign() {
        return preferences.getBoolean(HAVE_SKY_BLUE_DESIGN, false);
    }

    @Override
    public boolean isAlarmOn() {
        return preferences.getBoolean(ALARM_CHECK, false);
    }

    @Override
    public void setAlarmOn(boolean isChecked) {
        editor.putBoolean(ALARM_CHECK, isChecked);
        editor.commit();
    }

    @Override
    public boolean isFirstLoad() {
        return firstLoad;
    }

    @Override
    public boolean isNeedReloadBookmarks() {
        return needReloadBookmarks;
    }

    @Override
    public void setNeedReloadBookmarks(boolean need) {
        needReloadBookmarks = need;
    }

    @Override
    public boolean isOrientationLock() {
        // Read under the literal key "orientation_lock" and false until set. The separate
        // orientationLockChange flag is kept in memory only.
        return preferences.getBoolean("orientation_lock", false);
    }

    @Override
    public boolean isOrientationLockChange() {
        return orientationLockChange;
    }

    @Override
    public boolean isPlayerRec() {
        return playerRec;
    }

    @Override
    public boolean isRemovedAds() {
        return preferences.getBoolean(REMOVED_ADS, false);
    }

    public boolean isTimerOn() {
        return preferences.getBoolean(TIMER_CHECK, false);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // On mount the storage path is rescanned first, then an empty message goes to the handler,
        // so whatever handles that message can read the updated path.
        if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED)) {
            writeStoragePath();
            if (handler != null) {
                Message msg = new Message();
                handler.sendMessage(msg);
            }
        }
        // On unmount the field is cleared directly, because setExternalStoragePath ignores null
        // and could not clear it.
        if (intent.getAction().equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
            externalStoragePath = null;
        }
    }

    @Override
    public boolean proxyAuthIsEnabled() {
        return preferences.getBoolean(PROXY_AUTH_ENABLE, false);
    }

    @Override
    public boolean proxyIsChanged() {
        return proxyChanged;
    }

    @Override
    public Boolean proxyIsEnabled() {
        return preferences.getBoolean(PROXY_ENABLE, false);
    }

    @Override
    public void setChangeOrientationLock(boolean change) {
        orientationLockChange = change;
    }

    @Override
    public void setChangeSyncAccount(boolean change) {
        syncAccountChangeed = change;
    }

    @Override
    public void setEQ(int param, int value) {
        editor.putInt(EQ_PREFIX_PARAM + param, value);
        editor.commit();
    }

    @Override
    public void setFirstVisiblePositionBookmarksList(int firstVisiblePosition) {
        firstVisiblePositionBookmarksList = firstVisiblePosition;
    }

    @Override
    public void setFirstVisiblePositionRadioList(int firstVisiblePosition) {
        firstVisiblePositionRadioList = firstVisiblePosition;
    }

    @Override
    public void setFirstVisiblePositionSongsList(int firstVisiblePosition) {
        firstVisiblePositionSongsList = firstVisiblePosition;
    }

    @Override
    public void setHaveAlarmManager(boolean have) {
        editor.putBoolean(HAVE_ALARM_MANAGER, have);
        editor.commit();
    }

    @Override
    public void setHaveSkyBlueDesign(boolean have) {
        editor.putBoolean(HAVE_SKY_BLUE_DESIGN, have);
        editor.commit();
    }

    @Override
    public void setProgrammVersion(int version) {
        editor.putString(PROGRAM_VERSION, "" + version);
        editor.commit();
    }

    @Override
    public void setProxyChanged(boolean changed) {
        proxyChanged = changed;
    }

    @Override
    public void setRemoveAds(boolean removed) {
        editor.putBoolean(REMOVED_ADS, removed);
        editor.commit();
    }

    @Override
    public void setSecondLoad() {
        // Only ever sets firstLoad to false; no method here sets it back to true, so it changes
        // once per object.
        firstLoad = false;
    }

    public void setShowedBuyAlarmManager(boolean showed) {
        editor.putBoolean(PARAM_SHOWED_BUY_ALARM_MANAGER, showed);
        editor.commit();
    }

    @Override
    public void setShowedBuyNewDesign(boolean showed) {
        editor.putBoolean(PARAM_SHOWED_NEW_DESIGN, showed);
        editor.commit();
    }

    @Override
    public void setShowedRemoveAds(boolean showed) {
        editor.putBoolean(PARAM_SHOWED_REMOVE_ADS, showed);
        editor.commit();
    }

    @Override
    public void setShowRate(boolean b) {
        editor.putBoolean(RATE_SHOWN_PARAM, b);
        editor.commit();
    }

    /**
     * Writes the same key as setCurrentSkin.
     */
    public void setSkin(int skin) {
        editor.putInt(CURRENT_SKIN, skin);
        editor.commit();
    }

    @Override
    public void setSleepOn(boolean sleepOn) {
        this.sleepOn = sleepOn;
    }

    @Override
    public void setSongsSelectedPosition(int position) {
        songsSelectedPosition = position;
    }

    public void setTimerStatus(boolean on) {
        editor.putBoolean(TIMER_CHECK, on);
        editor.commit();
    }

    @Override
    public void setUpdateStationsDate(Date date) {
        // A null date is ignored and the previous update time stays stored.
        if (date != null) {
            editor.putLong(UPDATE_STATIONS_TIME, date.getTime());
            editor.commit();
        }
    }

    @Override
    public void setWaitingForBookmarks(Boolean show) {
        waitingForBookmarks = show;
    }

    @Override
    public void setWaitingForRadio(boolean show) {
        waitingForRadio = show;
    }

    @Override
    public void setWaitingForSongs(Boolean show) {
        waitingForSongs = show;
    }

    @Override
    public boolean showedBuyAlarmManager() {
        return preferences.getBoolean(PARAM_SHOWED_BUY_ALARM_MANAGER, false);
    }

    @Override
    public boolean showedBuyNewDesign() {
        return preferences.getBoolean(PARAM_SHOWED_NEW_DESIGN, false);
    }

    @Override
    public boolean showedBuyRemoveAds() {
        return preferences.getBoolean(PARAM_SHOWED_REMOVE_ADS, false);
    }

    @Override
    public boolean shownRate() {
        // Defaults to true, so shownRate reports true until setShowRate stores false.
        return preferences.getBoolean(RATE_SHOWN_PARAM, true);
    }

    @Override
    public boolean sleepIsOn() {
        return sleepOn;
    }

    @Override
    public boolean syncAccountIsChange() {
        return syncAccountChangeed;
    }

    @Override
    public boolean waitingForBookmarksIsShow() {
        return waitingForBookmarks;
    }

    @Override
    public boolean waitingForRadioIsShow() {
        return waitingForRadio;
    }

    @Override
    public boolean waitingForSongsIsShow() {
        return waitingForSongs;
    }

    @Override
    public void writeStoragePath() {
        // Each line of /proc/mounts has the form "device mountpoint fstype options ...", which the
        // loop below splits on whitespace.
        final File f = new File("/proc/mounts");
        String path = null;
        List<String> storages = null;
        if (f.exists()) {
            // The list is created before the read, so after a read error it holds the mount points
            // collected up to that point.
            storages = new ArrayList<String>();

            try {
                BufferedReader reader = new BufferedReader(new FileReader(f));

                String line;

                while ((line = reader.readLine()) != null) {
                    // Matches "vfat" anywhere on the line, not only in the filesystem column.
                    if (line.indexOf("vfat") != -1) {
                        // Token 1 is the mount point, so "/dev/x /mnt/sdcard vfat rw 0 0" adds
                        // "/mnt/sdcard".
                        storages.add(line.split("\\s")[1]);
                    }
                }

                reader.close();
            } catch (FileNotFoundException e) {
                Log.e("myLog", "PropertiesMS.writeStoragePath(). file not found");
            } catch (IOException e) {
                Log.e("myLog", "PropertiesMS.writeStoragePath(). io exception");
            }

            // With exactly one vfat mount the method returns before calling
            // setExternalStoragePath, leaving the current path as it was. With zero mounts the
            // loop below never runs and path stays null.
            if (storages.size() == 1) {
                return;
            } else {
                String rootPath = Environment.getExternalStorageDirectory().getPath();
                // Keeps a mount point that contains the primary external root but is not that
                // root, and the last match wins. With root "/mnt/sdcard" and mounts "/mnt/sdcard"
                // and "/mnt/sdcard/ext", the result is "/mnt/sdcard/ext".
                for (String s : storages) {
                    if (!rootPath.equals(s)) {
                        if (s.indexOf(rootPath) != -1) {
                            path = s;
                        }
                    }
                }
            }
        }
        if (path != null) {
            File test = new File(path);
            // A candidate that cannot be both read and written is discarded.
            if (!(test.canRead() && test.canWrite())) {
                path = null;
            }
        }
        Log.d("myLog", "path: " + path);
        // A null result leaves the previous path in place, because the setter ignores null.
        setExternalStoragePath(path);
    }

    @Override
    public boolean isFreeAds() {
        // Stored separately from REMOVED_ADS; each flag is read and written on its own.
        return preferences.getBoolean(PARAM_FREE_ADS, false);
    }

    @Override
    public void setFreeAds(boolean freeAds) {
        editor.putBoolean(PARAM_FREE_ADS, freeAds);
        editor.commit();
    }

}

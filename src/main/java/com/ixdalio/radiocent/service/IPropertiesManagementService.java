/*
 * Contract for the app's stored settings and shared UI state: filters, tabs and list positions,
 * sleep and alarm times, equalizer, proxy, purchase and design flags, storage paths, and lists of
 * bookmarks, songs and history. Most entries come as getter and setter pairs. Several values also
 * have a separate changed marker, such as proxy, sync account and orientation lock. Unpacker uses
 * DEBUG_TAG for its log lines and writes the net buffer, rate date and rate flag during migration.
 */
package com.ixdalio.radiocent.service;

import android.database.Cursor;

import com.ixdalio.radiocent.domain.IFilter;
import com.ixdalio.radiocent.domain.IPlayable;
import com.ixdalio.radiocent.domain.IRadioStation;
import com.ixdalio.radiocent.domain.ISong;
import com.ixdalio.radiocent.impl.domain.Device;

import java.util.Date;
import java.util.List;

import ru.obnolio.viewcommons.listeners.StartActivityListener;

public interface IPropertiesManagementService {
    /**
     * Log tag passed to android.util.Log, as Unpacker does when bookmarks or assets fail to load.
     */
    String DEBUG_TAG = "RadioLog";
    /**
     * Parameter name strings are kept in one place so that every user of this interface shares the
     * same literal.
     */
    String NET_BUFFER_PARAM = "net_buffer";
    String ORIENTATION_LOCK_PARAM = "orientation_lock";
    String SYNCHRONIZATION_ACCOUNT_PARAM = "sync_account";

    /**
     * Because this is a compile-time constant false, branches that test it can be dropped when the
     * code is compiled.
     */
    boolean DEBUG_MODE = false;



    Date getRateDate();

    void setRateDate(Date date);

    Date getLastUpdateStationsDate();

    void setUpdateStationsDate(Date date);

    String getUserAgent();

    void setUserAgent(String userAgent);

    int getCurrentProgramVersion();

    void setProgrammVersion(int version);

    int getCurrentCountry();

    void setCurrentCountry(Integer id);

    void setCurrentGenre(Integer id);

    int getCurrentGenre();

    /**
     * Holder ids are boxed Integer, unlike the int current country and genre, so callers must
     * check for null before unboxing.
     */
    Integer getHolderCurrentCountryId();

    void setHolderCurrentCountryId(Integer id);

    Integer getHolderCurrentGenreId();

    void setHolderCurrentGenreId(Integer id);

    void setCurrentNameFilter(String filter);

    String getCurrentNameFilter();

    void setSecondLoad();

    boolean isFirstLoad();

    boolean isPlayerRec();

    void setCurrentTab(int position);

    int getCurrentTab();

    int getRadioSelectedPosition();

    void setRadioSelectedPosition(int position);

    int getBookmarkSelectedPosition();

    void setBookmarkSelectedPosition(int position);

    int getSongSelectedPosition();

    void setSongsSelectedPosition(int position);

    int getFisrtVisiblePositionRadioList();

    void setFirstVisiblePositionRadioList(int position);

    int getFisrtVisiblePositionSongsList();

    void setFirstVisiblePositionSongsList(int position);

    int getFisrtVisiblePositionBookmarksList();

    void setFirstVisiblePositionBookmarksList(int position);

    String getIdSyncBookmarkFile();

    void setIdSyncBookmarkFile(String idSyncBookmarkFile);

    void setCurrentVolume(int pos);

    IPlayable getCurrentSource();

    void setCurrentSource(IPlayable iPlayable);

    Cursor getRadioCursor();

    void setRadioCursor(Cursor radioCursor);

    int getSleepHour();

    void setSleepHour(int hour);

    int getSleepMinute();

    void setSleepMinute(int minute);

    boolean sleepIsOn();

    void setSleepOn(boolean sleepOn);

    List<IRadioStation> getBookmarks();

    List<ISong> getSongs();

    void clearCounts();

    boolean isNeedReloadBookmarks();

    void setNeedReloadBookmarks(boolean isNeedReloadBookmarks);

    /**
     * Unpacker writes 5 here when migrating from a version below 200; IPlayer.setNetBuffer takes
     * the same int type.
     */
    int getNetBuffer();

    void setNetBuffer(int netBuffer);

    List<IRadioStation> getHistories();

    List<IFilter> getCountries();

    List<IFilter> getGenries();

    String getSyncAccount();

    void setSyncAccount(String syncAccount);

    String getProxyAddress();

    String getProxyPort();

    StartActivityListener getStartActivityListener();

    void setStartActivityListener(StartActivityListener startActivityListener);

    /**
     * Alarm hour and minute come back as Integer while the setters take int, so a getter can
     * return null, and unboxing that result throws NullPointerException.
     */
    Integer getAlarmHour();

    void setAlarmHour(int alarmHour);

    Integer getAlarmMinute();

    void setAlarmMinute(int alarmMinute);

    boolean isAlarmOn();

    void setAlarmOn(boolean isAlarmOn);

    /**
     * Equalizer values are indexed by band number i and stored as int. IPlayer.refreshEQ takes an
     * int array and a float reverb, so the int reverb stored here has to be converted by the
     * caller.
     */
    int getEQParam(int i);

    void setEQ(int i, int value);

    int getEQReverb();

    void setEQReverb(int reverb);

    boolean isFreeAds();

    void setFreeAds(boolean isFreeAds);

    void setRemoveAds(boolean isRemovedAds);

    boolean isRemovedAds();

    String getSongSavedDirertory();

    void setSongSavedDirertory(String songSavedDirertory);

    String getExternalStoragePath();

    void setExternalStoragePath(String externalStoragePath);
    void writeStoragePath();

    boolean isOrientationLock();

    void setChangeOrientationLock(boolean isOrientationLockChange);

    boolean isOrientationLockChange();

    boolean waitingForRadioIsShow();

    /**
     * Returns a boxed Boolean, so a null result must be handled before it is used in a condition.
     */
    Boolean proxyIsEnabled();

    boolean proxyIsChanged();

    boolean proxyAuthIsEnabled();

    String getProxyAuthLogin();

    String getProxyAuthPassword();

    boolean showedBuyRemoveAds();

    void setShowedRemoveAds(boolean showedRemoveAds);

    boolean syncAccountIsChange();

    void setChangeSyncAccount(boolean isChangeSyncAccount);

    /**
     * Unpacker passes false here during migration, together with setting the rate date to the
     * current time.
     */
    void setShowRate(boolean showedRate);

    boolean shownRate();

    boolean haveSkyBlueDesign();

    void setHaveSkyBlueDesign(boolean skyBlueDesign);

    void setShowedBuyNewDesign(boolean showedBuyNewDesign);

    boolean showedBuyNewDesign();

    void setCurrentSkin(int skin);

    boolean haveAlarmManager();

    void setHaveAlarmManager(boolean haveAlarmManager);

    boolean showedBuyAlarmManager();

    Device getDevice();

    String getAlarmSource();

    void setAlarmSource(String alarmSource);

    void setProxyChanged(boolean changed);

    /**
     * These take a boxed Boolean, unlike setWaitingForRadio's primitive, so null is accepted by
     * the type.
     */
    void setWaitingForSongs(Boolean waitingForSongs);

    void setWaitingForBookmarks(Boolean waitingForBookmarks);

    boolean waitingForBookmarksIsShow();

    boolean waitingForSongsIsShow();

    void setWaitingForRadio(boolean waitingForRadio);
}

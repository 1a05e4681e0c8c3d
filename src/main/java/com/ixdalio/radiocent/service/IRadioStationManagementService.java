/*
 * Contract for station storage: bookmarks and play history, lookup by id or at random, filtered
 * cursors and counts, and the station-list update calls startUpdate, updateRadioStations,
 * addStationForUpdate and endUpdate, with isFlagUpdate reporting the update flag.
 */
package com.ixdalio.radiocent.service;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import com.ixdalio.radiocent.domain.IRadioStation;
import com.ixdalio.radiocent.impl.domain.HistoryRadio;

import java.util.List;

public interface IRadioStationManagementService {
    /**
     * Unpacker calls this once for each row of the legacy bookmarks table.
     */
    void addBookmark(IRadioStation stationRadio);

    boolean addOrRemoveBookmark(IRadioStation stationRadio);

    List<IRadioStation> getAllBookmarks();

    void removeBookmark(IRadioStation stationRadio);

    void removeAllBookmarks();

    /**
     * SQLiteException is unchecked, so this clause documents the failure without forcing callers
     * to catch it.
     */
    void addHistory(IRadioStation stationRadio) throws SQLiteException;

    void removeHistory(IRadioStation stationRadio);

    void removeAllHistory();

    List<HistoryRadio> getAllHistory();

    IRadioStation getRadioStationById(String radioId);

    IRadioStation getRandomStation();

    /**
     * Country and genre are boxed, so either one can be passed as null.
     */
    Cursor getFilteredStationsCursor(String nameFilter, Integer countryID, Integer genreId);

    int getCountStation(Integer genre, Integer country, String name);

    void reconnectToBase(Context context);

    void saveBitrate(IRadioStation station, Integer bitrate);

    void startUpdate();

    void updateRadioStations(List<String> actualStationIds);

    void addStationForUpdate(List<IRadioStation> stations);

    void rewriteBookmark(List<IRadioStation> allBookmarks);

    boolean isFlagUpdate();

    void endUpdate();

    void restoreBookmarks(List<String> ids);

    Cursor getClearRadioCursor();
}

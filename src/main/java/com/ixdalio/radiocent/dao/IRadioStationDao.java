/*
 * DAO contract for the radio station catalogue: bulk saves, lookups by id and by native id,
 * filtered lists, raw cursors and the range of stored ids.
 */
package com.ixdalio.radiocent.dao;

import android.database.Cursor;

import com.ixdalio.radiocent.domain.IRadioStation;

import java.util.List;

public interface IRadioStationDao extends IDao<IRadioStation> {

    void save(List<IRadioStation> stations);

    long update(List<String> ids);

    IRadioStation getStationById(String id);

    IRadioStation getStationByNativeId(int nativeId);

    List<IRadioStation> getStations(String query);

    /**
     * Counts stations that match the given where clause.
     */
    int getCountStation(String filter);

    Cursor getStationsCursor(String query);

    /**
     * Together with getMaxStationId, gives the bounds of the stored station ids.
     */
    int getMinStationId();

    int getMaxStationId();

}

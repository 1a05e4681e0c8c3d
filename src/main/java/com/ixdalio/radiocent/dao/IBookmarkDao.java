/*
 * DAO contract for bookmarked radio stations, adding raw id saves and lookup by station.
 */
package com.ixdalio.radiocent.dao;

import com.ixdalio.radiocent.domain.IRadioStation;

public interface IBookmarkDao extends IDao<IRadioStation>{

    long saveIds(String id);

    IRadioStation getByRadioStation(IRadioStation obj);
}

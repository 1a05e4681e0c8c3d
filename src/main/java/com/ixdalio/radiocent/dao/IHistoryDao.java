/*
 * DAO contract for station play history, saving a station with a timestamp and reading entries
 * back as HistoryRadio.
 */
package com.ixdalio.radiocent.dao;

import com.ixdalio.radiocent.domain.IRadioStation;
import com.ixdalio.radiocent.impl.domain.HistoryRadio;

import java.util.Date;
import java.util.List;

public interface IHistoryDao extends IDao<IRadioStation> {

    long save(IRadioStation station, Date date);

    List<HistoryRadio> getAllHistories();
}

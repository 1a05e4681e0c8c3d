/*
 * Keeps radio stations, bookmarks and listening history in three DAOs that the constructor creates
 * and sets up, and exposes them through one service. Bookmark and history writes delete a station
 * before saving it, so each station is stored once and its latest write wins. A catalogue refresh
 * spans three calls that must come in order: startUpdate opens a transaction and empties the
 * station table, addStationForUpdate saves batches, and endUpdate commits or rolls back depending
 * on the shared flagUpdate. Station queries build SQL WHERE fragments from genre, country and a
 * lower-cased LIKE pattern.
 */
package com.ixdalio.radiocent.impl.service;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteException;

import com.ixdalio.radiocent.dao.IBookmarkDao;
import com.ixdalio.radiocent.dao.IHistoryDao;
import com.ixdalio.radiocent.dao.IRadioStationDao;
import com.ixdalio.radiocent.domain.IRadioStation;
import com.ixdalio.radiocent.impl.dao.BookmarkDao;
import com.ixdalio.radiocent.impl.dao.HistoryDao;
import com.ixdalio.radiocent.impl.dao.RadioStationDao;
import com.ixdalio.radiocent.impl.domain.HistoryRadio;
import com.ixdalio.radiocent.impl.utils.StringUtils;
import com.ixdalio.radiocent.service.IRadioStationManagementService;

import java.util.Date;
import java.util.List;
import java.util.Random;

public class RadioStationManagementService implements
		IRadioStationManagementService {

	private IRadioStationDao radioStationDao;
	private IBookmarkDao bookmarkDao;
	private IHistoryDao historyDao;

	protected RadioStationManagementService(Context applicationContext) {
		radioStationDao = new RadioStationDao(applicationContext);
		radioStationDao.setUp();
		bookmarkDao = new BookmarkDao(applicationContext);
		bookmarkDao.setUp();
		historyDao = new HistoryDao(applicationContext);
		historyDao.setUp();
	}

	@Override
	public void addBookmark(IRadioStation rs) {
		if (rs != null) {
			// Deleting first means an existing bookmark is replaced rather than duplicated.
			bookmarkDao.delete(rs);
			bookmarkDao.save(rs);
		}
	}

	@Override
	public boolean addOrRemoveBookmark(IRadioStation rs) {
		IRadioStation radio = bookmarkDao.getByRadioStation(rs);
		if (radio == null) {
			bookmarkDao.save(rs);
			return true;
		}
		bookmarkDao.delete(rs);
		return false;
	}

	@Override
	public List<IRadioStation> getAllBookmarks() {
		return bookmarkDao.getAll();
	}

	@Override
	public void addHistory(IRadioStation rs) throws SQLiteException {
		if (rs != null) {
			// The old entry is removed so the station appears once in history, stamped with the
			// current time.
			historyDao.delete(rs);
			historyDao.save(rs, new Date());
		}
	}

	@Override
	public void removeBookmark(IRadioStation rs) {
		if (rs != null) {
			bookmarkDao.delete(rs);
		}
	}

	@Override
	public void removeAllBookmarks() {
		bookmarkDao.deleteAll();
	}

	@Override
	public void removeAllHistory() {
		historyDao.deleteAll();
	}

	@Override
	public List<HistoryRadio> getAllHistory() {
		return historyDao.getAllHistories();
	}

	@Override
	public void removeHistory(IRadioStation radio) {
		historyDao.delete(radio);
	}

	@Override
	public void rewriteBookmark(List<IRadioStation> bookmarks) {
		// Clearing and refilling run in one transaction, so the old bookmarks are replaced only
		// when every save is reached.
		bookmarkDao.openTransaction();
		bookmarkDao.deleteAll();
		for (IRadioStation rs : bookmarks) {
			bookmarkDao.save(rs);
		}
		bookmarkDao.closeSuccessTransaction();

	}

	@Override
	public void addStationForUpdate(List<IRadioStation> actialStations) {
		radioStationDao.save(actialStations);
		// Marks that the open transaction has data, so endUpdate commits instead of rolling back.
		flagUpdate = true;
	}

	/**
	 * Shared across startUpdate, addStationForUpdate and endUpdate; true only between a save and
	 * the next endUpdate.
	 */
	private boolean flagUpdate = false;

	@Override
	public void endUpdate() {
		// With no saves since startUpdate, the rollback undoes its deleteAll and the old stations
		// stay in place.
		if (flagUpdate) {
			radioStationDao.closeSuccessTransaction();
		} else {
			radioStationDao.rollbackTransaction();
		}
		flagUpdate = false;
	}

	@Override
	public void startUpdate() {
		// Must come before addStationForUpdate and endUpdate; the table is emptied inside the
		// still-open transaction.
		radioStationDao.openTransaction();
		radioStationDao.deleteAll();
	}

	@Override
	public Cursor getClearRadioCursor() {
		return radioStationDao.getStationsCursor("rs._id = -100");
	}

	@Override
	public int getCountStation(Integer genre, Integer country, String search) {
		// Calls lock on getCountLocker, so only one count query runs at a time on this service.
		synchronized (getCountLocker) {
			StringBuilder filter = new StringBuilder();
			if (genre > -1) {
				filter.append("StationGenre=").append(genre);
			}

			if (country > -1) {
				if (filter.length() > 0)
					filter.append(" and ");
				filter.append("StationCountry=").append(country);
			}

			if (!StringUtils.isEmpty(search)) {
				if (filter.length() > 0)
					filter.append(" and ");
				// sqlEscapeString quotes the pattern and escapes its quotes. For example, genre 3,
				// country -1 and search "Rock" give "StationGenre=3 and SearchName LIKE '%rock%'".
				search = DatabaseUtils.sqlEscapeString("%"
						+ search.toLowerCase() + "%");
				filter.append("SearchName LIKE ");
				filter.append(search);
			}
			return radioStationDao.getCountStation(filter.toString());
		}
	}

	private Object getCountLocker = new Object();

	@Override
	public boolean isFlagUpdate() {
		return flagUpdate;
	}

	@Override
	public IRadioStation getRadioStationById(String id) {
		if (id == null) {
			return null;
		}
		return radioStationDao.getStationById(id);
	}

	@Override
	public void reconnectToBase(Context applicationContext) {
		// Each current connection is closed before its DAO is replaced with a new one for the
		// given context.
		radioStationDao.closeConnection();
		bookmarkDao.closeConnection();
		historyDao.closeConnection();
		radioStationDao = new RadioStationDao(applicationContext);
		bookmarkDao = new BookmarkDao(applicationContext);
		historyDao = new HistoryDao(applicationContext);
	}

	@Override
	public Cursor getFilteredStationsCursor(String searchText, Integer country,
			Integer genre) {
		StringBuffer filter = new StringBuffer();
		// This fixed first condition lets every later clause start with " AND ". For example,
		// country 5 and genre -1 give "rs.Active = 1 AND rs.StationCountry = 5".
		filter.append("rs.Active = 1");

		if (country != null && country > -1) {
			filter.append(" AND ");
			filter.append("rs.StationCountry");
			filter.append(" = ");
			filter.append(country);
		}

		if (genre != null && genre > -1) {
			filter.append(" AND ");
			filter.append("rs.StationGenre");
			filter.append(" = ");
			filter.append(genre);
		}

		if (!StringUtils.isEmpty(searchText)) {
			filter.append(" AND ");
			searchText = DatabaseUtils.sqlEscapeString("%"
					+ searchText.toLowerCase() + "%");
			filter.append("rs.SearchName LIKE ");
			filter.append(searchText);
		}

		return radioStationDao.getStationsCursor(filter.toString());
	}

	@Override
	public void updateRadioStations(List<String> actualStationIds) {
		radioStationDao.update(actualStationIds);
	}

	@Override
	public IRadioStation getRandomStation() {
		// A result of -1 means the table has no stations.
		int idx = radioStationDao.getMinStationId();
		if (idx == -1) {
			throw new IllegalStateException("Base of station is empty");
		}
		int max = radioStationDao.getMaxStationId();
		IRadioStation station = null;
		// Ids between min and max can have gaps; a missing id returns null and another id is
		// drawn.
		while (station == null) {
			int nextId = getNextRandomId(idx, max);
			station = radioStationDao.getStationByNativeId(nextId);
		}
		return station;
	}

	@Override
	public void saveBitrate(IRadioStation radio, Integer bitrate) {
		radio.setBitrate(bitrate.toString());
		radioStationDao.update(radio);

	}

	@Override
	public void restoreBookmarks(List<String> ids) {
		if (ids == null || ids.isEmpty()) {
			return;
		}
		bookmarkDao.openTransaction();
		bookmarkDao.deleteAll();
		for (String id : ids) {
			bookmarkDao.saveIds(id);
		}
		bookmarkDao.closeSuccessTransaction();
	}

	// Random id in the range [startId, endId]
	private int getNextRandomId(int startId, int endId) {
		// Draws from [0, endId] and redraws anything below startId. For example, startId 5 and
		// endId 7 draw from 0..7 until the result is 5, 6 or 7.
		int idx = 0;
		Random rand = new Random();
		while (idx < startId) {
			idx = rand.nextInt(endId + 1);
		}
		return idx;
	}

}

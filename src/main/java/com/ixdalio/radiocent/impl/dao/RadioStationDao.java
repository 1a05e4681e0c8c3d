/*
 * Stores radio stations in the RadioStations SQLite table and reads them back as RadioStation
 * objects or as a joined cursor. Each statement is issued while holding the BaseDao.class lock,
 * but cursor rows are read after that lock is released. setUp creates the table and its indexes;
 * the readers share column positions cached by setIndexes, and update(List) rewrites the Active
 * flag of the whole table in one transaction.
 */
package com.ixdalio.radiocent.impl.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.ixdalio.radiocent.dao.IRadioStationDao;
import com.ixdalio.radiocent.domain.IRadioStation;
import com.ixdalio.radiocent.impl.domain.RadioStation;
import com.ixdalio.radiocent.impl.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class RadioStationDao extends BaseDao implements IRadioStationDao {

	/**
	 * Column positions cached by setIndexes from the first cursor read and reused by every later
	 * read on this instance; null means not yet filled.
	 */
	private Integer nameIdx;
	private Integer stationIdIdx;
	private Integer genreIdIdx;
	private Integer bitrateIdx;
	private Integer genreNameIdx;
	private int countryIdIdx;

	/**
	 * Hands the context and the table name RadioStations to the base class setup.
	 */
	public RadioStationDao(Context context) {
		initializing(context, "RadioStations");
	}

	@Override
	public void delete(IRadioStation o) {
	}

	@Override
	public List<IRadioStation> getAll() {
		return null;
	}

	/**
	 * The filter is appended verbatim as the where clause, so it must be valid SQL over this
	 * table; when StringUtils.isEmpty accepts it, no clause is added and every row is counted. A
	 * cursor without a first row leaves the count at 0.
	 */
	@Override
	public int getCountStation(String filter) {
		StringBuilder query = new StringBuilder();
		query.append("select count(_id) from ").append(TABLE_NAME);
		if (!StringUtils.isEmpty(filter)) {
			query.append(" where ").append(filter);
		}
		int count = 0;
		Cursor c;
		synchronized (BaseDao.class) {
			c = DB.rawQuery(query.toString(), null);
		}
		try {
			if (c.moveToFirst()) {
				count = c.getInt(0);
			}
		} finally {
			c.close();
		}
		return count;
	}

	/**
	 * Returns the largest local _id; 0 stays the result if the cursor has no first row.
	 */
	@Override
	public int getMaxStationId() {
		StringBuilder query = new StringBuilder();
		query.append("select max(_id) 'count' from ").append(TABLE_NAME);
		int maxId = 0;
		Cursor c;
		synchronized (BaseDao.class) {
			c = DB.rawQuery(query.toString(), null);
		}
		try {
			if (c.moveToFirst()) {
				maxId = c.getInt(0);
			}
		} finally {
			c.close();
		}
		return maxId;
	}

	/**
	 * Same lookup for the smallest _id, with -1 as the result when the cursor has no first row.
	 */
	@Override
	public int getMinStationId() {
		StringBuilder query = new StringBuilder();
		query.append("select min(_id) 'count' from ").append(TABLE_NAME);
		int minId = -1;
		Cursor c;
		synchronized (BaseDao.class) {
			c = DB.rawQuery(query.toString(), null);
		}
		try {
			if (c.moveToFirst()) {
				minId = c.getInt(0);
			}
		} finally {
			c.close();
		}
		return minId;
	}

	/**
	 * Looks up by the external StationID, quoted with sqlEscapeString so O'Neil becomes 'O''Neil'.
	 * The loop keeps only the last matching row, and no match returns null. The genre name is read
	 * only when its cached position is not -1, the value getColumnIndex gives for an absent
	 * column.
	 */
	@Override
	public IRadioStation getStationById(String stationId) {
		Cursor cursor;
		synchronized (BaseDao.class) {
			cursor = getCursor(TABLE_NAME, null, "StationID=" + DatabaseUtils.sqlEscapeString(String.valueOf(stationId)));
		}
		IRadioStation station = null;
		try {
			setIndexes(cursor);
			if (cursor.moveToFirst()) {
				while (cursor.isAfterLast() == false) {
					String name = cursor.getString(nameIdx);
					String id = cursor.getString(stationIdIdx);
					Integer genre = cursor.getInt(genreIdIdx);
					String bitrate = cursor.getString(bitrateIdx);
					String genreName = null;
					if (genreNameIdx != -1) {
						genreName = cursor.getString(genreNameIdx);
					}
					station = new RadioStation(id, name, genre, null, bitrate, genreName);
					cursor.moveToNext();
				}
			}
		} finally {
			cursor.close();
		}
		return station;
	}

	/**
	 * Looks up by the local autoincrement _id rather than StationID; unlike the other readers it
	 * fills the country id and leaves the genre name null.
	 */
	@Override
	public IRadioStation getStationByNativeId(int nativeId) {
		Cursor cursor;
		synchronized (BaseDao.class) {
			cursor = getCursor(TABLE_NAME, null, "_id=" + nativeId);
		}
		IRadioStation station = null;
		try {
			setIndexes(cursor);
			if (cursor.moveToFirst()) {
				while (cursor.isAfterLast() == false) {
					String name = cursor.getString(nameIdx);
					String id = cursor.getString(stationIdIdx);
					String bitrate = cursor.getString(bitrateIdx);
					int genreId = cursor.getInt(genreIdIdx);
					int countryId = cursor.getInt(countryIdIdx);
					station = new RadioStation(id, name, genreId, countryId, bitrate, null);
					cursor.moveToNext();
				}
			}
		} finally {
			cursor.close();
		}
		return station;
	}

	/**
	 * Builds one RadioStation per row in cursor order, with the filter used as the selection; no
	 * rows give an empty list, not null, and the country id is left null.
	 */
	@Override
	public List<IRadioStation> getStations(String filter) {
		List<IRadioStation> stations = new ArrayList<IRadioStation>();
		Cursor cursor;
		synchronized (BaseDao.class) {
			cursor = getCursor(TABLE_NAME, null, filter);
		}
		try {
			setIndexes(cursor);
			if (cursor.moveToFirst()) {
				while (cursor.isAfterLast() == false) {
					String name = cursor.getString(nameIdx);
					String id = cursor.getString(stationIdIdx);
					Integer genre = cursor.getInt(genreIdIdx);
					String bitrate = cursor.getString(bitrateIdx);
					String genreName = null;
					if (genreNameIdx != -1) {
						genreName = cursor.getString(genreNameIdx);
					}
					IRadioStation station = new RadioStation(id, name, genre, null, bitrate, genreName);
					stations.add(station);
					cursor.moveToNext();
				}
			}
		} finally {
			cursor.close();
		}
		return stations;
	}

	/**
	 * Joins each station to Genries and Countries, exposing their names as genre_name and
	 * country_name. The filter is followed by " and ...", so it must be a non-empty condition, and
	 * stations without a matching genre or country row are left out. The caller owns the returned
	 * cursor and must close it.
	 */
	@Override
	public Cursor getStationsCursor(String filter) {
		StringBuilder query = new StringBuilder();
		query.append("select rs._id, rs.StationName, rs.StationID, rs.StationGenre, rs.Bitrate, rs.StationCountry, c.NAME 'country_name', g.NAME 'genre_name' from ");
		query.append(TABLE_NAME);
		query.append(" rs, Genries g, Countries c");
		query.append(" where ").append(filter).append(" and g._id = rs.StationGenre and c._id = rs.StationCountry");
		synchronized (BaseDao.class) {
			return DB.rawQuery(query.toString(), null);
		}
	}

	/**
	 * Inserts a new active row whose SearchName is the lowercased name; the result is the new row
	 * id, or -1 if the insert fails. A null name throws NullPointerException before anything is
	 * written.
	 */
	@Override
	public long save(IRadioStation o) {
		ContentValues cv = new ContentValues();
		cv.put("StationID", o.getId());
		cv.put("StationName", o.getName());
		cv.put("Bitrate", o.getBitrate());
		cv.put("StationGenre", o.getGenreId());
		cv.put("StationCountry", o.getCountryId());
		cv.put("SearchName", o.getName().toLowerCase());
		cv.put("Active", true);
		long result;
		synchronized (BaseDao.class) {
			result = DB.insert(TABLE_NAME, null, cv);
		}
		return result;
	}

	@Override
	public void save(List<IRadioStation> stations) {
		for (IRadioStation s : stations) {
			save(s);
		}
	}

	/**
	 * IF NOT EXISTS on the table and both indexes lets this run on every start without error.
	 */
	@Override
	public void setUp() {
		StringBuilder query = new StringBuilder();
		query.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_NAME);
		query.append("  (");
		query.append("_id INTEGER PRIMARY KEY AUTOINCREMENT");
		query.append(", StationID VARCHAR(20) NOT NULL");
		query.append(", StationName VARCHAR(100)");
		query.append(", StationGenre INTEGER");
		query.append(", SearchName VARCHAR(100)");
		query.append(", StationCountry INTEGER");
		query.append(", Bitrate VARCHAR(255)");
		query.append(", Active BOOLEAN");
		query.append(")");
		synchronized (BaseDao.class) {
			DB.execSQL(query.toString());
		}
		StringBuilder genreIndexQuery = new StringBuilder();
		genreIndexQuery.append("CREATE INDEX IF NOT EXISTS genre ON ").append(TABLE_NAME).append(" (StationGenre)");
		synchronized (BaseDao.class) {
			DB.execSQL(genreIndexQuery.toString());
		}
		StringBuilder countryIndexQuery = new StringBuilder();
		countryIndexQuery.append("CREATE INDEX IF NOT EXISTS country ON ").append(TABLE_NAME).append(" (StationCountry)");
		synchronized (BaseDao.class) {
			DB.execSQL(countryIndexQuery.toString());
		}
	}

	/**
	 * Overwrites name, genre and bitrate of rows whose StationID matches under like, with the four
	 * values bound to the placeholders in order.
	 */
	@Override
	public long update(IRadioStation o) {
		StringBuilder query = new StringBuilder();
		query.append("update ");
		query.append(TABLE_NAME);
		query.append(" set StationName = ?");
		query.append(", StationGenre = ?");
		query.append(", Bitrate = ?");
		query.append(" where StationID like ?");
		synchronized (BaseDao.class) {
			DB.execSQL(query.toString(), new Object[] { o.getName(), o.getGenreId(), o.getBitrate(), o.getId() });
		}
		return 0;
	}

	/**
	 * Marks the given StationIDs active and every other row inactive, both inside one transaction
	 * under the lock. Each id is quoted with sqlEscapeString, so ids a and b give the list 'a',
	 * 'b'; a null id becomes the literal 'null'.
	 */
	@Override
	public long update(List<String> actual) {
		synchronized (BaseDao.class) {
			openTransaction();
			StringBuilder list = new StringBuilder();
			int i = 0;
			for (String id : actual) {
				if (i > 0) {
					list.append(", ");
				}
				list.append(DatabaseUtils.sqlEscapeString(String.valueOf(id)));
				i++;
			}
			StringBuilder query = new StringBuilder();
			query.append("update ");
			query.append(TABLE_NAME);
			query.append(" set Active = 1 where StationID in (");
			query.append(list);
			query.append(")");
			DB.execSQL(query.toString());
			StringBuilder inactiveQuery = new StringBuilder();
			inactiveQuery.append("update ");
			inactiveQuery.append(TABLE_NAME);
			inactiveQuery.append(" set Active = 0 where StationID not in (");
			inactiveQuery.append(list);
			inactiveQuery.append(")");
			DB.execSQL(inactiveQuery.toString());
			closeSuccessTransaction();
		}
		return 0;
	}

	/**
	 * Fills the cached positions only once, from the first cursor passed in.
	 */
	private void setIndexes(Cursor cursor) {
		if (nameIdx == null) {
			nameIdx = cursor.getColumnIndex("StationName");
			stationIdIdx = cursor.getColumnIndex("StationID");
			genreIdIdx = cursor.getColumnIndex("StationGenre");
			bitrateIdx = cursor.getColumnIndex("Bitrate");
			genreNameIdx = cursor.getColumnIndex("genre_name");
			countryIdIdx = cursor.getColumnIndex("StationCountry");
		}
	}

}

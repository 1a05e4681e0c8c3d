/*
 * Records station plays as rows of StationID plus a time in milliseconds, and reads them back as
 * HistoryRadio entries, one per station. Each read joins the play rows with RadioStations, Genries
 * and Countries, keeps the latest play time per station and sorts newest first. getAll and
 * getAllHistories run the same query and differ only in the list type they return. All statements
 * run while holding the BaseDao.class lock, and column indexes are cached from the first non-empty
 * result.
 */
package com.ixdalio.radiocent.impl.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.ixdalio.radiocent.dao.IHistoryDao;
import com.ixdalio.radiocent.domain.IRadioStation;
import com.ixdalio.radiocent.impl.domain.HistoryRadio;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HistoryDao extends BaseDao implements IHistoryDao {
	
	/**
	 * Indexes into the joined history query, filled once by setIndexes and reused by both read
	 * methods.
	 */
	private Integer nameIdx,stationIdIdx,genreIdx,bitrateIdx,dateIdx,
	        genreNameIdx,countryNameIdx;
	
	public HistoryDao(Context context) { initializing(context, "HistoryMarks"); }

	@Override
	public void delete(IRadioStation o) {
		// Removes every play row for the station; LIKE with no % or _ in the id compares the whole
		// value, so id 42 gives StationID like '42'.
		final String filter = "StationID like '" + o.getId() + "'";
		synchronized (BaseDao.class) {
			DB.delete(TABLE_NAME, filter, null);
		}
	}
	
	@Override
	public List<IRadioStation> getAll() {
		List<IRadioStation> result = new ArrayList<IRadioStation>();
		final StringBuilder queryBuilder = new StringBuilder();
		// max(b.Date) is aliased as Date and, with the grouping below, gives each station's latest
		// play time; the genre and country names are aliased so that setIndexes can find them.
		queryBuilder.append("select rs.StationName, rs.StationID, rs.StationGenre, rs.Bitrate, max(b.Date) 'Date', g.NAME 'genre_name', c.NAME 'country_name' ");
		queryBuilder.append("from RadioStations rs, ");
		// Plain joins drop any play whose station, genre or country row is missing.
		queryBuilder.append(TABLE_NAME).append(" b, Genries g, Countries c");
		// Grouping by StationID gives one entry per station with its latest play, with the list
		// ordered by that date, newest first.
		queryBuilder.append(" where b.StationID = rs.StationID and rs.StationGenre = g._id and rs.StationCountry = c._id group by rs.StationID order by b.Date desc");
		Cursor cursor;
		synchronized (BaseDao.class) {
			cursor = DB.rawQuery(queryBuilder.toString(), null);
		}
		try {
			if (cursor.moveToFirst()) {
				setIndexes(cursor);
				while(!cursor.isAfterLast()) {
					final String name = cursor.getString(this.nameIdx);
					final String stationId = cursor.getString(this.stationIdIdx);
					final Integer genre = cursor.getInt(this.genreIdx);
					final String bitrate = cursor.getString(this.bitrateIdx);
					// Date holds the milliseconds written by save(o, date), so it converts
					// straight back into a Date.
					final Date date = new Date(cursor.getLong(this.dateIdx));
					String genreName = null;
					// An index of -1 means the cursor lacks that column, and the name is then left
					// null.
					if (genreNameIdx != -1) {
						 genreName = cursor.getString(this.genreNameIdx);
					}
					String countryName = null;
					if (countryNameIdx != -1) {
						 countryName = cursor.getString(this.countryNameIdx);
					}
					IRadioStation radioStation = new HistoryRadio(stationId,
							name, genre, null, bitrate, date, genreName, countryName);
					result.add(radioStation);
					cursor.moveToNext();
				}
			}
		} finally {
			cursor.close();
		}
		return result;
	}
	
	/**
	 * Runs the same query and row mapping as getAll, with the result returned as a list of
	 * HistoryRadio.
	 */
	@Override
	public List<HistoryRadio> getAllHistories() {
		List<HistoryRadio> result = new ArrayList<HistoryRadio>();
		final StringBuilder queryBuilder = new StringBuilder();
		queryBuilder.append("select rs.StationName, rs.StationID, rs.StationGenre, rs.Bitrate, max(b.Date) 'Date', g.NAME 'genre_name', c.NAME 'country_name' ");
		queryBuilder.append("from RadioStations rs, ");
		queryBuilder.append(TABLE_NAME).append(" b, Genries g, Countries c");
		queryBuilder.append(" where b.StationID = rs.StationID and rs.StationGenre = g._id and rs.StationCountry = c._id group by rs.StationID order by b.Date desc");
		Cursor cursor;
		synchronized (BaseDao.class) {
			cursor = DB.rawQuery(queryBuilder.toString(), null);
		}
		try {
			if (cursor.moveToFirst()) {
				setIndexes(cursor);
				while(!cursor.isAfterLast()) {
					final String name = cursor.getString(this.nameIdx);
					final String stationId = cursor.getString(this.stationIdIdx);
					final Integer genre = cursor.getInt(this.genreIdx);
					final String bitrate = cursor.getString(this.bitrateIdx);
					final Date date = new Date(cursor.getLong(this.dateIdx));
					String genreName = null;
					if (genreNameIdx != -1) {
						 genreName = cursor.getString(this.genreNameIdx);
					}
					String countryName = null;
					if (countryNameIdx != -1) {
						 countryName = cursor.getString(this.countryNameIdx);
					}
					HistoryRadio radioStation = new HistoryRadio(stationId,
							name, genre, null, bitrate, date, genreName, countryName);
					result.add(radioStation);
					cursor.moveToNext();
				}
			}
		} finally {
			cursor.close();
		}
		return result;
	}
	
	@Override
	public long save(IRadioStation o) {
		return -1;
	}
	
	@Override
	public long save(IRadioStation o, Date date) {	
		// Each call adds a new row, so repeated plays of one station pile up, and the reads
		// collapse them to the latest with max(Date); the date is stored as date.getTime(), so a
		// play one second after the epoch stores 1000.
		ContentValues cv = new ContentValues();	
		cv.put("StationID", o.getId());
		cv.put("Date", date.getTime());
		long result;
		synchronized (BaseDao.class) {
			result = DB.insert(TABLE_NAME, null, cv);
		}
		return result;
	}

	@Override
	public long update(IRadioStation o) { return 0; }
	
	@Override
	public void setUp() {
		// IF NOT EXISTS keeps existing history; the table declares no foreign keys, so plays are
		// linked to stations only by the join in the reads.
		synchronized (BaseDao.class) {
			final String query = "CREATE TABLE IF NOT EXISTS " + 
					     TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				    	 "StationID VARCHAR(20) NOT NULL, Date INTEGER NOT NULL)";
			DB.execSQL(query);
		}
	}
	
	private Cursor getCursor(String tableName, String[] columns, String filter,  String order) {
		return DB.query(TABLE_NAME, 
						columns, filter, null, 
						null, null, order);
	}
	
	
	/**
	 * Filled only while nameIdx is null; both read methods select the same aliased columns, so
	 * indexes cached from either one fit the other.
	 */
	private void setIndexes(Cursor c) {
		if (nameIdx == null) {
			nameIdx= c.getColumnIndex("StationName");
			stationIdIdx = c.getColumnIndex("StationID");
			genreIdx = c.getColumnIndex("StationGenre");
			bitrateIdx = c.getColumnIndex("Bitrate");
			dateIdx = c.getColumnIndex("Date");
			genreNameIdx = c.getColumnIndex("genre_name");
			countryNameIdx = c.getColumnIndex("country_name");
		}
	}
}

/*
 * Keeps the genre list in its own SQLite table and maps rows to Genre filters, in the same way
 * CountryDao handles countries. Database calls run under the BaseDao.class lock shared with the
 * other DAOs, while cursors are read after that lock is released. Both list reads query the _id -1
 * row first and then the rest, so that row leads the list; the filtered read also attaches a count
 * of active stations matching the search text and country. NAME and _id indexes are cached on
 * first use, and saveAll replaces all rows in one transaction.
 */
package com.ixdalio.radiocent.impl.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.ixdalio.radiocent.domain.IFilter;
import com.ixdalio.radiocent.impl.domain.Genre;
import com.ixdalio.radiocent.impl.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Data access object for working with table {@link #TABLE_NAME}.
 */
public class GenreDao extends BaseDao {
	
	/**
	 * NAME and _id indexes are cached from the first cursor and shared by every query in this class;
	 * countIdx follows each cursor that sets the indexes.
	 */
	private Integer nameIdx,idIdx,countIdx;
	
	/**
	 * "Genries" is the spelling that HistoryDao's join uses for this table.
	 */
	public GenreDao(Context context) { initializing(context, "Genries"); }
	
	/** Returns all genres; the entry with _id equal to "-1" 
	 * is placed at the begin of the list, the rest follow ordered by name.*/
	public List<IFilter> getAll() {
		List<IFilter> result = new ArrayList<IFilter>();
		final StringBuilder query = new StringBuilder();
		query.append("select _id, NAME from ");
		query.append(TABLE_NAME);
		query.append(" where _id=-1");
		Cursor c;
		synchronized (BaseDao.class) {
			c = DB.rawQuery(query.toString(), null);
		}
		try {
			if (c.moveToFirst()) {
				setIndexes(c);
				while(!c.isAfterLast()) {
					String name = c.getString(this.nameIdx);
					int id = c.getInt(this.idIdx);
					IFilter filter = new Genre(id,name,null);
					result.add(filter);		
					c.moveToNext();
				}
			}
		} finally {
			c.close();
		}
		final StringBuilder query2 = new StringBuilder();
		query2.append("select _id, NAME from ");
		query2.append(TABLE_NAME);
		query2.append(" where _id!=-1");
		query2.append(" order by NAME");
		synchronized (BaseDao.class) {
			c = DB.rawQuery(query2.toString(), null);
		}
		
		try {
			// Column indexes come from the cursor's column names, so resolving them before
			// moveToFirst works even when the query returns no rows.
			setIndexes(c);
			if (c.moveToFirst()) {
				while(!c.isAfterLast()) {
					String name = c.getString(this.nameIdx);
					int id = c.getInt(this.idIdx);
					IFilter filter = new Genre(id,name,null);
					result.add(filter);
					c.moveToNext();
				}
			}
		} finally {
			c.close();
		}	
		return result; 
	}
	
	/**
	 * Returns genres with counts of active stations matching the search text and country; the -1
	 * entry's count has no genre condition, so it covers every genre.
	 */
	public List<IFilter> getAll(String searchName, Integer countryId) {
		List<IFilter> result = new ArrayList<IFilter>();
		StringBuilder query = new StringBuilder();
		query.append("select g._id, g.NAME, ");
		query.append("(select count(rs._id) from RadioStations rs where ");
		query.append("rs.Active = 1");
		if (!StringUtils.isEmpty(searchName)) {
			searchName = searchName.toLowerCase();
			query.append(" and rs.SearchName LIKE '%");
			query.append(searchName.replace("'", "''"));
			query.append("%'");
		}
		// Only a non-null countryId of 0 or more filters by country; for example, 12 appends " and
		// rs.StationCountry = 12", while -1 adds nothing.
		if (countryId != null && countryId > -1) {
			query.append(" and rs.StationCountry = ");
			query.append(countryId);
		}
		query.append(") 'count' from ");
		query.append(TABLE_NAME);
		query.append(" g where g._id = -1 ");
		query.append(" order by _id");
		Cursor c;
		synchronized (BaseDao.class) {
			c = DB.rawQuery(query.toString(), null);
		}
		try {
			if (c.moveToFirst()) {
				setIndexes(c);
				// At most one row can match _id -1, since _id is the primary key.
				while(!c.isAfterLast()) {
					String name = c.getString(this.nameIdx);
					int id = c.getInt(this.idIdx);
					// Unlike CountryDao there is no -1 check on countIdx; this cursor carries the
					// "count" column.
					int stationsCount = c.getInt(this.countIdx);
					IFilter filter = new Genre(id,name,stationsCount);
					result.add(filter);
					c.moveToNext();
				}
			}
		} finally {
			c.close();
		}
		StringBuilder query2 = new StringBuilder();
		query2.append("select g._id, g.NAME, ");
		query2.append("(select count(rs._id) from RadioStations rs where ");
		query2.append("rs.Active = 1");
		// This ties each genre's count to stations of that genre.
		query2.append(" and rs.StationGenre = g._id");
		if (!StringUtils.isEmpty(searchName)) {
			searchName = searchName.toLowerCase();
			query2.append(" and rs.SearchName LIKE '%");
			query2.append(searchName.replace("'", "''"));
			query2.append("%'");
		}
		if (countryId != null && countryId > -1) {
			query2.append(" and rs.StationCountry = ");
			query2.append(countryId);
		}
		query2.append(") 'count' from ");
		query2.append(TABLE_NAME);
		query2.append(" g where g._id != -1");
		// Ordered by _id, unlike getAll(), which sorts the same rows by NAME.
		query2.append(" order by _id");
		synchronized (BaseDao.class) {
			c = DB.rawQuery(query2.toString(), null);
		}
		c.getCount();
		try {
			// No setIndexes call here, so the indexes cached from the first query or an earlier
			// call are reused; both queries select _id, NAME and count in that order.
			if (c.moveToFirst()) {
				while(!c.isAfterLast()) {
					String name = c.getString(this.nameIdx);
					int id = c.getInt(this.idIdx);
					int stationsCount = c.getInt(this.countIdx);
					IFilter filter = new Genre(id,name,stationsCount);
					result.add(filter);
					c.moveToNext();
				}
			}
		} finally {
			c.close();
		}	
		return result; 
	}
	
	/**
	 * Returns null when no genre has this _id; the returned Genre carries a count of 0.
	 */
	public IFilter getById(int id) {
		IFilter result = null;
		Cursor c;
		synchronized (BaseDao.class) {
			c = this.getCursor(TABLE_NAME, null, "_id=" + id);
		}
		try {
			if (c.moveToFirst()) {
				setIndexes(c);
				String name = c.getString(this.nameIdx);
				id = c.getInt(this.idIdx);
				result = new Genre(id, name, 0);
			}
		} finally {
			c.close();
		}
		return result;
	}
	
	/**
	 * The tableName argument is ignored: the query always runs on TABLE_NAME with the given WHERE
	 * text, no grouping and no ordering.
	 */
	@Override
	protected Cursor getCursor(String tableName, String[] columns, String filter) {	
		return DB.query(TABLE_NAME, columns, filter, null, 
				null, null, null);
	}

	/**
	 * Writes the caller's _id explicitly so stored ids match the list being saved; insert returns
	 * -1 on failure, for example on a duplicate _id.
	 */
	public long save(IFilter o) {	
		ContentValues cv = new ContentValues();	
		cv.put("_id", o.getId()); 
		cv.put("NAME", o.getName());
		long result;
		synchronized (BaseDao.class) {
			result = DB.insert(TABLE_NAME, null, cv);
		}
		return result;
	}
	
	/**
	 * Deletes every row and inserts the list within one transaction while holding the
	 * BaseDao.class lock; marking it successful before endTransaction commits the deletes and the
	 * inserts together.
	 */
	public void saveAll(List<IFilter> filters) {
		synchronized (BaseDao.class) {
			DB.beginTransaction();
			deleteAll();
			for (IFilter n : filters) {
				save(n); 
			}
			DB.setTransactionSuccessful();
			DB.endTransaction();
		}
	}
	
	@Override
	public void setUp() {
		// IF NOT EXISTS keeps the existing rows when setUp runs again.
		synchronized (BaseDao.class) {
			final String query = "CREATE TABLE IF NOT EXISTS " + 
			TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				    	 "NAME VARCHAR(100))";
			DB.execSQL(query);
		}
	}
	
	/**
	 * NAME and _id are resolved only once per instance, while count is re-read from each cursor
	 * passed in and becomes -1 when that cursor lacks the column.
	 */
	private void setIndexes(Cursor c) {
		if (nameIdx == null) {
			nameIdx= c.getColumnIndex("NAME");	
			idIdx = c.getColumnIndex("_id");
		}
		countIdx = c.getColumnIndex("count");
	}
}

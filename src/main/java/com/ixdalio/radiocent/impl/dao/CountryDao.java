/*
 * Reads and writes the country list kept in its own SQLite table and turns rows into Country
 * filters. Every database call is made while holding the lock on BaseDao.class, which the other
 * DAOs here also take, so their statements run one at a time; cursors are read and closed after
 * that lock is released. Both list reads run two queries, first the row whose _id is -1 and then
 * the rest, so that row leads the result when it exists. Column indexes are cached across calls by
 * setIndexes, and saveAll replaces the whole table inside one transaction.
 */
package com.ixdalio.radiocent.impl.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.ixdalio.radiocent.domain.IFilter;
import com.ixdalio.radiocent.impl.domain.Country;
import com.ixdalio.radiocent.impl.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Data access object for working with table {@link #TABLE_NAME}.
 */
public class CountryDao extends BaseDao {
	
	/**
	 * Column indexes are resolved once from the first cursor seen and reused for every later
	 * query, so all queries here must return NAME and _id under those names; countIdx follows each
	 * cursor that sets the indexes and is -1 when it has no "count" column.
	 */
	private Integer nameIdx,idIdx,countIdx;
	
	/**
	 * The name "Countries" is the same table name that HistoryDao's join names directly in its
	 * SQL.
	 */
	public CountryDao(Context context) { initializing(context, "Countries"); }
	
	/** Returns all countries; the entry with _id equal to "-1" 
	 * is placed at the begin of the list, the rest follow ordered by name.*/
	public List<IFilter> getAll() {
		List<IFilter> result = new ArrayList<IFilter>();
		final StringBuilder query = new StringBuilder();
		query.append("select _id, NAME from ");
		query.append(TABLE_NAME);
		// The -1 row is fetched on its own so it can be added before the name-sorted rows,
		// whatever its NAME is.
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
					// A plain listing carries no station count, so null is passed for it.
					IFilter filter = new Country(id, name, null);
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
			if (c.moveToFirst()) {
				setIndexes(c);
				while(!c.isAfterLast()) {
					String name = c.getString(this.nameIdx);
					int id = c.getInt(this.idIdx);
					IFilter filter = new Country(id, name, null);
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
	 * Returns countries with the number of active stations matching the search text and genre; the
	 * -1 entry comes first, and its count spans all countries because its subquery has no country
	 * condition.
	 */
	public List<IFilter> getAll(String searchName, Integer genreId) {
		List<IFilter> result = new ArrayList<IFilter>();
		StringBuilder query = new StringBuilder();
		query.append("select c._id, c.NAME, ");
		query.append("(select count(rs._id) from RadioStations rs where ");
		query.append("rs.Active = 1");
		// Search text is lowercased and its single quotes doubled before going into the SQL
		// literal; for example "Rock 'n" becomes rs.SearchName LIKE '%rock ''n%'.
		if (!StringUtils.isEmpty(searchName)) {
			searchName = searchName.toLowerCase();
			query.append(" and rs.SearchName LIKE '%");
			query.append(searchName.replace("'", "''"));
			query.append("%'");
		}
		// A null or negative genreId, such as -1, adds no genre condition, while genreId 3 appends
		// " and rs.StationGenre = 3".
		if (genreId != null && genreId > -1) {
			query.append(" and rs.StationGenre = ");
			query.append(genreId);
		}
		// The subquery column is aliased count, the name setIndexes looks up; without that alias
		// countIdx would be -1 and every count would read as 0.
		query.append(") 'count' from ");
		query.append(TABLE_NAME);
		query.append(" c where c._id = -1");
		query.append(" ");
		query.append("order by _id");
		Cursor c;
		synchronized (BaseDao.class) {
			c = DB.rawQuery(query.toString(), null);
		}
		try {
			if (c.moveToFirst()) {
				setIndexes(c);
				// Only the first row is read, since _id is the primary key and at most one row can
				// have _id -1.
				if(!c.isAfterLast()) {
					String name = c.getString(this.nameIdx);
					int id = c.getInt(this.idIdx);
					int stationsCount = 0;
					if (countIdx != -1) {
						stationsCount = c.getInt(this.countIdx);
					}
					IFilter filter = new Country(id,name,stationsCount);
					result.add(filter);
				}
			}
		} finally {
			c.close();

		}
		StringBuilder query2 = new StringBuilder();
		query2.append("select c._id, c.NAME, ");
		query2.append("(select count(rs._id) from RadioStations rs where ");
		query2.append("rs.Active = 1");
		// This correlated condition limits each country's count to stations of that country.
		query2.append(" and rs.StationCountry = c._id");
		if (!StringUtils.isEmpty(searchName)) {
			searchName = searchName.toLowerCase();
			query2.append(" and rs.SearchName LIKE '%");
			query2.append(searchName.replace("'", "''"));
			query2.append("%'");
		}
		if (genreId != null && genreId > -1) {
			query2.append(" and rs.StationGenre = ");
			query2.append(genreId);
		}
		query2.append(") 'count' from ");
		query2.append(TABLE_NAME);
		query2.append(" c where c._id != -1 ");
		// Unlike getAll(), the remaining countries here are ordered by _id, not by NAME.
		query2.append("order by _id");
		synchronized (BaseDao.class) {
			c = DB.rawQuery(query2.toString(), null);
		}
		try {
			// setIndexes is not called for this cursor, so it is read with the indexes left by the
			// first query or an earlier call; both queries select _id, NAME and count in the same
			// order.
			if (c.moveToFirst()) {
				while(!c.isAfterLast()) {
					String name = c.getString(this.nameIdx);
					int id = c.getInt(this.idIdx);
					int stationsCount = 0;
					if (countIdx != -1) {
						stationsCount = c.getInt(this.countIdx);
					}
					IFilter filter = new Country(id, name, stationsCount);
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
	 * Looks up one country by _id through getCursor; it returns null when no row matches, and the
	 * returned country has a count of 0.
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
				result = new Country(id, name, 0);
			}
		} finally {
			c.close();
		}
		return result;
	}
	
	/**
	 * Inserts the filter's own _id instead of letting AUTOINCREMENT choose one, so ids such as -1
	 * keep their values; SQLiteDatabase.insert returns the new row id, or -1 on an error such as
	 * an existing _id.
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
	 * Rows are deleted and the list is inserted inside one transaction while holding the
	 * BaseDao.class lock; save takes the same lock again, which Java allows for the thread that
	 * already holds it.
	 */
	public void saveAll(List<IFilter> filters) {
		synchronized (BaseDao.class) {
			openTransaction();
			deleteAll();
			for (IFilter n : filters) {
				save(n); 
			}
			closeSuccessTransaction();
		}
	}
	
	@Override
	public void setUp() {
		// CREATE TABLE IF NOT EXISTS lets repeated calls leave an existing table and its rows in
		// place.
		synchronized (BaseDao.class) {
			final String query = "CREATE TABLE IF NOT EXISTS " + 
			TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				    	 "NAME VARCHAR(100))";
			DB.execSQL(query);
		}
	}
	
	/**
	 * Only the first call sets NAME and _id; later cursors with a different column order would be
	 * read with stale indexes. The "count" index is taken from every cursor.
	 */
	private void setIndexes(Cursor c) {
		if (nameIdx == null) {
			nameIdx= c.getColumnIndex("NAME");	
			idIdx = c.getColumnIndex("_id");
		}
		countIdx = c.getColumnIndex("count");
	}
	
}

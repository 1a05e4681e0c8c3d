/*
 * Keeps bookmarks as StationID rows in the Bookmarks table and reads them back as radio stations.
 * getAll rebuilds full stations by joining RadioStations with Genries and Countries, while
 * getByRadioStation only checks whether a bookmark exists for one id. The column index fields are
 * instance state: setIndexes writes them at the start of each read, and that read then uses them.
 */
package com.ixdalio.radiocent.impl.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.ixdalio.radiocent.dao.IBookmarkDao;
import com.ixdalio.radiocent.domain.IRadioStation;
import com.ixdalio.radiocent.impl.domain.RadioStation;

import java.util.ArrayList;
import java.util.List;

public class BookmarkDao extends BaseDao implements IBookmarkDao {

	private Integer nameIdx;
    private Integer stationIdIdx;
    private Integer genreIdx;
    private Integer bitrateIdx;
    private Integer genreNameIdx;
    private Integer countryNameIdx;

    /**
     * Unlike AlarmDao, does not run setUp, so the Bookmarks table must be created by a separate
     * setUp call before the other methods are used.
     */
    public BookmarkDao(Context context)
	{ initializing(context, "Bookmarks"); }
	
	@Override
	public long update(IRadioStation station) { return 0; }
	
	@Override
	public long save(IRadioStation station)
	{
		ContentValues cv = new ContentValues();
        cv.put("StationID", station.getId());
        synchronized (BaseDao.class) {
            return DB.insert(TABLE_NAME, null, cv);
        }
    }
	
	@Override
	public void delete(IRadioStation station)
	{
		// LIKE with the id as the pattern removes every matching row, duplicates included; SQLite
		// LIKE ignores ASCII case and treats % and _ in the id as wildcards.
		String filter = "StationID like ?";
        synchronized (BaseDao.class) {
            DB.delete(TABLE_NAME, filter, new String[]{station.getId()});
        }
    }
	
	@Override
	public List<IRadioStation> getAll()
	{
		IRadioStation station;
		List<IRadioStation> stations = new ArrayList<IRadioStation>();

		StringBuilder queryBuilder = new StringBuilder();
		queryBuilder.append("select rs.StationName, rs.StationID, rs.StationGenre, rs.Bitrate, g.NAME 'genre_name', c.NAME 'country_name' ");
		queryBuilder.append("from RadioStations rs, Genries g, Countries c");
		queryBuilder.append(" where exists(select b._id from Bookmarks b where b.StationID like rs.StationID)");
		queryBuilder.append(" and rs.StationGenre = g._id and rs.StationCountry = c._id");

		Cursor cursor;
        synchronized (BaseDao.class) {
            cursor = DB.rawQuery(queryBuilder.toString(), null);
        }
        try {
            if (cursor.moveToFirst()) {
                setIndexes(cursor);
                while (!cursor.isAfterLast()) {
                    // An IllegalStateException while reading a row is swallowed, so that row is
                    // skipped and the loop moves on to the next one.
                    try {
                        String name = cursor.getString(nameIdx);
                        String stationId = cursor.getString(stationIdIdx);
                        Integer genre = cursor.getInt(genreIdx);
                        String bitrate = cursor.getString(bitrateIdx);
                        String genreName = null;
                        // getColumnIndex returns -1 for a missing column, so the names stay null
                        // instead of the read failing.
                        if (genreNameIdx != -1)
                            genreName = cursor.getString(genreNameIdx);
                        String countryName = null;
                        if (countryNameIdx != -1)
                            countryName = cursor.getString(countryNameIdx);
                        station = new RadioStation(stationId, name, genre, null, bitrate, genreName, countryName);
                        stations.add(station);
                    } catch (IllegalStateException e) {
                    }
                    cursor.moveToNext();
                }
            }
        } finally {
            cursor.close();
        }
        return stations;
    }

    @Override
    public IRadioStation getByRadioStation(IRadioStation station)
    {
        IRadioStation bookmarkedStation = null;
        Cursor cursor;
        synchronized (BaseDao.class) {
            cursor = DB.query(TABLE_NAME, null, "StationID like ?", new String[]{station.getId()}, null, null, null);
        }
        try{
            // Bookmarks has only _id and StationID, so here every index except stationIdIdx
            // becomes -1.
            setIndexes(cursor);
            if (cursor.moveToFirst()) {
                if (!cursor.isAfterLast()) {
                    String stationId = cursor.getString(stationIdIdx);
                    bookmarkedStation = new RadioStation(stationId, null, null, null, null, null);
                    cursor.moveToNext();
                }
            }
        } finally {
            cursor.close();
        }
        return bookmarkedStation;
    }
	
	@Override
	public void setUp() {
		StringBuilder query = new StringBuilder();
		query.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_NAME);
		query.append("(_id INTEGER PRIMARY KEY AUTOINCREMENT,");
		query.append("StationID VARCHAR(20) NOT NULL)");
        synchronized (BaseDao.class) {
            DB.execSQL(query.toString());
        }
    }

    @Override
    public long saveIds(String id) {
        ContentValues cv = new ContentValues();
        cv.put("StationID", id);
        synchronized (BaseDao.class) {
            return DB.insert(TABLE_NAME, null, cv);
        }
    }

    /**
     * Indexes are looked up by column name or alias, so they fit any query that uses these names;
     * a column that is absent gets -1.
     */
    private void setIndexes(Cursor cursor)
    {
        nameIdx = cursor.getColumnIndex("StationName");
        stationIdIdx = cursor.getColumnIndex("StationID");
        genreIdx = cursor.getColumnIndex("StationGenre");
        bitrateIdx = cursor.getColumnIndex("Bitrate");
        genreNameIdx = cursor.getColumnIndex("genre_name");
        countryNameIdx = cursor.getColumnIndex("country_name");
    }
}

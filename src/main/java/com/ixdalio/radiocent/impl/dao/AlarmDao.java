/*
 * Stores alarms in the alarms table of the SQLite database and reads them back joined with
 * RadioStations, so each alarm carries its station name. The constructor binds the table name and
 * creates the table, so every later call assumes the table exists. Each database call is wrapped
 * in a lock on BaseDao.class, the same lock the other DAOs use. Cursor rows are read after that
 * lock is released. Rows become Alarm objects whose station holds only an id and a name.
 */
package com.ixdalio.radiocent.impl.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.ixdalio.radiocent.domain.IRadioStation;
import com.ixdalio.radiocent.impl.domain.Alarm;
import com.ixdalio.radiocent.impl.domain.RadioStation;

import java.util.ArrayList;
import java.util.List;

public class AlarmDao extends BaseDao {
	
	/**
	 * initializing has to run first because setUp uses DB and TABLE_NAME, which it sets.
	 */
	public AlarmDao(Context context) {
		initializing(context, "alarms");
		setUp();
	}

	/**
	 * Inserts a new row and writes the generated _id back into the alarm; the alarm must have a
	 * station, or getStation().getId() throws before anything is written.
	 */
	public void create(Alarm alarm) {
        ContentValues cv = new ContentValues();
        cv.put("description", alarm.getDescription());
        cv.put("hour", alarm.getHour());
        cv.put("minute", alarm.getMinute());
        cv.put("name", alarm.getName());
        cv.put("repeat_model", alarm.getRepeatModel());
        cv.put("station_id", alarm.getStation().getId());
        // Boolean flags are stored here and read back by comparing the stored integer with 1.
        cv.put("repeat", alarm.isRepeat());
        cv.put("active", alarm.isActive());
        cv.put("volume", alarm.getVolume());
        Long id;
        synchronized (BaseDao.class) {
            // insert returns the new row id, or -1 if the insert fails, so a failed insert leaves
            // the alarm with id -1.
            id = DB.insert(TABLE_NAME, null, cv);
        }
        alarm.setId(id.intValue());

    }

	/**
	 * Deletes by primary key only; the alarm's other fields are ignored, and an id that matches no
	 * row deletes nothing.
	 */
	public void delete(Alarm alarm) {
        synchronized (BaseDao.class) {
            DB.delete(TABLE_NAME, "_id=" + alarm.getId(), null);
        }
    }

	/**
	 * Returns every alarm sorted by hour and then by minute, so 7:45 comes before 8:05; an alarm
	 * whose station_id has no row in RadioStations is left out by the inner join.
	 */
	public List<Alarm> getAll() {
        StringBuilder query = new StringBuilder();
        query.append("select a._id, a.name, a.description, a.hour, a.minute, a.repeat_model, a.repeat, a.station_id, a.active, a.volume, rs.StationName");
        query.append(" from ").append(TABLE_NAME).append(" a, RadioStations rs");
        query.append(" where rs.StationID=a.station_id");
        query.append(" order by hour, minute");
        Cursor cursor;
        synchronized (BaseDao.class) {
            // Only the query runs under the lock; the rows are read afterwards from the returned
            // cursor.
            cursor = DB.rawQuery(query.toString(), null);
        }
        List<Alarm> alarms = new ArrayList<Alarm>();
        try {
            // moveToFirst is false on an empty result, so in that case an empty list is returned.
            if (cursor.moveToFirst()) {
                // Column indexes are looked up once, before the loop, because they are the same
                // for every row.
                int idIdx = cursor.getColumnIndex("_id");
                int nameIdx = cursor.getColumnIndex("name");
                int descriptionIdx = cursor.getColumnIndex("description");
                int hourIdx = cursor.getColumnIndex("hour");
                int minuteIdx = cursor.getColumnIndex("minute");
                int repeatModelIdx = cursor.getColumnIndex("repeat_model");
                int repeatIdx = cursor.getColumnIndex("repeat");
                int stationIdIdx = cursor.getColumnIndex("station_id");
                int activeIdx = cursor.getColumnIndex("active");
                int volumeIdx = cursor.getColumnIndex("volume");
                int stationNameIdx = cursor.getColumnIndex("StationName");
                while (!cursor.isAfterLast()) {
                    int id = cursor.getInt(idIdx);
                    String name = cursor.getString(nameIdx);
                    String description = cursor.getString(descriptionIdx);
                    int hour = cursor.getInt(hourIdx);
                    int minute = cursor.getInt(minuteIdx);
                    // Any stored value other than 1, including 0 or null, reads as false.
                    boolean repeat = cursor.getInt(repeatIdx) == 1;
                    String repeatModel = cursor.getString(repeatModelIdx);
                    boolean active = cursor.getInt(activeIdx) == 1;
                    int volume = cursor.getInt(volumeIdx);
                    String stationId = cursor.getString(stationIdIdx);
                    String stationName = cursor.getString(stationNameIdx);
                    // Genre, country and the other station fields are left null, because this
                    // query supplies only the id and the name.
                    IRadioStation rs = new RadioStation(stationId, stationName, null, null, null, null);
                    Alarm alarm = new Alarm(id, rs, name, description, hour, minute, repeat, repeatModel, active, volume);
                    alarms.add(alarm);
                    cursor.moveToNext();
                }
            }
        } finally {
            // The finally block closes the cursor even if building an Alarm throws.
            cursor.close();
        }
        return alarms;
    }

    /**
     * Returns the first alarm set for the given time, or null when none matches. The values are
     * appended to the where clause, so hour 7 and minute 30 give "and a.minute=30 and a.hour=7". A
     * null argument becomes "=null", which matches no row in SQL, so the result is null.
     */
    public Alarm getByHourAndMinute(Integer hour, Integer minute) {
        StringBuilder query = new StringBuilder();
        // hour and minute are not selected because the caller's values are reused when the Alarm
        // is built.
        query.append("select a._id, a.name, a.description, a.repeat_model, a.repeat, a.station_id, a.active, a.volume, rs.StationName");
        query.append(" from ").append(TABLE_NAME).append(" a, RadioStations rs");
        query.append(" where rs.StationID=a.station_id and a.minute=" + minute + " and a.hour=" + hour);
        Cursor cursor;
        synchronized (BaseDao.class) {
            cursor = DB.rawQuery(query.toString(), null);
        }
        Alarm alarm = null;
        try {
            if (cursor.moveToFirst()) {
                int idIdx = cursor.getColumnIndex("_id");
                int nameIdx = cursor.getColumnIndex("name");
                int descriptionIdx = cursor.getColumnIndex("description");
                int repeatModelIdx = cursor.getColumnIndex("repeat_model");
                int repeatIdx = cursor.getColumnIndex("repeat");
                int stationIdIdx = cursor.getColumnIndex("station_id");
                int activeIdx = cursor.getColumnIndex("active");
                int volumeIdx = cursor.getColumnIndex("volume");
                int stationNameIdx = cursor.getColumnIndex("StationName");
                while (!cursor.isAfterLast()) {
                    int id = cursor.getInt(idIdx);
                    String name = cursor.getString(nameIdx);
                    String description = cursor.getString(descriptionIdx);
                    boolean repeat = cursor.getInt(repeatIdx) == 1;
                    String repeatModel = cursor.getString(repeatModelIdx);
                    boolean active = cursor.getInt(activeIdx) == 1;
                    int volume = cursor.getInt(volumeIdx);
                    String stationId = cursor.getString(stationIdIdx);
                    String stationName = cursor.getString(stationNameIdx);
                    IRadioStation rs = new RadioStation(stationId, stationName, null, null, null, null);
                    alarm = new Alarm(id, rs, name, description, hour, minute, repeat, repeatModel, active, volume);
                    // Returning inside the loop means only the first matching row is read, even
                    // when several alarms share the time; the finally block still closes the
                    // cursor.
                    return alarm;
                }
            }
        } finally {
            cursor.close();
        }
        return alarm;
    }

    /**
     * Looks up one alarm by primary key, joined with its station; returns null if the id is
     * unknown or if the alarm's station has no RadioStations row.
     */
    public Alarm getById(Integer id) {
        StringBuilder query = new StringBuilder();
        query.append("select a._id, a.name, a.description, a.hour, a.minute, a.repeat_model, a.repeat, a.station_id, a.active, a.volume, rs.StationName");
        query.append(" from ").append(TABLE_NAME).append(" a, RadioStations rs");
        query.append(" where rs.StationID=a.station_id and a._id=" + id);
        Cursor cursor;
        synchronized (BaseDao.class) {
            cursor = DB.rawQuery(query.toString(), null);
        }
        Alarm alarm = null;
        try {
            if (cursor.moveToFirst()) {
                int idIdx = cursor.getColumnIndex("_id");
                int nameIdx = cursor.getColumnIndex("name");
                int descriptionIdx = cursor.getColumnIndex("description");
                int hourIdx = cursor.getColumnIndex("hour");
                int minuteIdx = cursor.getColumnIndex("minute");
                int repeatModelIdx = cursor.getColumnIndex("repeat_model");
                int repeatIdx = cursor.getColumnIndex("repeat");
                int stationIdIdx = cursor.getColumnIndex("station_id");
                int activeIdx = cursor.getColumnIndex("active");
                int volumeIdx = cursor.getColumnIndex("volume");
                int stationNameIdx = cursor.getColumnIndex("StationName");
                while (!cursor.isAfterLast()) {
                    // Named i because a local variable called id would clash with the method
                    // parameter of that name.
                    int i = cursor.getInt(idIdx);
                    String name = cursor.getString(nameIdx);
                    String description = cursor.getString(descriptionIdx);
                    int hour = cursor.getInt(hourIdx);
                    int minute = cursor.getInt(minuteIdx);
                    boolean repeat = cursor.getInt(repeatIdx) == 1;
                    String repeatModel = cursor.getString(repeatModelIdx);
                    boolean active = cursor.getInt(activeIdx) == 1;
                    int volume = cursor.getInt(volumeIdx);
                    String stationId = cursor.getString(stationIdIdx);
                    String stationName = cursor.getString(stationNameIdx);
                    IRadioStation rs = new RadioStation(stationId, stationName, null, null, null, null);
                    alarm = new Alarm(i, rs, name, description, hour, minute, repeat, repeatModel, active, volume);
                    return alarm;
                }
            }
        } finally {
            cursor.close();
        }
        return alarm;
    }

    /**
     * Rewrites every column of the row whose _id matches the alarm, using the alarm's current
     * values; if no row has that id, nothing changes and nothing is reported.
     */
    public void update(Alarm alarm) {
        ContentValues cv = new ContentValues();
        cv.put("description", alarm.getDescription());
        cv.put("hour", alarm.getHour());
        cv.put("minute", alarm.getMinute());
        cv.put("name", alarm.getName());
        cv.put("repeat_model", alarm.getRepeatModel());
        cv.put("station_id", alarm.getStation().getId());
        cv.put("repeat", alarm.isRepeat());
        cv.put("active", alarm.isActive());
        cv.put("volume", alarm.getVolume());

        synchronized (BaseDao.class) {
            DB.update(TABLE_NAME, cv, "_id=" + alarm.getId(), null);
        }
    }

    /**
     * Called from the constructor; IF NOT EXISTS lets every construction run it without error and
     * leaves an existing table's columns as they are.
     */
    @Override
	protected void setUp() {
        StringBuilder query = new StringBuilder();
        query.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_NAME);
        query.append("  (");
        // With AUTOINCREMENT, SQLite does not reuse the _id values of deleted rows.
        query.append("_id INTEGER PRIMARY KEY AUTOINCREMENT");
        // Stored as text so that it can be matched against RadioStations.StationID, and station
        // objects expose their id as a String.
        query.append(", station_id VARCHAR(20)");
        query.append(", name VARCHAR(255)");
        query.append(", description VARCHAR(255)");
        query.append(", hour INTEGER");
        query.append(", minute INTEGER");
        query.append(", volume INTEGER");
        query.append(", repeat_model VARCHAR(255)");
        query.append(", repeat BOOLEAN");
        query.append(", active BOOLEAN");

        query.append(")");
        synchronized (BaseDao.class) {
            DB.execSQL(query.toString());
        }
    }
}

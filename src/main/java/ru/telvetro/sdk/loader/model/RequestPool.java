/*
 * Stores event URLs that could not be sent, each with its failure time, in the Requests table of a
 * SQLite database reached through DatabaseHelper. ServerClient adds a row when an event request
 * fails; when resending, it lists rows with selectActualRecords and deletes each by id once its
 * request succeeds. Each instance opens a writable database in its constructor and keeps it for
 * its lifetime.
 */
package ru.telvetro.sdk.loader.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import ru.telvetro.sdk.loader.model.db.DatabaseHelper;

/**
 * Неотправленные события складываются в БД (URL и время). После успешной отправки данные удаляются из БД.
 * Записи старше 1 суток удаляются при выборке актуальных записей.
 */
public class RequestPool {

    private DatabaseHelper dbHelper;
    private SQLiteDatabase database;

    private static final String TABLE = "Requests";
    private static final String ID = "_id";
    private static final String TIME = "time";
    private static final String URL = "url";
    /**
     * Milliseconds in 24 hours: 1000*60*60*24 = 86,400,000, which fits in an int.
     */
    private static final int ONE_DAY = 1000 * 60 * 60 * 24;

    public static class Item {
        public Item(int id, long time, String url) {
            this.id = id;
            this.time = time;
            this.url = url;
        }

        public int id;
        public long time;
        public String url;
    }


    public RequestPool(Context context) {
        dbHelper = new DatabaseHelper(context);
        database = dbHelper.getWritableDatabase();
    }

    public void add(long time, String url) {
        ContentValues cv = new ContentValues();
        cv.put(TIME, time);
        cv.put(URL, url);
        database.insert(TABLE, null, cv);
        Log.d("RequestPool/events", "event added " + url);

    }

    public void delete(int id) {
        // The int id is concatenated straight into the where clause, so no selection arguments are
        // passed.
        database.delete(TABLE, ID + "= " + id, null);
        Log.d("RequestPool/events", "event deleted " + id);
    }

    public List<Item> selectActualRecords() {
        // Expired rows are removed first, so the result holds only rows stored within the last
        // day.
        clearExpired();
        String[] cols = {ID, TIME, URL};

        // The first argument asks for distinct rows. No selection, grouping or ordering is given,
        // so every remaining row comes back in whatever order SQLite returns.
        Cursor cursor = database.query(true, TABLE, cols, null, null, null, null, null, null);
        List<Item> result = new ArrayList<>();
        // An empty table gives an empty list. The count check is needed because the do-while would
        // otherwise read a row from a cursor that has none.
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                int id = cursor.getInt(cursor.getColumnIndex(ID));
                long time = cursor.getLong(cursor.getColumnIndex(TIME));
                String url = cursor.getString(cursor.getColumnIndex(URL));
                Item item = new Item(id, time, url);
                result.add(item);
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        Log.d("RequestPool/events", "selectActualRecords count " + result.size());
        return result;
    }

    public void clearExpired() {
        // Deletes rows whose time is more than ONE_DAY before now. Example: at now = 90,000,000
        // the cutoff is 3,600,000, so a row stored at 3,000,000 is removed.
        long yesterdayTimestamp = System.currentTimeMillis() - ONE_DAY;
        database.delete(TABLE, TIME + "< " + yesterdayTimestamp, null);
        Log.d("RequestPool/events", "clearing expired items");
    }

}

package ru.telvetro.sdk.loader.model.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The SDK's own database, holding the Requests table of events not yet sent (see RequestPool).
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "telvetro_requests.db";
    private static final int VERSION = 1;

    public DatabaseHelper(Context context) {
        super(context, DB_NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE Requests (_id INTEGER PRIMARY KEY AUTOINCREMENT, time INTEGER, url TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}

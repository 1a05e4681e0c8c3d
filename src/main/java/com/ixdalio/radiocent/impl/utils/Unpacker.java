/*
 * Migrates app data after an upgrade from a version below 200. It copies bundled asset folders
 * into the app's data directory, reads bookmarks from the legacy Bookmarks SQLite database and
 * re-adds them through the radio station service, then resets the network buffer and rating
 * preferences. unpack drives this sequence and keeps the updating flag set while it runs.
 * changeBase and copyFiles only log their failures, so a missing asset or old database does not
 * stop the remaining steps.
 */
package com.ixdalio.radiocent.impl.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.ixdalio.radiocent.domain.IRadioStation;
import com.ixdalio.radiocent.impl.domain.RadioStation;
import com.ixdalio.radiocent.impl.service.FactoryService;
import com.ixdalio.radiocent.service.IPropertiesManagementService;
import com.ixdalio.radiocent.service.IRadioStationManagementService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

public class Unpacker {

    /**
     * Serves both as the database name passed to DBHelper and as the table name queried inside it.
     */
    private static final String OLD_BOOKMARK_BASE_NAME = "Bookmarks";
    /**
     * Fetched lazily in changeBase, and only when the old table has at least one row, so it stays
     * null when there is nothing to migrate.
     */
    private IRadioStationManagementService radioMS;
    private IPropertiesManagementService propertiesMS;
    private Context context;
    private FactoryService factory;
    private AssetManager assetManager;
    /**
     * Holds the version passed by the caller until unpack runs, which overwrites it with 1 for
     * anything below 200.
     */
    private int oldVersion;
    /**
     * True only while unpack is executing; isUpdating exposes it.
     */
    private boolean updating;
    public static final String PART = "HuQi0zk1Fr5MAN0BldRRIHUzpcCZCze3Z9zrxNqRXg1TOe3PgPlPEgXyCx5a8dqU51chb0bYD2sLIc8Jpe70OfDVDZbHt/t4mLUHR7Crmu+blrZaI+F+GQhX6gmuCy6xpgJF5nROEUF";

    public Unpacker(Context context, int oldVersion) {
        this.context = context;
        this.oldVersion = oldVersion;
        this.assetManager = context.getAssets();
        this.factory = FactoryService.getInstance(context);
        // Obtained eagerly because the migration branch of unpack writes several settings through
        // it.
        this.propertiesMS = factory.getPropertiesMS(null);
    }

    public boolean isUpdating() {
        return updating;
    }

    public void unpack() {

        updating = true;

        // Every version below 200 collapses to case 1, so 150 becomes 1 and runs the full
        // migration, while 200 or higher matches no case and only toggles the flag.
        if (oldVersion < 200) {
            oldVersion = 1;
        }

        switch (oldVersion) {
            case 1: {

                // The asset databases folder is copied before changeBase opens the legacy bookmark
                // database, so the copy is already in place when the database is read.
                copyFiles("databases");
                printDebug("Copy base Done");
                changeBase();
                printDebug("Changed base Done");
                // Resets the network buffer to 5 on every migrated install, whatever the earlier
                // setting was.
                propertiesMS.setNetBuffer(5);

                copyFiles("alarm");
                // Sets the rate date to the current time and turns the rate prompt flag off.
                propertiesMS.setRateDate(new Date());
                propertiesMS.setShowRate(false);

            }
        }

        updating = false;
    }

    private void changeBase() {
        SQLiteDatabase dbOld = null;
        Cursor cursor = null;
        try {
            DBHelper dbHelperOldBookmarks = new DBHelper(context, OLD_BOOKMARK_BASE_NAME);
            dbOld = dbHelperOldBookmarks.getReadableDatabase();
            // Reads every column of every row from the table that shares the database's name.
            cursor = dbOld.query(OLD_BOOKMARK_BASE_NAME, null, null, null, null, null, null);

            // An empty table skips the loop, and radioMS is then never created.
            if (cursor.moveToFirst()) {
                if (radioMS == null) {
                    radioMS = factory.getRadioStationMS();
                }
                // Column positions are looked up once before the loop because they are the same
                // for every row.
                int nameIndex = cursor.getColumnIndex("StationName");
                int stationIdIndex = cursor.getColumnIndex("StationID");
                int genreIndex = cursor.getColumnIndex("StationGenre");
                int bitrateIndex = cursor.getColumnIndex("StationBitrate");

                do {
                    String name = cursor.getString(nameIndex);
                    String stationId = cursor.getString(stationIdIndex);
                    Integer genre = cursor.getInt(genreIndex);
                    String bitrate = cursor.getString(bitrateIndex);

                    // convert the legacy encoded station id to the hex form
                    String id = "0" + Integer.toHexString(DecoderValue.decodeStationID(stationId));

                    // If decodeStationID yields 255, toHexString gives ff and the id becomes 0ff,
                    // while a negative result gives eight hex digits after the 0. The fourth and
                    // sixth constructor arguments are passed as null.
                    IRadioStation station = new RadioStation(id, name, genre, null, bitrate, null);

                    radioMS.addBookmark(station);

                } while (cursor.moveToNext());
            }
            dbHelperOldBookmarks.close();
        } catch (SQLiteException e) {
            // A missing database or table surfaces as SQLiteException; it is logged and unpack
            // carries on with its remaining steps.
            Log.e(IPropertiesManagementService.DEBUG_TAG, "Bookmarks not found or " + e.getMessage());
        } finally {
            // The cursor and the database are closed on both success and failure.
            if (cursor != null) {
                cursor.close();
            }
            if (dbOld != null) {
                dbOld.close();
            }
        }
    }

    private void printDebug(Object text) {
    }

    /**
     * Mirrors an asset path into the same relative path under the app's data directory, creating
     * that directory first.
     */
    private void copyFiles(String path) {
        try {
            File file = new File(context.getApplicationInfo().dataDir + "/" + path);
            if (!file.exists())
                file.mkdirs();
            String[] list = assetManager.list(path);
            InputStream is;
            if (list != null) {
                for (String relativePath : list) {
                    File target = new File(file.getPath() + File.separator + relativePath);
                    // The recursion test checks the destination in the data directory, not the
                    // asset. An entry recurses only when a directory with that name already exists
                    // there; otherwise it is opened as an asset file and copied.
                    if (target.isDirectory()) {
                        copyFiles(path + File.separator + relativePath);
                    } else {
                        is = assetManager.open(path + File.separator + relativePath);
                        // The asset stream is closed in finally even when the copy throws.
                        try {
                            FileOperations.copyFile(is, target);
                        } finally {
                            is.close();
                        }
                    }
                }
            } else {
                is = assetManager.open(path);
                file = new File(file.getPath() + File.separator + path);
                try {
                    FileOperations.copyFile(is, file);
                } finally {
                    is.close();
                }
            }
        } catch (IOException e) {
            Log.e(IPropertiesManagementService.DEBUG_TAG, e.getMessage());
        }
    }
}

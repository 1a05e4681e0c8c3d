/*
 * Shared base for the SQLite DAOs: holds the table name and an open writable database, and offers
 * delete-all, transaction and close helpers. Subclasses must call initializing before anything
 * else, because every helper uses DB and TABLE_NAME.
 */
package com.ixdalio.radiocent.impl.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixdalio.radiocent.impl.utils.DBHelper;

public abstract class BaseDao {

    /**
     * Every DAO passes this same name to DBHelper when it opens its database.
     */
    private static final String BASE_NAME = "RadioStations";

    protected String TABLE_NAME;

    protected SQLiteDatabase DB;

    protected DBHelper dbHelper;

    protected abstract void setUp();
	
	public void closeConnection()
	{ DB.close(); }
	
	public void closeSuccessTransaction()
	{
	   // Marks the transaction successful before ending it, so the changes made since
	   // openTransaction are committed.
	   DB.setTransactionSuccessful();
	   DB.endTransaction();
	}
	
	/**
	 * A null where clause deletes every row in this DAO's table.
	 */
	public void deleteAll() { DB.delete(TABLE_NAME, null, null); }

    public void openTransaction() { DB.beginTransaction(); }

    /**
     * Ends the transaction without marking it successful, so SQLite rolls back everything done
     * since openTransaction.
     */
    public void rollbackTransaction() { DB.endTransaction();  }

    protected Cursor getCursor(String tableName, String[] columns, String selection)
    {
        return DB.query(tableName, columns, selection, null, null, null, null);
    }
	
	protected void initializing(Context context, String tableName)
	{
		TABLE_NAME = tableName;
		dbHelper = new DBHelper(context, BASE_NAME);
        DB = dbHelper.getWritableDatabase();
	}
}

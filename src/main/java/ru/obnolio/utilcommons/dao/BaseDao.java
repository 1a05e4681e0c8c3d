package ru.obnolio.utilcommons.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;

import com.ixdalio.radiocent.impl.utils.DBHelper;
import ru.obnolio.utilcommons.domain.interfaces.IDomainObject;

/**
 * Базовый Dao-объект для связи с базой данных
 * 
 * @param <I>
 */
public abstract class BaseDao<I extends IDomainObject<? extends Serializable>> {

	private final SQLiteDatabase DB;
	protected DBHelper dbHelper;
	protected String TABLE_NAME;
	public static final String ID = "_id";

	/**
	 * setUp() is called from this constructor. It therefore runs before the subclass's field
	 * initializers and constructor body.
	 */
	public BaseDao(Context context, String dbName, String tableName) {
		TABLE_NAME = tableName;
		dbHelper = new DBHelper(context, dbName);
		DB = dbHelper.getWritableDatabase();
		setUp();
	}

	/**
	 * Закрываем все ресурсы.
	 */
	public void close() {
		// Every method here uses this one handle, so the DAO cannot be used after closing.
		DB.close();
	}

	/**
	 * Помечаем транзакцию успешной и завершаем её.
	 */
	public void closeSuccessTransaction() {
		// Success must be marked before endTransaction(); otherwise ending the transaction rolls
		// it back.
		DB.setTransactionSuccessful();
		DB.endTransaction();
	}

	public void delete(I domain) {
		// The WHERE clause is built from the id's string form, e.g. id 5 gives "_id=5".
		delete(ID + "=" + domain.getId());
	}

	/**
	 * Удаляем из базы записи по условию SQL WHERE.
	 * 
	 * @param where
	 */
	public void delete(String where) {
		// A null where deletes every row, the same as deleteAll().
		DB.delete(TABLE_NAME, where, null);
	}

	/**
	 * Удаляет все записи из таблицы, соответсвующей Dao.
	 */
	public void deleteAll() {
		DB.delete(TABLE_NAME, null, null);
	}

	public int getCount() {
		// Counts by querying all rows into a cursor, which is closed before returning.
		Cursor cursor = DB.query(TABLE_NAME, null, null, null, null, null, null);
		int result = cursor.getCount();
		cursor.close();
		return result;
	}

	/**
	 * Открываем неэксклюзивную транзакцию.
	 */
	public void openNonExclusiveTransaction() {
		DB.beginTransactionNonExclusive();
	}

	/**
	 * Завершаем транзакцию без подтверждения (откат).
	 */
	public void rollbackTransaction() {
		// Ending without setTransactionSuccessful() discards all changes since the transaction
		// opened.
		DB.endTransaction();
	}

	protected void executeSQL(String cmd) {
		DB.execSQL(cmd);
	}

	/**
	 * The caller must close the returned cursor.
	 */
	protected Cursor getCursor(String[] columns, String where, String sortOrder) {
		return DB.query(TABLE_NAME, columns, where, null, null, null, sortOrder);
	}

	/**
	 * The caller must close the returned cursor.
	 */
	protected Cursor rawQuery(String query) {
		return DB.rawQuery(query, null);
	}

	/**
	 * Открываем эксклюзивную транзакцию.
	 */
	public void openTransaction() {
		DB.beginTransaction();
	}

	/**
	 * Создаём запись в таблице, связанной с Dao.
	 * 
	 * @param cv
	 *            - значения полей записи.
	 * @return id новой записи или -1 при ошибке.
	 */
	protected long save(ContentValues cv) {
		return DB.insert(TABLE_NAME, null, cv);
	}

	/**
	 * Обновляем записи таблицы, связанной с Dao.
	 * 
	 * @param cv
	 *            новые значения полей.
	 * @param where
	 *            условие WHERE, указывающее, какие записи надо обновить.
	 * @return количество обновлённых записей.
	 */
	protected long update(ContentValues cv, String where) {
		return DB.update(TABLE_NAME, cv, where, null);
	}

	protected abstract void setUp();

}

/*
 * Runs raw SQL against the app's SQLite database through a lazily created shared instance. Every
 * query or statement opens its own database through a fresh DBOpenHelper and closes it before
 * returning, so no connection stays open between calls. Reads turn each cursor row into an object
 * with a caller-supplied Mapper, and writes report success as a boolean; errors are printed and
 * never thrown to the caller.
 */
package com.obdatia.cdfaner.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class DBHelper {
	
	private static DBHelper dbHelper = null;
	private DBHelper() {
		
	}
	
	/**
	 * Creates the single instance on first call; the object holds no state, so all work depends on
	 * the Context passed to each method.
	 */
	public static DBHelper getInstance() {
		if (dbHelper == null) {
			dbHelper = new DBHelper();
		}
		return dbHelper;
	}
	
	/**
	 * Each call builds a new DBOpenHelper, and the caller must close the returned database, as
	 * closeDB does.
	 */
	public SQLiteDatabase getReadableDatabase(Context context) {
		DBOpenHelper openHelper = new DBOpenHelper(context);
		return openHelper.getReadableDatabase();
	}
	
	public SQLiteDatabase getWritableDatabase(Context context) {
		DBOpenHelper openHelper = new DBOpenHelper(context);
		return openHelper.getWritableDatabase();
	}
	
	/**
	 * Maps rows in cursor order; if the query or a mapper throws, the rows mapped so far are
	 * returned, or an empty list, never null.
	 */
	public <T> ArrayList<T> getList(Context context, String sql, 
			Mapper<T> mapper, String...params) {
		ArrayList<T> list = new ArrayList<T>();
		SQLiteDatabase mSQLiteDatabase = null;
		Cursor cursor = null;
		try {
			mSQLiteDatabase = getReadableDatabase(context);
			cursor = mSQLiteDatabase.rawQuery(sql, params);
			while (cursor.moveToNext()) {
				T t = mapper.map(cursor);
				list.add(t);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			closeDB(mSQLiteDatabase);
		}
		
		return list;
	}
	
	/**
	 * Returns true only when execSQL finishes without throwing; any failure yields false after the
	 * stack trace is printed.
	 */
	public boolean executeSql(Context context, String sql, Object...params) {
		SQLiteDatabase mSQLiteDatabase = null;
		boolean result = false;
		try {
			mSQLiteDatabase = getWritableDatabase(context);
            mSQLiteDatabase.execSQL(sql, params);

            result = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeDB(mSQLiteDatabase);
		}
		
		return result;
	}
	
	/**
	 * Runs the whole query and keeps the first mapped row; both no rows and a failed query give
	 * null.
	 */
	public <T> T findOne(Context context, String sql, Mapper<T> mapper, String...params) {
		ArrayList<T> list = getList(context, sql, mapper, params);
		if (list != null && list.size() > 0) {
			return list.get(0);
		}
		return null;
	}
	
	/**
	 * insert, update and delete all delegate to executeSql unchanged, so the SQL text alone
	 * decides what happens.
	 */
	public boolean insert(Context context, String sql, Object...params) {
		return executeSql(context, sql, params);
	}
	
	public boolean update(Context context, String sql, Object...params) {
		return executeSql(context, sql, params);
	}
	
	public boolean delete(Context context, String sql, Object...params) {
		return executeSql(context, sql, params);
	}
	
	public void closeDB(SQLiteDatabase mSQLiteDatabase) {
		if (mSQLiteDatabase != null) {
			try {
				mSQLiteDatabase.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * map is called once per row after moveToNext has already advanced the cursor, so moving the
	 * cursor inside map would skip rows.
	 */
	public interface Mapper<T> {
		public T map(Cursor cursor);
	}
}

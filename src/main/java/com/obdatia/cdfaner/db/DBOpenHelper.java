/*
 * Opens the local SQLite draft database and creates both draft tables on first open.
 */
package com.obdatia.cdfaner.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 本地数据库：草稿（drafts）和草稿内容条目（drafts_item）。
 * 列名须与 Draft、ContentItem 中的 SQL 和 Mapper 一致。
 */
public class DBOpenHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "cdfaner.db";
	/**
	 * Raising this number makes the next open run onUpgrade, which drops both tables and recreates
	 * them empty.
	 */
	private static final int DB_VERSION = 1;

	public DBOpenHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// updatetime 为毫秒；send_state 1未发送 2发送中 3 4发送失败
		db.execSQL("CREATE TABLE IF NOT EXISTS drafts (id TEXT PRIMARY KEY, title TEXT, description TEXT, fid TEXT, typeid TEXT, sortid TEXT, image_num INTEGER, send_state INTEGER, updatetime INTEGER)");
		// content_type 0文本 1图片；order_num 为条目顺序
		db.execSQL("CREATE TABLE IF NOT EXISTS drafts_item (id TEXT PRIMARY KEY, drafts_id TEXT, content_type INTEGER, content TEXT, attach_id TEXT, url TEXT, order_num INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// No migration is done: every stored draft and draft item is deleted before the tables are
		// built again.
		db.execSQL("DROP TABLE IF EXISTS drafts");
		db.execSQL("DROP TABLE IF EXISTS drafts_item");
		onCreate(db);
	}

}

/*
 * Defines the schema of user.db. SFCLogin opens it at version 1 and writes one table_user row for
 * each login.
 */
package com.pelrovio.adapter;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * user.db: 登录过的用户(table_user)和查询过的单号(table_track)
 */
public class DBAdapter extends SQLiteOpenHelper {

	public DBAdapter(Context context, String name, CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// user_name has no unique constraint, so keeping one row per user depends on callers
		// deleting the old row before inserting.
		db.execSQL("CREATE TABLE table_user (_id INTEGER PRIMARY KEY AUTOINCREMENT, user_name TEXT, user_token TEXT, user_key TEXT)");
		db.execSQL("CREATE TABLE table_track (_id INTEGER PRIMARY KEY AUTOINCREMENT, track_num TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}

/*
 * Wraps the SQLite file user_message.db, which has one table whose columns mirror the fields of
 * UserMessage. query maps any row set with those column names back to UserMessage objects, save
 * upserts by id, and delete removes rows by a comma-separated id list. Each call opens the
 * database on demand through SQLiteOpenHelper, and callers close the helper when they are done.
 */
package com.allavel.user.message;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/** The local copy of the received and sent messages, table user_message. */
public class UserMessageSqlLiteHelper extends SQLiteOpenHelper {

	public UserMessageSqlLiteHelper(Context context) {
		// Schema version 1; onCreate runs only when the database file does not exist yet.
		super(context, "user_message.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table user_message (id integer primary key, type integer, fromusername text,"
				+ " tousername text, content text, date text)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * The SELECT must return all six columns, because each one is looked up by name.
	 */
	public List<UserMessage> query(String sql, String[] args) {
		List<UserMessage> list = new ArrayList<UserMessage>();
		Cursor c = getReadableDatabase().rawQuery(sql, args);
		try {
			while (c.moveToNext()) {
				UserMessage m = new UserMessage();
				m.setId(c.getLong(c.getColumnIndex("id")));
				m.setType(c.getInt(c.getColumnIndex("type")));
				m.setFromusername(c.getString(c.getColumnIndex("fromusername")));
				m.setTousername(c.getString(c.getColumnIndex("tousername")));
				m.setContent(c.getString(c.getColumnIndex("content")));
				m.setDate(c.getString(c.getColumnIndex("date")));
				list.add(m);
			}
		} finally {
			c.close();
		}
		return list;
	}

	/** Stores the message, replacing the one with the same id. */
	public void save(UserMessage m) {
		ContentValues v = new ContentValues();
		v.put("id", m.getId());
		v.put("type", m.getType());
		v.put("fromusername", m.getFromusername());
		v.put("tousername", m.getTousername());
		v.put("content", m.getContent());
		v.put("date", m.getDate());
		// replace is SQLite's INSERT OR REPLACE: an existing row with the same primary key is
		// removed and the new one is inserted.
		getWritableDatabase().replace("user_message", null, v);
	}

	/** Deletes the messages whose ids are in the comma-separated list. */
	public void delete(String csvIds) {
		// Builds one placeholder per id; for example "5,7,9" gives "id in (?,?,?)" with the three
		// strings as arguments.
		String[] ids = csvIds.split(",");
		StringBuilder in = new StringBuilder("?");
		for (int i = 1; i < ids.length; i++) {
			in.append(",?");
		}
		getWritableDatabase().delete("user_message", "id in (" + in + ")", ids);
	}
}

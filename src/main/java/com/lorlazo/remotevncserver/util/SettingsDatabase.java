package com.lorlazo.remotevncserver.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lorlazo.remotevncserver.VncApplication;

public class SettingsDatabase extends SQLiteOpenHelper {
	private SettingsDatabase(final Context context) {
		super(context, "rfb", null, 1);
	}

	public static int getInt(final String key, final int defaultValue) {
		return Integer.parseInt(getString(key, String.valueOf(defaultValue)));
	}

	public static String getString(final String key, final String defaultValue) {
		SQLiteDatabase database = null;
		Cursor cursor = null;
		try {
			database = new SettingsDatabase(VncApplication.getAppContext()).getReadableDatabase();
			cursor = database.query("rfb", new String[]{ "value" },
					"key=?", new String[]{ key },
					null, null, null, null);

			if (cursor.moveToNext()) {
				final String result = cursor.getString(0);
				if (result != null) return result;
			}
		} catch (final Exception e) { e.printStackTrace(); }
		finally { if (cursor != null) cursor.close(); if (database != null) database.close(); }

		return defaultValue;
	}

	public static boolean getBoolean(final String key, final boolean defaultValue) {
		return Boolean.parseBoolean(getString(key, String.valueOf(defaultValue)));
	}

	public static boolean putInt(final String key, final int value) {
		return putString(key, String.valueOf(value));
	}

	public static boolean putString(final String key, final String value) {
		SQLiteDatabase database = null;
		try {
			database = new SettingsDatabase(VncApplication.getAppContext()).getWritableDatabase();
			final ContentValues values = new ContentValues(2);
			values.put("key", key);
			values.put("value", value);
			final boolean result = database.replace("rfb", null, values) != -1;
			if (result) VncApplication.getAppContext().sendBroadcast(new Intent(VncApplication.getAppContext(), SettingsCache.class));
			return result;
		} catch (final Exception e) { e.printStackTrace(); }
		finally { if (database != null) database.close(); }
		return false;
	}

	public static boolean putBoolean(final String key, final boolean value) {
		return putString(key, String.valueOf(value));
	}

	@Override public void onCreate(final SQLiteDatabase db) {
		db.execSQL("CREATE TABLE rfb (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"key TEXT NOT NULL UNIQUE, " +
				"value TEXT NOT NULL" +
				");");
	}

	@Override
	public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS rfb;");
		onCreate(db);
	}
}

/*
 * Stores launcher shortcuts in one SQLite table, keyed by package and activity name, with a
 * timestamp for ordering. init(context) must run once before getInstance(); getInstance() throws a
 * NullPointerException otherwise. Every method works on the static instance, opens the database,
 * does one statement and closes it again. The methods are synchronized, so calls on the shared
 * instance run one at a time. getShortcuts returns package/activity pairs in insertion-time order.
 */
package com.welrovan.tvpay.store;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AppShortcutDatabase extends SQLiteOpenHelper {
	private static AppShortcutDatabase instance;
	private static String TAG = "AppShortcutsSQL";
	/**
	 * Only used inside synchronized methods. Its zero-padded year-to-seconds format makes text
	 * order match time order, which getShortcuts relies on.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public AppShortcutDatabase(Context context) {
		super(context, "appshortcuts.db", null, 1);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.i("morgan", "onCreate");
		// The composite primary key rejects a second row for the same package and activity.
		// SQLiteDatabase.insert reports that case by returning -1 rather than throwing, so the
		// inserts below fail quietly on duplicates.
		db.execSQL("CREATE TABLE appshortcuts(_APPNAME char not null, _PACKAGENAME char not null, _ACTIVITYNAME char not null, _DATETIME DateTime not null,  PRIMARY KEY (_PACKAGENAME,_ACTIVITYNAME))");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	/**
	 * A null context throws at once. Later calls keep the first instance and ignore their context.
	 */
	public static void init(Context context) {
		if (context == null) {
			throw new NullPointerException();
		}
		if (instance == null) {
			instance = new AppShortcutDatabase(context);
		}
	}
	
	public static AppShortcutDatabase getInstance() {
		if (instance == null) {
			throw new NullPointerException();
		}
		return instance;
	}
	
	public synchronized void insertShortcut(PackageManager pm, ActivityInfo info) {
		SQLiteDatabase db = instance.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("_APPNAME", String.valueOf(info.loadLabel(pm)));
		values.put("_PACKAGENAME", info.packageName);
		values.put("_ACTIVITYNAME", info.name);
		// The timestamp is set only on insert. updateShortcut leaves it alone, so a replaced
		// shortcut keeps its place in the order.
		values.put("_DATETIME", dateFormat.format(new Date(System.currentTimeMillis())));
		db.insert("appshortcuts", null, values);
		db.close();
	}
	
	public synchronized void updateShortcut(PackageManager pm, ActivityInfo oldInfo, ActivityInfo newInfo) {
		SQLiteDatabase db = instance.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("_APPNAME", String.valueOf(newInfo.loadLabel(pm)));
		values.put("_PACKAGENAME", newInfo.packageName);
		values.put("_ACTIVITYNAME", newInfo.name);
		// Rows are matched by the old package and activity. If no row matches, nothing changes; if
		// the new pair already exists, the primary key makes the update fail.
		db.update("appshortcuts", values, "_PACKAGENAME = ? AND _ACTIVITYNAME = ?", new String[]{oldInfo.packageName, oldInfo.name});
		db.close();
	}
	
	public synchronized void insertRecord(String appName, String className) {
		SQLiteDatabase db = instance.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("_APPNAME", appName);
		// appName is stored as both the label and the package name, so this row's key is (appName,
		// className).
		values.put("_PACKAGENAME", appName);
		values.put("_ACTIVITYNAME", className);
		values.put("_DATETIME", dateFormat.format(new Date(System.currentTimeMillis())));
		db.insert("appshortcuts", null, values);
		db.close();
	}
	
	public synchronized void clearShortcuts() {
		SQLiteDatabase db = instance.getWritableDatabase();
		db.delete("appshortcuts", null, null);
		db.close();
	}
	
	public synchronized void removeShortcut(String packageName, String className) {
		SQLiteDatabase db = instance.getWritableDatabase();
		db.delete("appshortcuts", "_PACKAGENAME = ? And _ACTIVITYNAME = ?", new String[]{packageName, className});
		db.close();
	}
	
	public synchronized boolean containsShortcut(String packageName, String className) {
		SQLiteDatabase db = instance.getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT * FROM appshortcuts WHERE _PACKAGENAME = ? And _ACTIVITYNAME = ?", new String[]{packageName, className});
		// At least one matching row counts as present. The cursor and database are closed on both
		// paths before returning.
		if (cursor != null && cursor.getCount() > 0) {
			cursor.close();
			db.close();
			return true;
		} else {
			if (cursor != null) {
				cursor.close();
			}
			db.close();
			return false;
		}
	}

	public synchronized List<String[]> getShortcuts() {
		SQLiteDatabase db = instance.getWritableDatabase();
		// Rows with the same second have no defined order between them.
		Cursor cursor = db.rawQuery("SELECT * FROM appshortcuts ORDER BY _DATETIME", null);
		List<String[]> list = new ArrayList<>();
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				// Column indexes follow the CREATE TABLE order, so 1 is _PACKAGENAME and 2 is
				// _ACTIVITYNAME. An empty table yields an empty list, never null.
				list.add(new String[]{cursor.getString(1), cursor.getString(2)});
				cursor.moveToNext();
			}
			cursor.close();
		} else if (cursor != null) {
			cursor.close();
		}
		db.close();
		return list;
	}
}

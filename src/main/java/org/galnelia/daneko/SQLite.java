/*
 * Opens and versions the app's database file through SQLiteOpenHelper. A fresh file gets the
 * version-4 schema: note, daybook with an index on icon, measurement and preference tables. Older
 * files are migrated in onUpgrade, with steps chosen by the old version number. onOpen also reads
 * the SQLite library version once per process from a separate in-memory database and logs it.
 */
package org.galnelia.daneko;

import java.util.ArrayList;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SQLite extends SQLiteOpenHelper {
	public static final String DATABASE_FILENAME = "BabyDaybook.db";		// ベビー育児日誌 データベースファイル
	/**
	 * Raising this makes the helper call onUpgrade, with the stored old number, for existing
	 * files.
	 */
	private final static int sVersion = 4;								// データベースバージョン
	/**
	 * A static cache, so the version query runs only on the first open in a process.
	 */
	private static String sSqliteVersion;
	private boolean mWrite;

// ----- public method -----------------------------------------------------------------------------

	// コンストラクタ
	public SQLite(Context context) {
		super(context, DATABASE_FILENAME, null, sVersion);
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		if (sSqliteVersion == null) {
			// The version comes from a separate in-memory database, leaving the app's db
			// untouched.
			SQLiteDatabase memoryDb = SQLiteDatabase.openOrCreateDatabase(":memory:", null);
			Cursor cursor = memoryDb.rawQuery("select sqlite_version() AS sqlite_version", null);
			cursor.moveToNext();
			sSqliteVersion = cursor.getString(0);
			Logger.i("  SQLite Version = " + sSqliteVersion);
			cursor.close();
			memoryDb.close();
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		final ArrayList<String> queries = new ArrayList<String>();
		Logger.v("--- BEGIN SQLite#onCreate ---");

		queries.add("create table note (id integer, date integer, text text not null, anniversary integer default 0, primary key (id, date))");
		queries.add("create table daybook (id integer, date integer, time integer, i integer, icon integer not null, volume text, tweet text, memo text, primary key (id, date, time, i))");
		queries.add("create index daybookindex on daybook(icon)");
		queries.add("create table measurement (id integer, date integer, height real, weight real, primary key (id, date))");
		queries.add("create table preference (name text primary key, value)");

		for (String query: queries)
			db.execSQL(query);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		final ArrayList<String> queries = new ArrayList<String>();
		Logger.v("--- BEGIN SQLite#onUpgrade ---  oldVersion=" + oldVersion + "  newVersion=" + newVersion);

		// Version 1 lacks memo. It is added before the rebuild below so that select * from
		// old_daybook supplies the column count the new table expects after the leading 0.
		if (oldVersion == 1)
			queries.add("alter table daybook add column memo text");					// 1 -> 2

		// Versions 1 and 2 are rebuilt. Tables are renamed, recreated with a leading id column and
		// copied back with id 0, and note rows also get anniversary 0 appended. The old index is
		// dropped so its name can be reused for the new daybook table.
		if (oldVersion < 3) {													// 1,2 -> 3
			queries.add("alter table note rename to old_note");
			queries.add("alter table daybook rename to old_daybook");
			queries.add("alter table measurement rename to old_measurement");
			queries.add("drop index daybookindex");
			queries.add("create table note (id integer, date integer, text text not null, anniversary integer default 0, primary key (id, date))");
			queries.add("create table daybook (id integer, date integer, time integer, i integer, icon integer not null, volume text, tweet text, memo text, primary key (id, date, time, i))");
			queries.add("create index daybookindex on daybook(icon)");
			queries.add("create table measurement (id integer, date integer, height real, weight real, primary key (id, date))");
			queries.add("insert into note select 0, *, 0 from old_note order by date");
			queries.add("insert into daybook select 0, * from old_daybook order by date, time, i");
			queries.add("insert into measurement select 0, * from old_measurement order by date");
			queries.add("drop table old_note");
			queries.add("drop table old_daybook");
			queries.add("drop table old_measurement");
		}
		// Only version 3 needs anniversary added here; versions 1 and 2 already get it from the
		// recreated note table.
		if (oldVersion == 3)
			queries.add("alter table note add column anniversary integer default 0");

		for (String query: queries)
			db.execSQL(query);
	}

	@Override
	public SQLiteDatabase getWritableDatabase() {
		// Records that a writable handle was requested; close() resets the flag before closing.
		mWrite = true;
		return super.getWritableDatabase();
	}

	@Override
	public void close() {
		if (mWrite) {
			mWrite = false;
		}
		super.close();
	}
}

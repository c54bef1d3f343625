/*
 * Persists analytics records in SQLite tables through the EventDatabase helper and hands them back
 * in batches for sending. initialize() must run first because it sets dbHelper, which every other
 * method uses. Each method is static synchronized, so calls serialize on the class lock, and each
 * opens its own database and closes it in finally, printing and swallowing any exception. Event,
 * accumulated-event, session and error inserts are skipped when the matching AnalyticsConfig
 * switch is off; login inserts are not gated. Each load method returns up to a fixed number of the
 * oldest rows plus the last row id, and the matching delete method removes every row whose id is
 * at or below it.
 */
package com.nd.analytics.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class AnalyticsStore {

	/**
	 * The 3600L makes the product a long; 30 days is 2,592,000,000 ms, more than an int can hold.
	 */
	private static final long THIRTY_DAYS_MILLIS = 30 * 24 * 3600L * 1000;

	/**
	 * Row count above which trimTable empties a table; saveAccumulatedEvent also caps a counter at
	 * this value.
	 */
	private static final int MAX_TABLE_ROWS = 10000;

	/**
	 * Most rows one loadErrorRecords call returns.
	 */
	static final int MAX_ERROR_ROWS = 200;

	/**
	 * Most rows one session, event, accumulated-event or login load returns.
	 */
	static final int MAX_SESSION_EVENT_ROWS = 1000;

	private static EventDatabase dbHelper;

	public static synchronized void initialize() {
		dbHelper = new EventDatabase(AppConfig.appContext);

	}

	public static synchronized void trimAllTables() {
		trimTables(AppConfig.appContext);
	}

	/**
	 * The five tables are trimmed in turn on one writable connection; an exception in one table
	 * stops the tables after it.
	 */
	public static synchronized void trimTables(Context context) {
		SQLiteDatabase db = null;
		try {
			db = dbHelper.opener.openWritable();
			trimTable("tab_event", db);
			trimTable("tab_eventacc", db);
			trimTable("tab_error", db);
			trimTable("tab_session", db);
			trimTable("tab_login", db);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * Oversized tables are emptied outright; otherwise only rows whose millis is more than 30 days
	 * old are removed.
	 */
	private static void trimTable(String tableName, SQLiteDatabase db) {
		DebugLog.debugLog("9Analytics", "Verify Table:" + tableName);
		String sql = "SELECT COUNT(*) FROM " + tableName;
		SQLiteStatement statement = db.compileStatement(sql);
		long num = statement.simpleQueryForLong();
		statement.close();
		// Example: 10,001 rows deletes all of them, while exactly 10,000 falls through to the age
		// cleanup.
		if (num > MAX_TABLE_ROWS) {
			DebugLog.debugLog("9Analytics", "Table :" + num + ", Clean.");
			db.delete(tableName, null, null);
		} else {
			// The clamp to 0 only applies when the clock reads less than 30 days after the epoch.
			long cleanTime = System.currentTimeMillis() - THIRTY_DAYS_MILLIS;
			if (cleanTime < 0) {
				cleanTime = 0;
			}
			// The comparison is strict, so a row whose millis equals cleanTime is kept.
			int deleted = db.delete(tableName, "millis<?",
					new String[] { String.valueOf(cleanTime) });
			DebugLog.debugLog("9Analytics", "Table delete time out row " + deleted);
		}
	}

	public static synchronized void insertErrorRecord(CrashRecord record) {
		if (!AnalyticsConfig.isErrorEnabled()) {
			DebugLog.debugLog("9Analytics", "Switch Exception: Close.");
			return;
		}
		SQLiteDatabase db = null;
		try {
			db = dbHelper.opener.openWritable();
			ContentValues values = new ContentValues();
			values.put("log", record.log);
			values.put("millis", record.timeMillis);
			if (!TextUtils.isEmpty(record.versionName)) {
				values.put("versionname", record.versionName);
			}

			// db.insert returns -1 on failure; here the id is only logged.
			long id = db.insert("tab_error", null, values);
			DebugLog.debugLog("9Analytics", "Insert Exception id:" + id);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}

	}

	public static synchronized void insertSessionRecord(SessionRecord record) {
		if (!AnalyticsConfig.isSessionEnabled()) {
			DebugLog.debugLog("9Analytics", "Switch Session: Close.");
			return;
		}

		SQLiteDatabase db = null;
		try {
			db = dbHelper.opener.openWritable();
			ContentValues values = new ContentValues();
			values.put("begintime", record.beginTimeMillis);
			values.put("endtime", record.endTimeMillis);
			// Stores the insert time, not the session's own times, as millis, so trimTable ages
			// session rows by when they were written.
			values.put("millis", System.currentTimeMillis());
			if (!TextUtils.isEmpty(record.uid)) {
				values.put("uid", record.uid);
			}
			long id = db.insert("tab_session", null, values);
			DebugLog.debugLog("9Analytics", "Insert Session id:" + id);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}

	}

	public static synchronized boolean insertLoginRecord(LoginRecord record) {
		SQLiteDatabase db = null;
		try {
			db = dbHelper.opener.openWritable();
			ContentValues values = new ContentValues();
			values.put("millis", record.timeMillis);
			if (!TextUtils.isEmpty(record.uid)) {
				values.put("uid", record.uid);
			}
			values.put("netmode", record.netMode);
			// The flag is stored as 1 or 0, and loadLoginRecords turns it back into true only for
			// 1.
			values.put("recall", record.reinstall ? 1 : 0);

			long id = db.insert("tab_login", null, values);
			// Returns true only when the row was inserted; an id of -1 or any exception gives
			// false.
			if (id != -1) {
				return true;
			}
			DebugLog.debugLog("9Analytics", "Insert login id:" + id);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
		return false;
	}

	public static synchronized void insertEventRecord(EventRecord record) {
		if (!AnalyticsConfig.isEventEnabled()) {
			DebugLog.debugLog("9Analytics", "Switch Event: Close.");
			return;
		}

		SQLiteDatabase db = null;
		try {
			db = dbHelper.opener.openWritable();
			ContentValues values = new ContentValues();
			values.put("id", record.eventId);
			values.put("module", record.moduleId);
			if (!TextUtils.isEmpty(record.uid)) {
				values.put("uid", record.uid);
			}

			values.put("netmode", record.netMode);
			values.put("millis", record.timeMillis);
			values.put("session", record.sessionStartMillis);
			if (!TextUtils.isEmpty(record.label)) {
				values.put("label", record.label);
			}

			if (!TextUtils.isEmpty(record.params)) {
				values.put("params", record.params);
			}

			if (!TextUtils.isEmpty(record.valuesList)) {
				values.put("extentdata", record.valuesList);
			}
			long id = db.insert("tab_event", null, values);
			DebugLog.debugLog("9Analytics", "Insert event id:" + id);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * Keeps one counter row per event id, module, label and UTC day: a matching row has its count
	 * raised by one, otherwise a new row starts at 1.
	 */
	public static synchronized void saveAccumulatedEvent(SessionStat stat) {
		if (!AnalyticsConfig.isEventEnabled()) {
			DebugLog.debugLog("9Analytics", "Switch Accumulated Event: Close.");
			return;
		}

		SQLiteDatabase db = null;
		try {
			db = dbHelper.opener.openWritable();

			// Example: now 90,000,000 gives 90,000,000 % 86,400,000 = 3,600,000, so currDay is
			// 86,400,000.
			long now = System.currentTimeMillis();
			// start of the current day (UTC)
			long currDay = now - now % 86400000L;

			// With several matching rows the descending order makes the newest one (highest _id)
			// the one updated.
			Cursor cursor = db.query(
					"tab_eventacc",
					null,
					"id=? and module=? and label=? and daymillis =?",
					new String[] { String.valueOf(stat.eventId),
							String.valueOf(stat.moduleId),
							stat.label,
							String.valueOf(currDay) }, null, null,
					"_id DESC");
			boolean found = cursor.moveToFirst();
			if (found) {
				long id = cursor.getLong(0);
				// Column 0 is _id and column 6 is acc, the same positions loadAccumulatedEvents
				// reads.
				int count = cursor.getInt(6);
				count += 1;
				// The count never goes above MAX_TABLE_ROWS; a row already at 10,000 stays at
				// 10,000.
				if (count > MAX_TABLE_ROWS) {
					count = MAX_TABLE_ROWS;
				}

				ContentValues updated = new ContentValues();
				updated.put("acc", count);
				db.update("tab_eventacc", updated, "_id=?",
						new String[] { String.valueOf(id) });
				DebugLog.debugLog("9Analytics", "Update accumulated event id:" + id + ", count " + count);

			} else {
				ContentValues values = new ContentValues();
				values.put("id", stat.eventId);
				values.put("module", stat.moduleId);
				values.put("label", stat.label);
				// Only a new row records firstTime; updates leave millis unchanged, so trimTable
				// ages the row from its first occurrence.
				values.put("millis", stat.firstTime);
				values.put("acc", 1);
				values.put("daymillis", currDay);

				long id = db.insert("tab_eventacc", null, values);
				DebugLog.debugLog("9Analytics", "Insert accumulated event id:" + id);
			}

			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * Reads in ascending _id order and stops after MAX_SESSION_EVENT_ROWS rows, so lastId is the
	 * id of the last row read and deleteSessionRecords(lastId) removes the rows returned, while
	 * rows inserted after the load get higher ids and survive.
	 */
	public static synchronized Batch<SessionRecord> loadSessionRecords() {
		Batch<SessionRecord> batch = new Batch<SessionRecord>();
		List<SessionRecord> list = new ArrayList<SessionRecord>();
		SQLiteDatabase db = null;
		try {
			db = dbHelper.opener.openReadable();
			Cursor cursor = db.query("tab_session", null, null, null, null, null,
					"_id ASC");
			boolean found = cursor.moveToFirst();
			int count = 0;
			// The pre-increment lets the body run for counts 1 to 1000; on the 1001st pass the
			// loop ends without reading that row.
			while (found && (++count <= MAX_SESSION_EVENT_ROWS)) {
				SessionRecord record = new SessionRecord();
				record.beginTimeMillis = cursor.getLong(1);
				record.endTimeMillis = cursor.getLong(2);
				record.uid = cursor.getString(4);
				batch.lastId = cursor.getLong(0);
				list.add(record);
				found = cursor.moveToNext();
			}
			cursor.close();

			// On an exception this assignment is skipped and the batch is returned without the
			// partial list.
			batch.items = list;
			DebugLog.debugLog("9Analytics", "Get Session list:" + list.size());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
		return batch;

	}

	/**
	 * Deletes every session row whose _id is at or below lastId, normally the lastId of the batch
	 * just sent.
	 */
	public static synchronized void deleteSessionRecords(long lastId) {
		SQLiteDatabase db = null;
		try {
			db = dbHelper.opener.openWritable();
			long affected = db.delete("tab_session", "_id<=?",
					new String[] { String.valueOf(lastId) });
			DebugLog.debugLog("9Analytics", "Delete Session " + affected);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * Same batching as loadSessionRecords; columns 1 to 9 are read by position, so they must
	 * follow the tab_event column order.
	 */
	public static synchronized Batch<EventRecord> loadEventRecords() {
		Batch<EventRecord> batch = new Batch<EventRecord>();
		List<EventRecord> list = new ArrayList<EventRecord>();
		SQLiteDatabase db = null;
		try {
			db = dbHelper.opener.openReadable();
			Cursor cursor = db.query("tab_event", null, null, null, null, null,
					"_id ASC");
			boolean found = cursor.moveToFirst();
			int count = 0;
			while (found && (++count <= MAX_SESSION_EVENT_ROWS)) {
				EventRecord record = new EventRecord();
				record.eventId = cursor.getInt(1);
				record.moduleId = cursor.getInt(2);
				record.uid = cursor.getString(3);
				record.netMode = cursor.getInt(4);
				record.timeMillis = cursor.getLong(5);
				record.sessionStartMillis = cursor.getLong(6);
				record.label = cursor.getString(7);
				record.params = cursor.getString(8);
				record.valuesList = cursor.getString(9);
				batch.lastId = cursor.getLong(0);
				list.add(record);
				found = cursor.moveToNext();
			}
			cursor.close();
			batch.items = list;
			DebugLog.debugLog("9Analytics", "Get Event list:" + list.size());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
		return batch;

	}

	/**
	 * acc at column 6 is returned as total. The day column is not read back.
	 */
	public static synchronized Batch<SessionStat> loadAccumulatedEvents() {
		// The acc value read here is capped at MAX_TABLE_ROWS by saveAccumulatedEvent.
		Batch<SessionStat> batch = new Batch<SessionStat>();
		List<SessionStat> list = new ArrayList<SessionStat>();
		SQLiteDatabase db = null;
		try {
			db = dbHelper.opener.openReadable();
			Cursor cursor = db.query("tab_eventacc", null, null, null, null, null,
					"_id ASC");
			boolean found = cursor.moveToFirst();
			int count = 0;
			while (found && (++count <= MAX_SESSION_EVENT_ROWS)) {
				SessionStat stat = new SessionStat();
				stat.eventId = cursor.getInt(1);
				stat.moduleId = cursor.getInt(2);
				stat.label = cursor.getString(3);
				stat.firstTime = cursor.getLong(4);
				stat.total = cursor.getInt(6);
				batch.lastId = cursor.getLong(0);
				list.add(stat);
				found = cursor.moveToNext();
			}
			cursor.close();
			batch.items = list;
			DebugLog.debugLog("9Analytics", "Get Accumulated Event list:" + list.size());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
		return batch;

	}

	public static synchronized void deleteEventRecords(long lastId) {
		SQLiteDatabase db = null;
		try {
			db = dbHelper.opener.openWritable();
			long affected = db.delete("tab_event", "_id<=?",
					new String[] { String.valueOf(lastId) });
			DebugLog.debugLog("9Analytics", "Delete Event " + affected);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * Removing these counters means a later saveAccumulatedEvent on the same day starts a fresh
	 * row at 1.
	 */
	public static synchronized void deleteAccumulatedEvents(long lastId) {
		SQLiteDatabase db = null;
		try {
			db = dbHelper.opener.openWritable();
			long affected = db.delete("tab_eventacc", "_id<=?",
					new String[] { String.valueOf(lastId) });
			DebugLog.debugLog("9Analytics", "Delete Accumulated Event " + affected);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	public static synchronized Batch<CrashRecord> loadErrorRecords() {
		Batch<CrashRecord> batch = new Batch<CrashRecord>();
		List<CrashRecord> list = new ArrayList<CrashRecord>();
		SQLiteDatabase db = null;
		try {
			db = dbHelper.opener.openReadable();
			Cursor cursor = db.query("tab_error", null, null, null, null, null,
					"_id ASC");

			boolean found = cursor.moveToFirst();
			int count = 0;
			// Error batches stop at MAX_ERROR_ROWS, 200, rather than the 1000 used for the other
			// tables.
			while (found && (++count <= MAX_ERROR_ROWS)) {
				CrashRecord record = new CrashRecord();

				record.log = cursor.getString(1);
				record.timeMillis = cursor.getLong(2);
				record.versionName = cursor.getString(3);
				batch.lastId = cursor.getLong(0);
				list.add(record);
				found = cursor.moveToNext();

			}

			cursor.close();
			batch.items = list;

			DebugLog.debugLog("9Analytics", "Get Exception list:" + list.size());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}

		return batch;

	}

	/**
	 * Deletes every error row whose _id is at or below lastId, the id returned by
	 * loadErrorRecords.
	 */
	public static synchronized void deleteErrorRecords(long lastId) {
		SQLiteDatabase db = null;
		try {
			db = dbHelper.opener.openWritable();
			long affected = db.delete("tab_error", "_id<=?",
					new String[] { String.valueOf(lastId) });
			DebugLog.debugLog("9Analytics", "Delete Exception " + affected);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	public static synchronized Batch<LoginRecord> loadLoginRecords() {
		Batch<LoginRecord> batch = new Batch<LoginRecord>();
		List<LoginRecord> list = new ArrayList<LoginRecord>();
		SQLiteDatabase db = null;
		try {
			db = dbHelper.opener.openReadable();
			Cursor cursor = db.query("tab_login", null, null, null, null, null,
					"_id ASC");
			boolean found = cursor.moveToFirst();
			int count = 0;
			while (found && (++count <= MAX_SESSION_EVENT_ROWS)) {
				LoginRecord record = new LoginRecord();
				record.timeMillis = cursor.getLong(1);
				record.uid = cursor.getString(2);
				record.netMode = cursor.getInt(3);
				record.reinstall = cursor.getInt(4) == 1;
				long id = cursor.getLong(0);
				// Keeps the largest id seen; in this ascending scan that is also the last row's
				// id, as in the other loaders.
				if (id > batch.lastId) {
					batch.lastId = id;
				}
				list.add(record);
				found = cursor.moveToNext();
			}
			cursor.close();

			batch.items = list;
			DebugLog.debugLog("9Analytics", "Get Login list:" + list.size());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
		return batch;

	}

	/**
	 * Deletes every login row whose _id is at or below lastId, the id returned by
	 * loadLoginRecords.
	 */
	public static synchronized void deleteLoginRecords(long lastId) {
		SQLiteDatabase db = null;
		try {
			db = dbHelper.opener.openWritable();
			long affected = db.delete("tab_login", "_id<=?",
					new String[] { String.valueOf(lastId) });
			DebugLog.debugLog("9Analytics", "Delete Login " + affected);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

}

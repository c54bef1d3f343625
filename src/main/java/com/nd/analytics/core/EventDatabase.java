/*
 * Picks where the analytics SQLite database is stored and holds its schema. The constructor builds
 * a DbStorage from either an external-storage path or the Context. DatabaseHelper uses the static
 * dropTables and createTables to build or rebuild the five tables. The constructor sets
 * useExternalStorage to false before initStorage, so the Context-based storage is the one used.
 */
package com.nd.analytics.core;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

public class EventDatabase {
    /**
     * The DbStorage chosen by initStorage for opening the database.
     */
    public DbStorage opener;

    private boolean useExternalStorage;
    /**
     * The name and version that DatabaseHelper and DbStorage open the database with.
     */
    static final String DB_NAME = "91analytics_v3.db";
    /**
     * Appended to the external storage root when the external location is chosen.
     */
    private static final String EXTERNAL_DB_PATH = "/ndcommplatform/" + DB_NAME;
    static final int DB_VERSION = 1;

    public EventDatabase(Context context) {
        useExternalStorage = false;
        initStorage(context);
    }

    private void initStorage(Context context) {
        boolean useSD;
        String state = Environment.getExternalStorageState();
        // The external path needs both the flag and mounted storage; otherwise storage comes from
        // the Context.
        useSD = useExternalStorage && Environment.MEDIA_MOUNTED.equals(state);
        if (useSD) {
            String path = Environment.getExternalStorageDirectory().getAbsolutePath() + EXTERNAL_DB_PATH;
            opener = new DbStorage(path);
        }
        else {
            opener = new DbStorage(context);
        }
    }

    static void dropTables(SQLiteDatabase db) {
        // IF EXISTS lets the drop succeed on a database that lacks some of these tables.
        db.execSQL("DROP TABLE IF EXISTS tab_error");
        db.execSQL("DROP TABLE IF EXISTS tab_event");
        db.execSQL("DROP TABLE IF EXISTS tab_eventacc");
        db.execSQL("DROP TABLE IF EXISTS tab_session");
        db.execSQL("DROP TABLE IF EXISTS tab_login");
    }

    /**
     * These statements have no IF NOT EXISTS, so call this only on a new database or right after
     * dropTables.
     */
    static void createTables(SQLiteDatabase db) {
        createErrorTable(db);
        createEventTable(db);
        createEventAccTable(db);
        createSessionTable(db);
        createLoginTable(db);
    }

    private static void createErrorTable(SQLiteDatabase db) {
        String sql;
        // log and millis must be present; versionname may be null.
        sql = "CREATE TABLE tab_error" + " (_id INTEGER PRIMARY KEY AUTOINCREMENT," + " log TEXT NOT NULL,"
            + " millis INTEGER NOT NULL," + " versionname TEXT" + ")";
        db.execSQL(sql);
    }

    private static void createEventTable(SQLiteDatabase db) {
        String sql;
        sql = "CREATE TABLE tab_event" + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, id INTEGER NOT NULL, module INTEGER NOT NULL, uid TEXT,"
            + " netmode INTEGER," + " millis INTEGER NOT NULL," + " session INTEGER NOT NULL," + " label TEXT, params TEXT, extentdata TEXT)";
        db.execSQL(sql);
    }

    private static void createEventAccTable(SQLiteDatabase db) {
        String sql;
        // Besides the ids, the time, daymillis and acc columns are all required.
        sql = "CREATE TABLE tab_eventacc" + " (_id INTEGER PRIMARY KEY AUTOINCREMENT," + " id INTEGER NOT NULL," + " module INTEGER NOT NULL," + " label TEXT,"
            + " millis INTEGER NOT NULL," + " daymillis INTEGER NOT NULL," + " acc INTEGER NOT NULL)";
        db.execSQL(sql);
    }

    private static void createSessionTable(SQLiteDatabase db) {
        String sql;
        // Both session bounds and millis must be present; uid may be null.
        sql = "CREATE TABLE tab_session" + " (_id INTEGER PRIMARY KEY AUTOINCREMENT," + " begintime INTEGER NOT NULL," + " endtime INTEGER NOT NULL,"
            + "millis INTEGER NOT NULL,uid TEXT)";
        db.execSQL(sql);
    }

    private static void createLoginTable(SQLiteDatabase db) {
        String sql;
        // Only millis is required; uid, netmode and recall may be null.
        sql = "CREATE TABLE tab_login" + " (_id INTEGER PRIMARY KEY AUTOINCREMENT," + " millis INTEGER NOT NULL," + " uid TEXT,"
            + "netmode INTEGER," + "recall INTEGER)";
        db.execSQL(sql);
    }


}

/*
 * Opens the analytics database either through DatabaseHelper or from a file path, and creates the
 * EventDatabase tables the first time it is opened.
 */
package com.nd.analytics.core;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * The database behind AnalyticsStore: the app's private database through DatabaseHelper, or a
 * database file at the given path with the same schema and version.
 */
public class DbStorage extends DatabaseHelper2 {

    DbStorage(Context context) {
        super(new DatabaseHelper(context));
    }

    DbStorage(String path) {
        super(path, EventDatabase.DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        EventDatabase.createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops every table and recreates it, so stored records are discarded
        // rather than carried over.
        EventDatabase.dropTables(db);
        EventDatabase.createTables(db);
    }

    public SQLiteDatabase openWritable() {
        return getWritableDatabase();
    }

    public SQLiteDatabase openReadable() {
        return getReadableDatabase();
    }
}

/*
 * An SQLiteOpenHelper that builds the analytics tables on first open. On any version change it
 * drops and recreates them, so stored rows are lost on upgrade.
 */
package com.nd.analytics.core;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    DatabaseHelper(Context context) {
        super(context, EventDatabase.DB_NAME, null, EventDatabase.DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        EventDatabase.createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop must come first, because createTables uses plain CREATE TABLE, which fails when the
        // table already exists.
        EventDatabase.dropTables(db);
        EventDatabase.createTables(db);
    }
}

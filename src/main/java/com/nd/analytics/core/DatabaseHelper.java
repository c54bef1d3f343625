package com.nd.analytics.core;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    DatabaseHelper(Context context) {
        // The name and version must match EventDatabase.DB_NAME and DB_VERSION.
        super(context, "91analytics_v3.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        EventDatabase.createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change discards all cached data rather than migrating it.
        EventDatabase.dropTables(db);
        EventDatabase.createTables(db);
    }
}

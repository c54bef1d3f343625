package com.nd.analytics.core;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Manages one SQLite database. A supplied SQLiteOpenHelper takes precedence; otherwise
 * databaseName is opened directly and versioned through onCreate/onUpgrade.
 */
public abstract class DatabaseHelper2
{
	/**
	 * The database that this helper is managing.
	 */
	private SQLiteDatabase		database	= null;

	private SQLiteOpenHelper	openHelper;

	private String				databaseName;

	private int					version;

	/**
	 * Use to log status and errors.
	 */
	private static final String logTag = DatabaseHelper2.class.getSimpleName();

	public DatabaseHelper2(String databaseName, int version)
	{
		// Version must be at least 1, because a stored version of 0 is how a newly created
		// database is recognised.
		if( version < 1 )
			throw new IllegalArgumentException("Version must be >= 1, was " + version);

		this.databaseName = databaseName;
		this.version = version;
	}

	public DatabaseHelper2(SQLiteOpenHelper openHelper)
	{
		this.openHelper = openHelper;
	}

	public void configure(String databaseName, int version)
	{
		if( version < 1 )
			throw new IllegalArgumentException("Version must be >= 1, was " + version);

		this.databaseName = databaseName;
		this.version = version;

		// Closes the cached handle so the next open uses the new name and version.
		close();
	}

	public void configureHelper(SQLiteOpenHelper helper)
	{
		this.openHelper = helper;

		close();
	}

	/**
	 * Called when the database is created for the first time. This is where the creation of tables and the
	 * initial population of the tables should happen.
	 */
	public abstract void onCreate(SQLiteDatabase db);

	/**
	 * Called when the database needs to be upgraded. The implementation should use this method to drop tables, add
	 * tables, or do anything else it needs to upgrade to the new schema version.
	 */
	public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

	/**
	 * Create and/or open a database that will be used for reading and writing. Once opened successfully, the database
	 * is cached, so you can call this method every time you need to write to the database. Make sure to call
	 * {@link #close} when you no longer need it.
	 * 
	 * @throws SQLiteException
	 *             if the database cannot be open for writing
	 * @return a read/write database object valid until {@link #close} is called
	 */
	public synchronized SQLiteDatabase getWritableDatabase()
	{
		// When an open helper is set, it handles opening and caching by itself.
		if( openHelper != null )
			return openHelper.getWritableDatabase();

		// If we have a read-write database already, we just return it
		if( database != null && database.isOpen() && !database.isReadOnly() )
			return database; // The database is already open for business

		SQLiteDatabase db = null;
		boolean success = false;

		try
		{
			db = SQLiteDatabase.openOrCreateDatabase(databaseName, null);

			final int version = db.getVersion();
			if( version != this.version )
			{
				// Create or upgrade and setVersion share one transaction. If a callback throws,
				// the stored version stays unchanged and the step runs again on the next open.
				db.beginTransaction();
				try
				{
					if( version == 0 )
						onCreate(db);
					else
						onUpgrade(db, version, this.version);
					db.setVersion(this.version);
					db.setTransactionSuccessful();
				}
				finally
				{
					db.endTransaction();
				}
			}

			success = true;
			return db;
		}
		finally
		{
			// On success the new handle replaces the cached one, which may be a read-only handle
			// and is closed first. On failure the partly opened handle is closed.
			if( success )
			{
				if( this.database != null )
					try
					{
						this.database.close();
					}
					catch( Exception e )
					{}
				this.database = db;
			}
			else
			{
				if( db != null )
					db.close();
			}
		}
	}

	/**
	 * Open the SQLite database and return it for reading and writing. If any errors occur when trying to open the
	 * database for writing, we'll try again in read-only mode and return any resulting error. Once opened
	 * successfully through either method, the database is cached for subsequent use, so you can call this method every
	 * time you need to write to the database. (Make sure to call {@link #close} when you no longer need the database.)
	 * <p>
	 * Database upgrade statements are handled in {@link #onCreate} and {@link #onUpgrade}.
	 * </p>
	 * 
	 * @return a database object valid until {@link #getWritableDatabase} or {@link #close} is called.
	 */
	public synchronized SQLiteDatabase getReadableDatabase()
	{
		if( openHelper != null )
			return openHelper.getReadableDatabase();

		// Any open handle is returned here, including a read-only one.
		if( database != null && database.isOpen() )
			return database; // The database is already open for business

		try
		{
			return getWritableDatabase();
		}
		catch( SQLiteException e )
		{
			if( databaseName == null )
				throw e; // We can't fall back to read-only from an in-memory
			// database

			Log.e(logTag, "Couldn't open " + databaseName + " for writing (will try read-only):", e);
		}

		SQLiteDatabase db = null;
		try
		{
			db = SQLiteDatabase.openDatabase(databaseName, null, SQLiteDatabase.OPEN_READONLY);
			// A read-only handle cannot run onCreate/onUpgrade, so a version mismatch is an error.
			if( db.getVersion() != version )
			{
				throw new SQLiteException("Can't upgrade read-only database from version " + db.getVersion()
						+ " to " + version + ": " + databaseName);
			}

			Log.w(logTag, "Opened " + databaseName + " in read-only mode");
			database = db;
			return database;
		}
		finally
		{
			// Closes the handle unless it became the cached database.
			if( db != null && db != database )
				db.close();
		}
	}

	/**
	 * Close any open database object.
	 */
	public synchronized void close()
	{
		if( database != null && database.isOpen() )
		{
			database.close();
			database = null;
		}

		if( openHelper != null )
			openHelper.close();
	}
}

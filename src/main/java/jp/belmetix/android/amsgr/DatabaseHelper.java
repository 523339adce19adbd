/*
 * Opens, creates and versions an SQLite database for subclasses that supply the schema through
 * onCreate and onUpgrade. Both getters share one cached database object and an initializing flag,
 * all under the instance lock. The writable getter opens the file and runs creation or upgrade in
 * a transaction. The readable getter falls back to a read-only open if that fails. The cached
 * object stays valid until close or until a later successful writable open replaces it.
 */
package jp.belmetix.android.amsgr;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

// 自作のSQLiteOpenHelper
public abstract class DatabaseHelper {
	private final Context context;
	private final String name;
	/**
	 * No cursor factory is ever supplied, so SQLite's default cursors are used.
	 */
	private final SQLiteDatabase.CursorFactory factory = null;
	private final int version;
	private SQLiteDatabase database = null;
	/**
	 * True while a database is being opened; onCreate or onUpgrade calling a getter back would
	 * otherwise recurse.
	 */
	private boolean initializing = false;

	/**
	 * Create a helper object to create, open, and/or manage a database.
	 * This method always returns very quickly.  The database is not actually
	 * created or opened until one of {@link #getWritableDatabase} or
	 * {@link #getReadableDatabase} is called.
	 *
	 * @param context to use to open or create the database
	 * @param name of the database file, or null for an in-memory database
	 * @param version number of the database (starting at 1); if the database is older,
	 *     {@link #onUpgrade} will be used to upgrade the database
	 */
	public DatabaseHelper(Context context, String name, int version) {
		if (version < 1)
			throw new IllegalArgumentException("Version must be >= 1, was " + version);

		this.context = context;
		this.name = name;
		this.version = version;
	}

	/**
	 * Create and/or open a database to the application.
	 *
	 * @return a read/write database object valid until {@link #close} is called
	 */
	public final synchronized SQLiteDatabase getWritableDatabase() {
		// A cached read-only database does not satisfy this check, so a new writable open is
		// attempted and replaces it on success.
		if (database != null && database.isOpen() && !database.isReadOnly())
			return database;// The database is already open for business

		if (initializing)
			throw new IllegalStateException("getWritableDatabase called recursively");

		boolean success = false;
		SQLiteDatabase tmpDb = null;
		try {
			initializing = true;
			// A null name gives an in-memory database that is lost on close.
			if (name == null) {
				tmpDb = SQLiteDatabase.create(null);
			} else {
				tmpDb = SQLiteDatabase.openOrCreateDatabase(name, factory);
			}
			final int version = tmpDb.getVersion();
			// A stored version of 0 means a new file. Any other mismatch, higher or lower, goes to
			// onUpgrade with only the old version; the target is this.version.
			if (version != this.version) {
				tmpDb.beginTransaction();
				try {
					if (version == 0) {
						onCreate(tmpDb);
					} else {
						onUpgrade(tmpDb, version);
					}
					// Setting the version inside the same transaction means a failing onCreate or
					// onUpgrade rolls back the version too, so the next open retries.
					tmpDb.setVersion(this.version);
					tmpDb.setTransactionSuccessful();
				} finally {
					tmpDb.endTransaction();
				}
			}
			success = true;
			return tmpDb;
		} finally {
			initializing = false;
			// On success the previously cached object, for example a read-only one, is closed and
			// replaced. On failure the half-opened database is closed and the cache is left
			// unchanged.
			if (success) {
				if (database != null) {
					try {
						database.close();
					} catch (Exception e) {
					}
				}
				database = tmpDb;
			} else {
				if (tmpDb != null) {
					tmpDb.close();
				}
			}
		}
	}

	/**
	 * Create and/or open a database.  This will be the same object returned by
	 * {@link #getWritableDatabase} unless some problem, such as a full disk,
	 * requires the database to be opened read-only.  In that case, a read-only
	 * database object will be returned.  If the problem is fixed, a future call
	 * to {@link #getWritableDatabase} may succeed, in which case the read-only
	 * database object will be closed and the read/write object will be returned
	 * in the future.
	 *
	 * @return a database object valid until {@link #getWritableDatabase}
	 *     or {@link #close} is called.
	 */
	public final synchronized SQLiteDatabase getReadableDatabase() {
		if (database != null && database.isOpen())
			return database;// The database is already open for business

		if (initializing)
			throw new IllegalStateException("getReadableDatabase called recursively");

		// A writable open is tried first. Only an SQLiteException on a named database leads to the
		// read-only fallback; other exceptions propagate.
		try {
			return getWritableDatabase();
		} catch (SQLiteException e) {
			if (name == null)
				throw e;// Can't open a temp database read-only!
		}

		SQLiteDatabase db = null;
		try {
			initializing = true;
			// Unlike the writable path, this resolves the name through the context's database
			// directory.
			String path = context.getDatabasePath(name).getPath();
			db = SQLiteDatabase.openDatabase(path, factory,
					SQLiteDatabase.OPEN_READONLY);
			// A read-only database cannot be created or upgraded, so any version mismatch,
			// including a brand-new file at version 0, fails here.
			if (db.getVersion() != version)
				throw new SQLiteException("Can't upgrade read-only database from version " +
						db.getVersion() + " to " + version + ": " + path);

			database = db;
			return database;
		} finally {
			initializing = false;
			// Closes the read-only handle only when it was not stored, meaning the version check
			// threw.
			if (db != null && db != database)
				db.close();
		}
	}

	/**
	 * Close any open database object.
	 */
	public final synchronized void close() {
		// Closing from inside onCreate or onUpgrade is refused, because the open in progress would
		// be left dangling.
		if (initializing) throw new IllegalStateException("Closed during initialization");

		if (database != null && database.isOpen()) {
			database.close();
			database = null;
		}
	}

	/**
	 * Called when the database is created for the first time. This is where the
	 * creation of tables and the initial population of the tables should happen.
	 *
	 * @param db The database.
	 */
	public abstract void onCreate(SQLiteDatabase db);

	/**
	 * Called when the database needs to be upgraded. The implementation
	 * should use this method to drop tables, add tables, or do anything else it
	 * needs to upgrade to the new schema version.
	 *
	 * <p>The SQLite ALTER TABLE documentation can be found
	 * <a href="http://sqlite.org/lang_altertable.html">here</a>. If you add new columns
	 * you can use ALTER TABLE to insert them into a live table. If you rename or remove columns
	 * you can use ALTER TABLE to rename the old table, then create the new table and then
	 * populate the new table with the contents of the old table.</p><p>This method executes within
	 * a transaction.  If an exception is thrown, all changes will automatically be
	 * rolled back.
	 * </p>
	 *
	 * @param db The database.
	 * @param oldVersion The old database version.
	 */
	public abstract void onUpgrade(SQLiteDatabase db, int oldVersion);
}

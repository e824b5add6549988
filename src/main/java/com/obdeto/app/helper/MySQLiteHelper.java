/*
 * Opens an ORMLite-managed SQLite database whose file is chosen per user, creates the five entity
 * tables when the file is new, and hands out DAOs for them. getInstance builds one shared helper
 * on first use, and reinitializeDb closes it and opens a new one, so a change of user id in
 * AppSettings takes effect for later calls. getDbName picks the file name and may seed a per-user
 * file from the default one before the helper opens it.
 */
package com.obdeto.app.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.obdeto.app.App;
import com.obdeto.app.AppSettings;
import com.obdeto.app.model.Book;
import com.obdeto.app.model.BookGroup;
import com.obdeto.app.model.Level;
import com.obdeto.app.model.PageVoiceRecord;
import com.obdeto.app.model.VoiceRecord;
import com.obdeto.app.util.FileUtils;
import com.obdeto.app.util.IPLog;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;

public class MySQLiteHelper extends OrmLiteSqliteOpenHelper {
	private static final String TAG = "MySQLiteHelper" ;
	private static final String DATABASE_NAME = "books.db";
	/**
	 * Passed to SQLiteOpenHelper, which calls onCreate for a file with no stored version and
	 * onUpgrade when the stored version is lower than this.
	 */
	private static final int DATABASE_VERSION = 1;
	private static MySQLiteHelper mInstance = null;

	private Dao<Book, String> mBooks = null;

	/**
	 * dbname is a bare file name resolved under the app's database directory; the resolved path is
	 * computed here only for the log line.
	 */
	public MySQLiteHelper(Context context, String dbname) {
		super(context, dbname, null, DATABASE_VERSION);
		String path = context.getDatabasePath(dbname).getAbsolutePath();
		IPLog.d(TAG, "Database=" + path);
	}

	public static void initialize() {
	}

	/**
	 * Without a user id this returns "books.db". With user id "42" it returns "42.db", and if that
	 * file is absent it first copies "books.db" into it and deletes "books.db". If copyFile throws
	 * IOException the delete is skipped and the name is still returned, so the helper opens an
	 * absent file and onCreate builds empty tables.
	 */
	private static String getDbName() {
		String dbName = "books.db";
		if (AppSettings.getUserId() == null || AppSettings.getUserId().isEmpty())
			return dbName;
		dbName = AppSettings.getUserId() + ".db";
		File fDb = App.getAppContext().getDatabasePath(dbName);
		if (!fDb.exists()) {
			try {
				File fDefaultDB = App.getAppContext().getDatabasePath("books.db");
				FileUtils.copyFile(fDefaultDB, fDb);
				File fDelDefaultDb = App.getAppContext().getDatabasePath("books.db");
				fDelDefaultDb.delete();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return dbName;
	}
	/**
	 * The file name is fixed at first creation; later user-id changes are seen only after
	 * reinitializeDb.
	 */
	public static MySQLiteHelper getInstance() {
		if (mInstance == null) {
			mInstance = new MySQLiteHelper(App.getAppContext(), getDbName());
		}
		return mInstance;
	}

	public static void reinitializeDb() {
		if (mInstance != null) {
			// Closing first releases the old file's connections before the field is pointed at a
			// helper for the possibly different file.
			mInstance.close();
		}
		mInstance = new MySQLiteHelper(App.getAppContext(), getDbName());
	}

	/**
	 * Runs once per new database file; a failure is rethrown as RuntimeException so opening the
	 * database fails instead of going on with tables missing.
	 */
	@Override
	public void onCreate(SQLiteDatabase database,
			ConnectionSource connectionSource) {
		try {
			IPLog.i(TAG, "onCreate");
			TableUtils.createTable(connectionSource, Book.class);
			TableUtils.createTable(connectionSource, Level.class);
			TableUtils.createTable(connectionSource, BookGroup.class);
			TableUtils.createTable(connectionSource, VoiceRecord.class);
			TableUtils.createTable(connectionSource, PageVoiceRecord.class);
		} catch (SQLException e) {
			IPLog.e(TAG, "Can't create database", e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database,
			ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {
			IPLog.i(TAG, "onUpgrade");
			if (oldVersion < 7) {
				upgradeToVersion7(database, connectionSource);
			}
		} catch (SQLException e) {
			IPLog.e(TAG, "Can't drop databases", e);
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * The Book DAO is created on the first call and kept in mBooks; the other getters ask getDao
	 * on every call.
	 */
	public Dao<Book, String> getBookDao() throws SQLException {
        if (mBooks == null)
            mBooks = getDao(Book.class);
        return mBooks;
	}
	
	public Dao<Level, String> getLevelDao() throws SQLException {
        return getDao(Level.class);
	}
	
	public Dao<BookGroup, String> getBookGroupDao() throws SQLException {
        return getDao(BookGroup.class);
	}

	public Dao<VoiceRecord, Integer> getVoiceRecordDao() throws SQLException {
		return getDao(VoiceRecord.class);
	}

    public Dao<PageVoiceRecord, Integer> getPageVoiceRecordDao() throws SQLException {
        return getDao(PageVoiceRecord.class);
    }

	private void upgradeToVersion7(SQLiteDatabase database, ConnectionSource connectionSource) throws SQLException {
	}
}

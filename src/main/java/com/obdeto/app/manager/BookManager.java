/*
 * Keeps in-memory caches of books, book groups and levels on top of the ORMLite DAOs from
 * MySQLiteHelper and merges server data into them. syncAllBooks requests the level list;
 * LevelListCallback checks the server date, stores the levels through processLevel, then requests
 * each level's book list, and BookListCallback hands each list to processBook, which inserts new
 * groups and books and updates changed ones. mBooks and mBooksHash are kept in step, and
 * mAllBooksLoaded says whether mBooks holds every stored book. Static helpers build book
 * directories, delete folder trees and save covers to disk through Picasso.
 */
package com.obdeto.app.manager;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.obdeto.app.App;
import com.obdeto.app.AppSettings;
import com.obdeto.app.R;
import com.obdeto.app.helper.MySQLiteHelper;
import com.obdeto.app.model.Book;
import com.obdeto.app.model.BookGroup;
import com.obdeto.app.model.Level;
import com.obdeto.app.model.service.BookListResult;
import com.obdeto.app.model.service.LevelListResult;
import com.obdeto.app.screen.SplashScreen;
import com.obdeto.app.util.IPLog;
import com.obdeto.app.util.MiscUtils;
import com.j256.ormlite.dao.Dao;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class BookManager {
	private static final String TAG = "BookManager";
	private static BookManager mInstance = null;
	/**
	 * Ordered list of cached books; mBooksHash indexes the same objects by id.
	 */
	private List<Book> mBooks = new ArrayList<Book>();
	private Hashtable<String, Book> mBooksHash = new Hashtable<String, Book>();
	private List<BookGroup> mGroups = new ArrayList<BookGroup>();
	/**
	 * An empty list means not yet loaded; processLevel clears it so the next getAllLevels reloads
	 * from the database.
	 */
	private List<Level> mLevels = new ArrayList<Level>();
	// whether mBooks holds every stored book, not only those looked up one by one
	private boolean mAllBooksLoaded = false;

	public static BookManager getInstance() {
		if (mInstance == null) {
			mInstance = new BookManager();
		}
		return mInstance;
	}

	public static void reinitialize() {
		mInstance = new BookManager();
	}
	
	/**
	 * The book goes into both caches before the insert, so it stays cached even if the insert
	 * fails.
	 */
	public void addBook(Book book) {
		mBooks.add(book);
		mBooksHash.put(book.getId(), book);
		try {
			MySQLiteHelper.getInstance().getBookDao().create(book);
		} catch (SQLException e) {
			IPLog.e(TAG, "addBook failed ", e);
			IPLog.e(TAG, "Error", e);
		}
	}

	/**
	 * Levels are not cleared here, only books and groups.
	 */
	public void clearCache() {
		mBooks.clear();
		mBooksHash.clear();
		mGroups.clear();
		mAllBooksLoaded = false;
	}
	
	/**
	 * On a cache miss the book is read from the database and cached, but mAllBooksLoaded is left
	 * unchanged because the cache still holds only some books. A missing id returns null and is
	 * not cached, so each later call queries again.
	 */
	public Book getBook(String id) {
		if (mBooksHash.containsKey(id)) {
			IPLog.d(TAG, "getBook (via cache) " + id);
			return mBooksHash.get(id);
		}
		Book book = null;
		try {
			book = MySQLiteHelper.getInstance().getBookDao().queryForId(id);
			if (book != null) {
				mBooksHash.put(book.getId(), book);
				mBooks.add(book);
			}
			IPLog.d(TAG, "getBook (via SQL) - (" + id + ")");
		} catch (SQLException e) {
			IPLog.e(TAG, "Get Book failed ", e);
			IPLog.e(TAG, "Error", e);
		}
		return book;
	}

	/**
	 * A failed query leaves the previous (empty) list in place, and an empty table is queried
	 * again on every call.
	 */
	public List<Level> getAllLevels() {
		if (mLevels.size() == 0) {
			try {
				mLevels = MySQLiteHelper.getInstance().getLevelDao().queryForAll();
			} catch (SQLException e) {
				IPLog.e(TAG, e.getMessage(), e);
			}
		}
		return mLevels;
	}

	/**
	 * Matches the level's code, not its id, and returns null when no level has that code.
	 */
	public Level getLevelByLevelCode(String id) {
		for (Level l: getAllLevels()) {
			if (l.getCode().equals(id))
				return l;
		}
		return null;
	}

	public Level getLevelByFullLevelCode(String id) {
		for (Level l: getAllLevels()) {
			if (l.getCode().equals(id))
				return l;
		}
		return null;
	}

    /**
     * Returns null for an unknown level code and an empty list for a known level without books.
     * The argument is a level code, but books are matched on the level's id: code "L2" whose level
     * id is "x9" selects books with getLevelId() "x9".
     */
    public List<Book> getAllBooksByLevel(String levelId) {
		Level level = getLevelByFullLevelCode(levelId);
		if (level == null)
			return null;
		List<Book> listAllBooks = getAllBooks();
		List<Book> ret = new ArrayList<Book>();
		for (Book i: listAllBooks) {
			if (i != null && i.getLevelId().equals(level.getId())) {
				ret.add(i);
			}
		}
		return ret;
    }

	/**
	 * Once everything is loaded the cached list is returned directly. Otherwise both caches are
	 * cleared and refilled from one query sorted by level_id, then group_id, then sequence. On
	 * SQLException the caches stay empty, the flag stays false so the next call retries, and a new
	 * empty list is returned.
	 */
	public List<Book> getAllBooks() {
		if (mAllBooksLoaded) {
			return mBooks;
		}
		mBooks.clear();
		mBooksHash.clear();
		try {
			List<Book> ret = MySQLiteHelper.getInstance().getBookDao()
					.queryBuilder()
					.orderBy("level_id", true)
					.orderBy("group_id", true)
					.orderBy("sequence", true)
					.query();
            for (Book i: ret) {
				mBooksHash.put(i.getId(), i);
				mBooks.add(i);
			}
			mAllBooksLoaded = true;
			return ret;
		} catch (SQLException e) {
			IPLog.e(TAG, "Get All Books failed ", e);
			IPLog.e(TAG, "Error", e);
		}
		return new ArrayList<Book>();
	}
	
	/**
	 * A non-empty list counts as loaded, so an empty table is queried again on each call.
	 */
	public List<BookGroup> getAllGroup() {
		if (mGroups.size() > 0) {
			return mGroups;
		}
		mGroups.clear();
		try {
			mGroups.addAll(MySQLiteHelper.getInstance().getBookGroupDao()
					.queryForAll());
		} catch (SQLException e) {
			IPLog.e(TAG, "Get All Books failed ", e);
			IPLog.e(TAG, "Error", e);
		}
		return mGroups;
	}

	public BookGroup getGroup(String groupId) {
		for (BookGroup i: getAllGroup()) {
			if (i.getId().equals(groupId))
				return i;
		}
		return null;
	}
	
	/**
	 * Uses the size of the id cache when it holds anything; only an empty cache triggers a full
	 * load.
	 */
	public int getBookCount() {
		if (mBooksHash.size() > 0) {
			return mBooksHash.size();
		}
		return getAllBooks().size();
	}

	/**
	 * Writes to the database only; callers pass the cached instance, so the caches already show
	 * the change.
	 */
	public void updateBook(Book b) {
		try {
			MySQLiteHelper.getInstance().getBookDao().update(b);
		} catch (SQLException e) {
			IPLog.e(TAG, "updateBook failed ", e);
			IPLog.e(TAG, "Error", e);
		}
	}
	
	/**
	 * Removes the book from the id cache, then drops every list entry with the same id, which also
	 * catches a different instance cached for that id, and finally deletes the row.
	 */
	public void deleteBook(Book b) {
		if (mBooksHash.containsValue(b)) {
			mBooksHash.remove(b.getId());
		}
		if (mBooks.contains(b)) {
			mBooks.remove(b);
		}
		ArrayList<Book> toRemove = new ArrayList<Book>();
		for (Book i: mBooks) {
			if (i.getId().equals(b.getId()))
				toRemove.add(i);
		}
		for (Book i: toRemove) {
			mBooks.remove(i);
		}
		try {
			MySQLiteHelper.getInstance().getBookDao().delete(b);
		} catch (SQLException e) {
			IPLog.e(TAG, "deleteBook failed ", e);
			IPLog.e(TAG, "Error", e);
		}
	}

	/**
	 * Each server level is inserted when its id is absent and written over when it differs by
	 * equals; stored levels missing from the result are kept. The collected codes replace the
	 * saved level list only when at least one level came back.
	 */
	public void processLevel(LevelListResult result) {
		try {
			Dao<Level, String> mLevelDao = MySQLiteHelper.getInstance().getLevelDao();
			List<String> codes = new ArrayList<String>();
			for (LevelListResult.Level l : result.mLevels) {
				Level t = mLevelDao.queryForId(l.mId);
				Level result_level = new Level(l);
				if (t == null) {
					mLevelDao.create(result_level);
				} else if (!t.equals(result_level)) {
					mLevelDao.update(result_level);
				}
				codes.add(l.mCode);
			}
			mLevels.clear();
			if (codes.size() > 0) {
				AppSettings.setLevels(codes);
			}
		} catch (SQLException e) {
			IPLog.e(TAG, "Error", e);
		}
	}

	/**
	 * Counts the books of this group and level whose reading is not completed, and returns the URL
	 * of the group's video only when that count is 0. A group with three books of which one is
	 * still unread gives null; once all three are read, or if the group has no books at this
	 * level, the video URL comes back.
	 */
	public String getGroupVideo(String groupId, String levelId) {
		IPLog.d(TAG, "getGroupVideo group=" + groupId);
		int cntFinishedBook = 0;
		for (Book i: getAllBooks()) {
			IPLog.d(TAG, "Book " + i.mContentUri + " group=" + i.mGroupId + " completed=" + i.isUserReadCompleted() + " level=" + i.getLevelId());
			if (i.mGroupId.equals(groupId) && (i.getLevelId().equals(levelId))) {
				if (!i.isUserReadCompleted()) {
					cntFinishedBook++;
				}
			}
		}
		IPLog.d(TAG, "Finished book of the group " + cntFinishedBook);
		if (cntFinishedBook == 0) {
			BookGroup g = getGroup(groupId);
			return ServiceManager.getInstance().getURL(g.getVideo());
		}
		return null;
	}

	/**
	 * Merges one level's book list into the database: groups and new books are inserted, and
	 * existing books take the server's newer versions, URLs and higher scores.
	 */
	public void processBook(BookListResult result, String levelId) {
		if (levelId.equals("8ae58a915d769d74015d77933c55000b")) {
			IPLog.e(TAG, "break");
		}
		try {
			Dao<BookGroup, String> mBookGroupDao = MySQLiteHelper.getInstance()
					.getBookGroupDao();

			for (BookListResult.Group g : result.mGroups) {
				if (g.mId.equals("0001")) {
					IPLog.e(TAG, "break");
				}
				BookGroup t = mBookGroupDao.queryForId(g.mId);
				// The group is stored under the level it was fetched for, then inserted or updated
				// on the same rule as levels.
				BookGroup result_group = new BookGroup(g, levelId);
				if (t == null) {
					mBookGroupDao.create(result_group);
				} else if (!t.equals(result_group)) {
					mBookGroupDao.update(result_group);
				}
				if (g.mBooks != null) {
					for (BookListResult.Book b : g.mBooks) {
						if (b.mId.equals("37bc7c9645546eb2014565de546d008f")) {
							IPLog.e(TAG, "break");
						}
						// getBook also caches the stored book, so changes below go to the instance
						// the caches hold.
						Book existing_book = getBook(b.mId);
						Book result_book = new Book(b, g.mId, levelId);
						if (existing_book == null) {
							// addBook puts the new book in both caches and inserts its row.
							addBook(result_book);
						} else {
							Boolean needDBUpdate = false;
							if (existing_book.mBookDownloaded) {
								// A downloaded, unpacked book whose installed mBookVersion is
								// behind the server's new version is marked not downloaded so it
								// is fetched again; installed version 2 against server version 3
								// clears mBookDownloaded.
								if (existing_book.mBookUnpacked && existing_book.mBookVersion < result_book.mBookNewVersion) {
									existing_book.mBookDownloaded = false;
									needDBUpdate = true;
								}
							}
							if (existing_book.mBookNewVersion < result_book.mBookNewVersion) {
								// need to update database
								needDBUpdate = true;
								existing_book.mBookNewVersion = result_book.mBookNewVersion;
								existing_book.mContentUri = result_book.mContentUri;
							}
							// mCoverVersion is the cover saved on disk; SaveCoverToDiskTarget
							// raises it to mCoverNewVersion once the new cover is written.
							if (existing_book.mCoverVersion < result_book.mCoverNewVersion) {
								// need to update database
								needDBUpdate = true;
								existing_book.mCoverNewVersion = result_book.mCoverNewVersion;
								existing_book.mCoverUrl = result_book.mCoverUrl;
							}
                            // The score only rises: a higher server score replaces the local one,
                            // and a lower one leaves it as it is.
                            if (existing_book.getUserScore() < result_book.getUserScore()) {
                                existing_book.setUserScore(result_book.getUserScore());
                                needDBUpdate = true;
                            } else if (existing_book.getUserScore() > result_book.getUserScore()) {
                                existing_book.setUserScore(existing_book.getUserScore());
                            }
							// The row is written only when one of the checks above changed
							// something.
							if (needDBUpdate) {
								updateBook(existing_book);
							}
						}
					}
				}
			}
		} catch (SQLException e) {
			IPLog.e(TAG, "Error", e);
		}
	}
	
	private class LevelListCallback implements Callback<LevelListResult> {
		private Activity mContext = null;
		private SyncBookCallback mCallback = null;

		public LevelListCallback(Activity context, SyncBookCallback callback) {
			this.mContext = context;
			this.mCallback = callback;
		}

		@Override
		public void failure(RetrofitError error) {
			IPLog.e(TAG, "Fail to get LevelList", error);
            Date device_time = new Date();
            // The thresholds are in milliseconds; 45 days is 3,888,000,000 ms, beyond the int
            // range, so the long suffix is needed. With more than 45 days since the last
            // successful update the app goes back to SplashScreen and this activity finishes;
            // after 31 to 45 days only a warning is shown. The sync callback is called in every
            // case.
            if (device_time.getTime() - AppSettings.getLastUpdated().getTime() > 45L * 24 * 3600 * 1000) {
                IPLog.d(TAG, "last time " + AppSettings.getLastUpdated().toString() + " device time " + device_time.toString() + " diff " + (device_time.getTime() - AppSettings.getLastUpdated().getTime()));
                Intent intent = new Intent(mContext, SplashScreen.class);
                mContext.startActivity(intent);
                mContext.finish();
            } else if (device_time.getTime() - AppSettings.getLastUpdated().getTime() > 30L * 24 * 3600 * 1000) {
                IPLog.d(TAG, "last time " + AppSettings.getLastUpdated().toString() + " device time " + device_time.toString());
				MiscUtils.alertModal(mContext, R.string.offline_warning);
			}
	        mCallback.OnSyncLevelComplete();
		}

		@Override
		public void success(LevelListResult result, Response arg1) {
			Date device_time = new Date();
			// A device clock more than 7 days off the server date, in either direction, shows an
			// alert and exits, and the sync callback is not called on this path.
			if (Math.abs(device_time.getTime() - result.getServerDate().getTime()) > 7L * 24 * 3600 * 1000) {
				IPLog.d(TAG, "server time " + result.getServerDate().toString() + " device time " + device_time.toString());
				MiscUtils.alertAndExit(mContext, R.string.adjust_your_date);
			} else {
				AppSettings.setServerTime(result.getServerDate());
				AppSettings.setLastUpdated(new Date());
				BookManager.getInstance().processLevel(result);
				for (LevelListResult.Level l: result.mLevels) {
                    IPLog.d(TAG, "GET BOOK LIST : " + l.mCode + " (" + l.mId + ")");
					// One book-list request per level; each callback remembers its level id so its
					// books are stored under that level.
					ServiceManager.getInstance().getBookList(AppSettings.getUserId(), l.mId, new BookListCallback(l.mId));
				}
				// Called right after the book-list requests are issued, not after their results
				// are processed.
				mCallback.OnSyncLevelComplete();
			}
		}

	}

	private class BookListCallback implements Callback<BookListResult> {
		private String levelId;

		public BookListCallback(String levelId) {
			this.levelId = levelId;
		}
		@Override
		public void failure(RetrofitError error) {
			// Only logs; that level's books stay as they were.
			IPLog.e(TAG, "Fail to get BookList", error);
		}

		@Override
		public void success(BookListResult result, Response response) {
			BookManager.this.processBook(result, levelId);
		}

	}

	public static class SaveCoverToDiskTarget implements Target {
		/**
		 * Holds a strong reference to each pending target, since Picasso keeps targets only
		 * weakly; without this a target could be collected before its callback runs.
		 */
		private static final List<Target> sPending = new ArrayList<Target>();
		private Book mBook;

		public SaveCoverToDiskTarget(Book book) {
			mBook = book;
			sPending.add(this);
		}

		@Override
		public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
			sPending.remove(this);
			FileOutputStream outStream = null;
			try {
				outStream = new FileOutputStream(mBook.getCoverDownloadLocation());
				// Saved as JPEG at quality 90; raising mCoverVersion afterwards marks the cover
				// current so processBook stops treating it as outdated.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outStream);
				
				mBook.mCoverVersion = mBook.mCoverNewVersion;
				BookManager.getInstance().updateBook(mBook);
			} catch (Exception e) {
				IPLog.e(TAG, "Error", e);
			} finally {
				try {
					if (outStream != null) {
						outStream.close();
					}
				} catch (Throwable ignore) {}
			}
		}

		@Override
		public void onBitmapFailed(Drawable errorDrawable) {
			sPending.remove(this);
		}

		@Override
		public void onPrepareLoad(Drawable placeHolderDrawable) {
		}
	}

	/**
	 * Returns "<external files dir>/books/<bookId>/" with a trailing slash, creating the folders
	 * when they are missing.
	 */
	public static String getBookDirectory(String bookId) {
		String fullPath = App.getAppContext().getExternalFilesDir(null).getAbsolutePath()
				.concat("/books/" + bookId + "/");
		File pathToCreate = new File(fullPath);
		if (!pathToCreate.exists()) {
			pathToCreate.mkdirs();
		}
		return fullPath;
	}

	/**
	 * Subdirectories are always removed with all their contents, whatever the flags; deleteFiles
	 * governs only the files directly inside fileOrDirectory, and deleteFolder governs
	 * fileOrDirectory itself. Passing (dir, false, false) removes every subfolder of dir but keeps
	 * its top-level files and dir.
	 */
	public static void DeleteRecursiveFolders(File fileOrDirectory, boolean deleteFiles, boolean deleteFolder) {
	    if (fileOrDirectory.isDirectory()) {
	        for (File child : fileOrDirectory.listFiles()) {
	        	if (child.isDirectory())
	        		DeleteRecursiveFolders(child, true, true);
	        	else {
		        	if (deleteFiles)
		        		child.delete();
	        	}
	        }
	    }
        if (deleteFolder)
		    fileOrDirectory.delete();
	}

	public interface SyncBookCallback {
		void OnSyncLevelComplete();
	}

	private class BookDownloadCallback implements ServiceManager.BookDownloadListener {
		private Book mBook;

		public BookDownloadCallback(Book book) {
			this.mBook = book;
		}
		@Override
		public void bookStartDownload(float size, int downloadStatus) {
			// for now, nothing is done
		}

		@Override
		public void bookStopDownload() {
		}

		@Override
		public void bookDownloadUpdateProgress(float percent) {
		}

		@Override
		public void bookFinishDownload() {
		}
	}


	/**
	 * Entry point of a sync: it only starts the level-list request, and the callbacks above do the
	 * rest.
	 */
	public void syncAllBooks(Activity activity, SyncBookCallback callback) {
		ServiceManager.getInstance().getLevelList(AppSettings.getUserId(), new LevelListCallback(activity, callback));
	}
}

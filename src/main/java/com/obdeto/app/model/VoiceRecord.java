/*
 * Maps one row of the voices table to a recorded voice belonging to a book, either through
 * ORMLite's annotated fields or by copying columns from a raw Cursor in importFromDb. The book is
 * stored only as its string id and is looked up through BookManager each time getBook is called.
 * The page recordings of this voice are fetched by its id. generateVoicePath builds file names for
 * new recordings under the voice's directory.
 */
package com.obdeto.app.model;

import android.database.Cursor;
import android.os.SystemClock;
import android.util.SparseArray;

import com.obdeto.app.manager.BookManager;
import com.obdeto.app.util.IPLog;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;

@DatabaseTable(tableName = VoiceRecord.TABLE_VOICES)
public class VoiceRecord {

	private static final String TAG = "VoiceRecord";
	
	/**
	 * Generated ID column
	 */
	@DatabaseField(columnName = COLUMN_VOICE_ID, generatedId=true)
	private int mId;
	
	/**
	 * Name of the voice
	 */
	@DatabaseField(columnName = COLUMN_VOICE_NAME)
	private String mName;
	
	/**
	 * Indicates if this voice is default or not
	 */
	@DatabaseField(columnName = COLUMN_VOICE_IS_DEFAULT)
	private Boolean mIsDefault = false;
	
	/**
	 * Path of the custom voice
	 */
	@DatabaseField(columnName = COLUMN_VOICE_PATH)
	private String mPath;
	
	/**
	 * Holds the book's id rather than the Book itself; setBook writes it and getBook resolves it.
	 */
	@DatabaseField(columnName = COLUMN_VOICE_BOOK)
	private String mBookId;
	
	public static final String TABLE_VOICES = "voices";
	
	public static final String COLUMN_VOICE_ID = "_id";
	public static final String COLUMN_VOICE_NAME = "name";
	public static final String COLUMN_VOICE_PATH = "path";
	public static final String COLUMN_VOICE_BOOK = "book_id";
	public static final String COLUMN_VOICE_IS_DEFAULT = "is_default";
	
	public VoiceRecord() {
	}

	public VoiceRecord(Cursor cursor) {
		importFromDb(cursor);
	}

	/**
	 * The cursor must be positioned on a row that has all five columns. is_default is read as an
	 * integer, and only the value 1 counts as true.
	 */
	public void importFromDb(Cursor c) {
		mId = c.getInt(c.getColumnIndex(COLUMN_VOICE_ID));
		mName = c.getString(c.getColumnIndex(COLUMN_VOICE_NAME));
		mPath = c.getString(c.getColumnIndex(COLUMN_VOICE_PATH));
		mBookId = c.getString(c.getColumnIndex(COLUMN_VOICE_BOOK));
		mIsDefault = c.getInt(c.getColumnIndex(COLUMN_VOICE_IS_DEFAULT)) == 1;
	}

	public int getId() {
		return this.mId;
	}

	public String getName() {
		return mName;
	}

	public boolean isDefault() {
		return mIsDefault;
	}

	public String getPath() {
		return mPath;
	}

	public void setIsDefault(boolean isDefault) {
		this.mIsDefault = isDefault;
	}

	/**
	 * Resolved on every call through the BookManager singleton, so the result depends on that
	 * manager's current state.
	 */
	public Book getBook() {
		return BookManager.getInstance().getBook(mBookId);
	}

	public void setId(int id) {
		this.mId = id;
	}

	/**
	 * Looks the records up by mId; before a generated id has been assigned, mId is still 0.
	 */
	public SparseArray<PageVoiceRecord> getPageRecords() {
		return PageVoiceRecord.getPageRecordsByVoiceId(mId);
	}

	public void setName(String name) {
		this.mName = name;
	}

	/**
	 * Creates the directory if needed, then appends page, underscore and uptime to mPath. For
	 * example, mPath "/v/", page 3 and uptime 12345 give "/v/3_12345.3gp". The file lands inside
	 * the directory only when mPath ends with a separator.
	 */
	public String generateVoicePath(int page) {
		File destDir = new File(mPath);
		if (!destDir.exists()) {
			destDir.mkdirs();
		}
		
		return mPath + page + "_"
				+ SystemClock.uptimeMillis() + ".3gp";
	}

	public void setPath(String path) {
		this.mPath = path;
	}

	/**
	 * book must be non-null, since its id is read for the log line before it is stored.
	 */
	public void setBook(Book book) {
		IPLog.d(TAG, "setBook " + book.getId());
		this.mBookId = book.getId();
	}

}

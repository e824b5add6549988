/*
 * Represents a book, stored as a row of the "books" table through ORMLite annotations, and loads
 * its content lazily from book.xml in the book's directory using the Simple XML Persister.
 * readBookData parses the XML into an XmlBook and copies its meta fields onto the entity;
 * getBookData runs it on first use, and getPages picks out and caches the page set for a language.
 * Fields without @DatabaseField, such as the reading time, the page cache, the end info and the
 * XML flags, live only in memory. Score and accumulated reading time are sent to the server
 * through ServiceManager callbacks.
 */
package com.obdeto.app.model;

import android.util.Log;

import com.obdeto.app.AppSettings;
import com.obdeto.app.manager.BookManager;
import com.obdeto.app.manager.ServiceManager;
import com.obdeto.app.model.service.BookListResult;
import com.obdeto.app.model.service.UploadBookScoreResult;
import com.obdeto.app.model.service.UploadBookTimeResult;
import com.obdeto.app.model.xml.XMLReflection;
import com.obdeto.app.model.xml.XmlBook;
import com.obdeto.app.model.xml.XmlPage;
import com.obdeto.app.model.xml.XmlPages;
import com.obdeto.app.model.xml.XmlQuestion;
import com.obdeto.app.util.IPLog;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

@DatabaseTable(tableName = "books")
public class Book
{
	public static final String TABLE_BOOKS = "books";

	public static final String COLUMN_BOOK_NAME = "name";
	public static final String COLUMN_BOOK_ID = "_id";
	public static final String COLUMN_BOOK_COVER = "cover";
	public static final String COLUMN_BOOK_COVER_URL = "cover_url";
	public static final String COLUMN_BOOK_COVER_VERSION = "cover_version";
	public static final String COLUMN_BOOK_COVER_NEW_VERSION = "cover_nversion";
	public static final String COLUMN_BOOK_CONTENT_URI = "content_uri";
	public static final String COLUMN_BOOK_VERSION = "book_version";
	public static final String COLUMN_BOOK_NEW_VERSION = "book_nversion";
	public static final String COLUMN_BOOK_PATH = "path";
	public static final String COLUMN_BOOK_GROUP = "group_id";
	public static final String COLUMN_BOOK_SEQUENCE = "sequence";
	public static final String COLUMN_BOOK_SCORE = "score";
	public static final String COLUMN_LEVEL_ID = "level_id";
	public static final String COLUMN_BOOK_RTM_BOOKMARK = "rtm_bookmark";
	public static final String COLUMN_BOOK_RIT_BOOKMARK = "rit_bookmark";
	public static final String COLUMN_BOOK_COMPLETED = "completed";
	public static final String COLUMN_BOOK_DOWNLOADED = "downloaded";
	public static final String COLUMN_BOOK_UNPACKED = "unpacked";
	public static final String COLUMN_BOOK_UNPACKING = "unpacking";
	public static final String COLUMN_BOOK_CONTENT_SIZE = "content_size";
	public static final String COLUMN_BOOK_LEARNING_GOAL = "learning_goal";
	public static final String COLUMN_BOOK_TEMP_ZIP = "temp_zip";

	public static final String CONTENT_DOWNLOADED_FILE = "content_download.zip";
	public static final String COVER_DOWNLOADED_FILE = "cover_download.jpg";
	private static String TAG = "Book";
	private static final String DEFAULT_XML_FILE = "book.xml";
	/**
	 * The string id is the primary key and is supplied by the caller or the server, not generated.
	 */
	@DatabaseField(columnName = COLUMN_BOOK_ID, id = true)
	private String mId;
	@DatabaseField(columnName = COLUMN_BOOK_COVER_URL)
	public String mCoverUrl;
	@DatabaseField(columnName = COLUMN_BOOK_COVER_VERSION)
	public long mCoverVersion;
	@DatabaseField(columnName = COLUMN_BOOK_COVER_NEW_VERSION)
	public long mCoverNewVersion;
	@DatabaseField(columnName = COLUMN_BOOK_CONTENT_URI)
	public String mContentUri;
	@DatabaseField(columnName = COLUMN_BOOK_VERSION)
	public long mBookVersion;
	@DatabaseField(columnName = COLUMN_BOOK_NEW_VERSION)
	public long mBookNewVersion;
	@DatabaseField(columnName = COLUMN_BOOK_GROUP)
	public String mGroupId;
	@DatabaseField(columnName = COLUMN_BOOK_NAME)
	private String mName;
	@DatabaseField(columnName = COLUMN_BOOK_COVER)
	public String mCover;
	@DatabaseField(columnName = COLUMN_LEVEL_ID)
	private String mLevelId;
	@DatabaseField(columnName = COLUMN_BOOK_PATH)
	private String mDirectory;
	@DatabaseField(columnName = COLUMN_BOOK_LEARNING_GOAL)
	private String mLearningGoal;
	@DatabaseField(columnName = COLUMN_BOOK_SEQUENCE)
	public int mSequence;
	@DatabaseField(columnName = COLUMN_BOOK_SCORE)
	private int mUserScore;
	@DatabaseField(columnName = COLUMN_BOOK_RTM_BOOKMARK)
	public int mRTMBookmark;
	@DatabaseField(columnName = COLUMN_BOOK_RIT_BOOKMARK)
	public int mRITBookmark;
	@DatabaseField(columnName = COLUMN_BOOK_CONTENT_SIZE)
	public int mBookContentSize;
	@DatabaseField(columnName = COLUMN_BOOK_TEMP_ZIP)
	public String mTempZipPath;
	/**
	 * Seconds added by addReadingTime and taken off by uploadBookTime after a successful upload;
	 * this value is not persisted.
	 */
	private int mUserReadingTime = 0;
	/**
	 * Filled by getPages with the page set found for each requested language code.
	 */
	private HashMap<String, XmlPages> mCacheXmlPages = new HashMap<String, XmlPages>();
	private String mEndPicture, mEndSound;
	private boolean mIsReady = false;
	private boolean mIsComplete = false;
	private boolean mIsAnimated = false;
	private boolean mIsTextWrapper = false;
	@DatabaseField(columnName = COLUMN_BOOK_COMPLETED)
	private boolean mUserReadCompleted = false;
	@DatabaseField(columnName = COLUMN_BOOK_DOWNLOADED)
	public boolean mBookDownloaded = false;
	@DatabaseField(columnName = COLUMN_BOOK_UNPACKED)
	public boolean mBookUnpacked = false;
	@DatabaseField(columnName = COLUMN_BOOK_UNPACKING)
	public boolean mBookUnpacking = false;
	/**
	 * totalPages, getPage and getPageIndex all read the page set for this language.
	 */
	private String mLanguage = "en";

	public Book()
	{
	}

	/**
	 * Local cover and content versions start at 0 while the new versions take the server values.
	 * The score is copied only when the server sent one, otherwise it stays 0.
	 */
	public Book(BookListResult.Book bookData, String groupId, String levelId)
	{
		mId = bookData.mId;
		mCoverUrl = bookData.mCover.mCover;
		mCoverVersion = 0;
		mCoverNewVersion = bookData.mCover.mVersion;
		mContentUri = bookData.mContent.mContent;
		mBookVersion = 0;
		mBookNewVersion = bookData.mContent.mVersion;
		mGroupId = groupId;
		mLevelId = levelId;
		mSequence = bookData.mSequence;
		mDirectory = BookManager.getInstance().getBookDirectory(bookData.mId);

		if (bookData.mScore != null)
		{
			mUserScore = bookData.mScore;
		}
	}

	public Book(String baseDirectory)
	{
		mDirectory = baseDirectory;
	}

	public String getLevelId()
	{
		return mLevelId;
	}

	/**
	 * concat adds no separator, so mDirectory must already end with one: "/a/b/" gives
	 * "/a/b/cover_download.jpg". getXmlFile, by contrast, inserts "/" itself.
	 */
	public String getCoverDownloadLocation()
	{
		return mDirectory.concat(COVER_DOWNLOADED_FILE);
	}

	public File getContentDownloadFile()
	{
		return new File(mDirectory.concat(CONTENT_DOWNLOADED_FILE));
	}

	// Get local directory path
	public String getBaseDirectory()
	{
		return mDirectory;
	}

	public boolean isTextWrapper()
	{
		return mIsTextWrapper;
	}

	// Get XML file path which locates in local book directory
	private String getXmlFile() throws IOException
	{
		Log.d("DIRECTORY", mDirectory);
		return mDirectory + "/" + DEFAULT_XML_FILE;
	}

	// Read XML data into Book field
	public void readBookData()
	{
		try
		{
			Serializer xmlSerial = new Persister();
			// mBookData is set before the meta fields are copied, so if a missing meta or end-info
			// element throws, the book keeps the parsed data but some fields stay unset. If
			// parsing itself fails, mBookData keeps its previous value, which is null on the first
			// call.
			mBookData = xmlSerial.read(XmlBook.class, new File(getXmlFile()));

			mName = mBookData.mMeta.mName;
			mCover = mBookData.mMeta.mCover;
			mLearningGoal = mBookData.mMeta.mLearningGoal;
			mEndSound = mBookData.mMeta.mEndInfo.mSound;
			mEndPicture = mBookData.mMeta.mEndInfo.mEndPicture;
			mIsAnimated = mBookData.mAnimated;
			mIsComplete = mBookData.mComplete;
			mIsReady = mBookData.mReady;
			mIsTextWrapper = mBookData.mTextWrapper;
		}
		catch (IOException e)
		{
			IPLog.e(TAG, "Error", e);
		}
		catch (Exception e)
		{
			IPLog.e(TAG, "Error", e);
		}
	}

	private XmlBook mBookData;

	public XmlBook getBookData()
	{
		// A failed parse leaves mBookData null, so every later call parses again and this method
		// can still return null.
		if (mBookData == null)
		{
			readBookData();
		}

		return mBookData;
	}

	public String getName()
	{
		return mName;
	}

	// Get the pages for a language, cached per language code.
	// @language - Language code.
	public XmlPages getPages(String language)
	{
		// Only hits are cached; a language with no matching page set returns null and rescans the
		// XML on each call.
		if (mCacheXmlPages.containsKey(language))
		{
			return mCacheXmlPages.get(language);
		}

		for (XmlPages xp : getBookData().mPages)
		{
			// Stored languages are lowercased and a blank one counts as "en", but the argument is
			// compared as given. So "EN" in the XML matches getPages("en"), while getPages("EN")
			// finds nothing.
			String l = xp.mLanguage.toLowerCase();

			if (l.equals(""))
			{
				l = "en";
			}

			if (l.equals(language))
			{
				mCacheXmlPages.put(language, xp);

				return xp;
			}
		}

		return null;
	}

	public int totalPages()
	{
		return getPages(mLanguage).mPages.size();
	}

	public XmlPage getPage(int position)
	{
		return getPages(mLanguage).mPages.get(position);
	}

	public int totalQuestions()
	{
		return getBookData().mQuestions.size();
	}

	public XmlQuestion getQuestion(int position)
	{
		return getBookData().mQuestions.get(position);
	}

	public List<XMLReflection> getReflection()
	{
		return getBookData().mReflections;
	}

	public boolean hasReflectionData()
	{
		return getBookData().mReflections != null;
	}

	public String getEndPicture()
	{
		return mEndPicture;
	}

	public String getEndSound()
	{
		return mEndSound;
	}

	public void setUserReadCompleted(boolean complete)
	{
		mUserReadCompleted = complete;
	}

	public int isCompleted()
	{
		return 0;
	}

	public void setIsCompleted(int i)
	{
	}

	public String getCover()
	{
		// When no cover is known, the XML is read and the book is saved through BookManager, so
		// the cover is stored for later loads from the database.
		if (mCover == null)
		{
			readBookData();
			BookManager.getInstance().updateBook(this);
		}

		return mCover;
	}

	public Boolean isUserReadCompleted()
	{
		// Any positive score also counts as completed, even when the flag was never set.
		return mUserReadCompleted || mUserScore > 0;
	}

	public void setUserScore(int score)
	{
		// The local score changes at once, whatever the upload result; a failed upload is only
		// logged and not retried.
		mUserScore = score;
		// send score values to server so can store into server
		ServiceManager.getInstance().uploadBookScore(AppSettings.getUserId(), getId(), score, new Callback<UploadBookScoreResult>()
		{
			@Override
			public void success(UploadBookScoreResult result, Response response)
			{
			}

			@Override
			public void failure(RetrofitError error)
			{
				IPLog.e(TAG, "Unable to update score", error);
			}
		});
	}

	public void uploadBookTime()
	{
		// Returns when no time has been recorded since the last successful upload.
		if (mUserReadingTime == 0)
		{
			return;
		}

		// only the seconds sent are taken off: reading goes on while the upload runs
		final int time = mUserReadingTime;
		ServiceManager.getInstance().uploadBookTime(AppSettings.getUserId(), getId(), time, new Callback<UploadBookTimeResult>()
		{
			@Override
			public void success(UploadBookTimeResult result, Response response)
			{
				// Example: 30 seconds are sent and 10 more are added while the upload runs, giving
				// 40; subtracting 30 leaves the 10 unsent seconds.
				mUserReadingTime -= time;
			}

			@Override
			public void failure(RetrofitError error)
			{
				// On failure the counter is left as it is, so the next call sends those seconds
				// again together with any new time.
				IPLog.e(TAG, "Unable to update time", error);
			}
		});
	}

	public int getUserScore()
	{
		return mUserScore;
	}

	public String getId()
	{
		return mId;
	}

	public void setId(String id)
	{
		this.mId = id;
	}

	public int getPageIndex(XmlPage page)
	{
		return getPages(mLanguage).mPages.indexOf(page);
	}

	public String getLearningGoal()
	{
		return mLearningGoal;
	}

	public boolean isLocked()
	{
		// A book whose group cannot be found is treated as locked.
		BookGroup group = BookManager.getInstance().getGroup(mGroupId);

		if (group == null)
		{
			return true;
		}
		else
		{
			return group.isLocked();
		}
	}

	public void addReadingTime(int seconds)
	{
		mUserReadingTime += seconds;
	}

	/**
	 * Drops any seconds not yet uploaded.
	 */
	public void clearReadingTime()
	{
		mUserReadingTime = 0;
	}
}

/*
 * Represents one recorded audio clip for one page of a voice recording, stored in the "pvoices"
 * table. A new take is held in the unsaved temp path until save promotes it to the stored path,
 * deleting the old file and writing the row with createOrUpdate, or until discard deletes the
 * take. getPageRecordsByVoiceId loads every clip of a voice into a SparseArray keyed by page
 * index, which VoiceRecordManager uses to join pages in order.
 */
package com.obdeto.app.model;

import android.util.Log;
import android.util.SparseArray;

import com.obdeto.app.helper.MySQLiteHelper;
import com.obdeto.app.util.IPLog;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.sql.SQLException;
import java.util.List;

@DatabaseTable(tableName = PageVoiceRecord.TABLE_PVOICES)
public class PageVoiceRecord
{
	public static final String COLUMN_PVOICE_ID = "_id";
	public static final String COLUMN_VOICE_PATH = "path";
	public static final String COLUMN_VOICE_ID = "voice_id";
	public static final String COLUMN_PAGE_INDEX = "page_index";
	public static final String TABLE_PVOICES = "pvoices";
	/**
	 * The id is generated by the database and is 0 until the row is inserted; createOrUpdate uses
	 * it to choose between an insert and an update.
	 */
	@DatabaseField(columnName = COLUMN_PVOICE_ID, generatedId = true)
	private int mId;
	@DatabaseField(columnName = COLUMN_VOICE_PATH)
	private String mPath = "";
	@DatabaseField(columnName = COLUMN_VOICE_ID)
	private int mVoiceId;
	@DatabaseField(columnName = COLUMN_PAGE_INDEX)
	private int mPageIndex;
	/**
	 * Not persisted; it holds a new take until save or discard is called.
	 */
	private String mTempPath = "";
	private static final String TAG = "PageVoiceRecord";

	public PageVoiceRecord()
	{

	}

	public PageVoiceRecord(int voiceId, int pageIndex)
	{
		mVoiceId = voiceId;
		mPageIndex = pageIndex;
	}

	public String getTempPath()
	{
		return mTempPath;
	}

	public void setTempPath(String tempPath)
	{
		this.mTempPath = tempPath;
	}

	private void deleteFile(String absolutePath)
	{
		File file = new File(absolutePath);

		if (file.exists())
		{
			file.delete();
		}
	}

	/**
	 * Deletes only the temporary take; the stored path and the database row are left as they are.
	 */
	public void discard()
	{
		if (mTempPath.trim().equals(""))
		{
			return;
		}

		deleteFile(mTempPath);
	}

	public void save()
	{
		Log.d("PageVoiceRecord", "save " + mTempPath + " & " + mPath);

		// Example: with temp "t.m4a" and path "old.m4a", the file old.m4a is deleted, path becomes
		// "t.m4a" and temp is cleared.
		if (!mTempPath.trim().equals(""))
		{
			if (!mPath.trim().equals(""))
			{
				deleteFile(mPath);
			}

			mPath = mTempPath;
			mTempPath = "";

		}

		// Without any recording there is nothing to store, so a page that has no clip gets no row.
		if (mPath.trim().equals(""))
		{
			return;
		}

		MySQLiteHelper.getInstance().getWritableDatabase();

		try
		{
			Dao<PageVoiceRecord, Integer> dao = MySQLiteHelper.getInstance().getPageVoiceRecordDao();

			dao.createOrUpdate(this);
		}
		catch (SQLException e)
		{
			IPLog.e(TAG, "Error", e);
		}
	}

	public static SparseArray<PageVoiceRecord> getPageRecordsByVoiceId(int voiceId)
	{
		SparseArray<PageVoiceRecord> pageRecords = new SparseArray<PageVoiceRecord>();

		try
		{
			Dao<PageVoiceRecord, Integer> dao = MySQLiteHelper.getInstance().getPageVoiceRecordDao();

			List<PageVoiceRecord> items = dao.queryForEq(COLUMN_VOICE_ID, voiceId);

			for (PageVoiceRecord item : items)
			{
				// If two rows share a page index, the one read later replaces the earlier one.
				pageRecords.put(item.mPageIndex, item);

			}

		}
		catch (SQLException e)
		{
			IPLog.e(TAG, "Error", e);
		}

		return pageRecords;
	}

	public String getPath()
	{
		return mPath;
	}

	public int getVoiceId()
	{
		return mVoiceId;
	}

	public void setVoiceId(int voiceId)
	{
		mVoiceId = voiceId;
	}

	public void delete()
	{
		// The file is removed first, and the row is still deleted by id even when no file exists;
		// a pending temp file is not touched.
		if (!mPath.trim().equals(""))
		{
			deleteFile(mPath);
		}

		try
		{
			Dao<PageVoiceRecord, Integer> dao = MySQLiteHelper.getInstance().getPageVoiceRecordDao();

			dao.deleteById(mId);
		}
		catch (SQLException e)
		{
			IPLog.e(TAG, "Error", e);

		}
	}

	public void setPageIndex(int index)
	{
		mPageIndex = index;
	}
}

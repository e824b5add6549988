/*
 * Stores a book group as a row of the "book_group" table, keyed by the group id and holding a
 * video reference and a locked flag copied from the server's group data. Book.isLocked reads the
 * flag through this class. Two groups are equal when their id, video and locked values match.
 */
package com.obdeto.app.model;

import android.text.TextUtils;

import com.obdeto.app.model.service.BookListResult;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "book_group")
public class BookGroup
{
	public static final String TABLE_BOOK_GROUP = "book_group";
	public static final String COLUMN_GROUP_ID = "group_id";
	public static final String COLUMN_VIDEO = "video";
	public static final String COLUMN_LOCKED = "locked";

	@DatabaseField(columnName = COLUMN_GROUP_ID, id = true)
	private String mId;
	@DatabaseField(columnName = COLUMN_VIDEO)
	private String mVideo;
	@DatabaseField(columnName = COLUMN_LOCKED)
	private Boolean mLocked;

	public BookGroup()
	{
	}

	/**
	 * The levelId argument is not stored.
	 */
	public BookGroup(BookListResult.Group groupData, String levelId)
	{
		mId = groupData.mId;
		mVideo = groupData.mVideo;
		mLocked = groupData.mLocked;
	}

	public String getId()
	{
		return mId;
	}

	public String getVideo()
	{
		return mVideo;
	}

	public boolean isLocked()
	{
		return mLocked;
	}

	@Override
	public boolean equals(Object b)
	{
		if (!(b instanceof BookGroup))
		{
			return false;
		}

		BookGroup bg = (BookGroup) b;

		// TextUtils.equals treats two null strings as equal, so groups with no id or no video can
		// still match.
		return TextUtils.equals(bg.mId, this.mId) && TextUtils.equals(bg.mVideo, this.mVideo) && bg.mLocked == this.mLocked;
	}
}

/*
 * Stores a learning level as a row of the "levels" table, holding the id, code, name, expiry date
 * and colour copied from the server's level list. The expiry comes from the service object's
 * getExpiry method, not from a raw field. Equality covers every stored field except the colour.
 */
package com.obdeto.app.model;

import com.obdeto.app.model.service.LevelListResult;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "levels")
public class Level
{
	public static final String TABLE_LEVEL = "levels";

	public static final String COLUMN_LEVEL_ID = "level_id";
	public static final String COLUMN_LEVEL_CODE = "code";
	public static final String COLUMN_LEVEL_NAME = "name";
	public static final String COLUMN_LEVEL_EXPIRE = "expire";
	public static final String COLUMN_LEVEL_COLOUR = "colour";

	@DatabaseField(columnName = COLUMN_LEVEL_ID, id = true)
	private String mId;
	@DatabaseField(columnName = COLUMN_LEVEL_CODE)
	private String mCode;
	@DatabaseField(columnName = COLUMN_LEVEL_NAME)
	private String mName;
	@DatabaseField(columnName = COLUMN_LEVEL_EXPIRE)
	private Date mExpire;
	@DatabaseField(columnName = COLUMN_LEVEL_COLOUR)
	private String mColour;

	public Level()
	{
	}

	public Level(LevelListResult.Level levelData)
	{
		mId = levelData.mId;
		mCode = levelData.mCode;
		mName = levelData.mName;
		mExpire = levelData.getExpiry();
		mColour = levelData.mColour;
	}

	// get level code
	public String getCode()
	{
		return mCode;
	}

	public Date getExpiry()
	{
		return mExpire;
	}

	@Override
	public boolean equals(Object b)
	{
		if (!(b instanceof Level))
		{
			return false;
		}

		Level bg = (Level) b;

		// The colour is not compared, so two levels that differ only in colour are equal.
		return bg.mId.equals(mId) && bg.mName.equals(mName) && bg.mCode.equals(mCode) && bg.mExpire.equals(mExpire);
	}

	public String getName()
	{
		return mName;
	}

	public String getColour()
	{
		return mColour;
	}

	public String getId()
	{
		return mId;
	}
}

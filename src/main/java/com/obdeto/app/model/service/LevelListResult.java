/*
 * Parses the level list reply: inline level elements, each with an id, name, colour, expiry and
 * optional code, plus an optional server date on the root. Dates are kept as raw strings and
 * converted by MiscUtils.parseDate only when their getter is called.
 */
package com.obdeto.app.model.service;

import com.obdeto.app.util.MiscUtils;

import java.util.Date;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict=false)
public class LevelListResult {

	@Root(strict=false)
	public static class Level {

		@Attribute(name="id")
		public String mId;

		@Attribute(name="name")
		public String mName;

		@Attribute(name="code", required=false)
		public String mCode;
		
		@Attribute(name="colour")
		public String mColour;
		
		@Attribute(name="expiry")
		private String mExpire;
		
		/**
		 * Parses the raw expiry text again on every call; nothing is cached.
		 */
		public Date getExpiry() {
			return MiscUtils.parseDate(mExpire);
		}
	}

	@ElementList(entry="level", inline=true)
	public List<Level> mLevels;

	@Attribute(name="system_date", required=false)
	private String mServerDate;
	
	public Date getServerDate() {
		return MiscUtils.parseDate(mServerDate);
	}
}

/*
 * Central static store for the app's constants and user preferences: XML tag and attribute names,
 * level codes, time limits, and getter/setter pairs that read and write the default
 * SharedPreferences through App.getAppContext. Each preference setter opens an editor and commits
 * synchronously, so the value is on disk when the call returns. initialize must run before the
 * typeface getters, since they load from that context's assets; App.onCreate calls it at startup.
 * The server time is held in memory only and is not saved to preferences.
 */
package com.obdeto.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.obdeto.app.util.MiscUtils;

import java.util.Date;
import java.util.List;

public class AppSettings {
	
	/**
	 * Starts as the time this class was loaded, until setServerTime replaces it; the setter keeps
	 * the caller's Date object itself, so later changes to that object show here.
	 */
	private static Date mServerTime = new Date();
	public static final String EMAIL_SUPPORT = "support@bookshelf.example";
	public static final String DEFAULT_LANGUAGE = "en";
	public static final String LEVEL_00 = "00";
	public static final String LEVEL_01 = "01";
	public static final String LEVEL_02 = "02";
	public static final String LEVEL_03 = "03";
	public static final String LEVEL_04 = "04";
	public static final String LEVEL_05 = "05";
	public static final String LEVEL_06 = "06";
	public static final String LEVEL_07 = "07";
	public static final String LEVEL_08 = "08";
	public static final String LEVEL_09 = "09";
	public static final String LEVEL_10 = "10";
	public static final String LEVEL_11 = "11";
	public static final String LEVEL_12 = "12";
	public static final String LEVEL_13 = "13";
	public static final String LEVEL_INT = "level_international";
	public static final String LINE_BREAK = "fnf_linkbreak";
	
	public static void setServerTime(Date serverTime){
		AppSettings.mServerTime = serverTime;
	}
	
	public static Date getServerTime(){
		return AppSettings.mServerTime;
	}
	
	/**
	 * Set by initialize and read only by the typeface getters below, while the preference methods
	 * use App.getAppContext instead.
	 */
	private static Context sAppContext;
	/**
	 * QuestionAdapter stops drawing questions for a book once it holds this many.
	 */
	public static final int MAX_QUESTIONS = 5;
	
	public static void initialize(Context appContext) {
		sAppContext = appContext;
	}
	
	public static final String PREF_LAST_UPDATED = "last-updated";
	public static final String PREF_USER_ID = "user-id";
	public static final String PREF_USER_NAME = "user-name";
	public static final String PREF_HIGHLIGHTING = "highlighting";
	public static final String PREF_SOUND = "sound";
	public static final String PREF_LOCATION = "location";
	public static final String PREF_ANALYTICS_LOCATION = "analytics-location";
	public static final String PREF_LEVELS = "levels";
	
	public static void setLastUpdated(Date date) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(App.getAppContext());
		SharedPreferences.Editor editor = pref.edit();
		editor.putLong(PREF_LAST_UPDATED, date.getTime());
		// commit writes synchronously and returns a success flag that every preference setter here
		// ignores.
		editor.commit();
	}
	
	public static Date getLastUpdated() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(App.getAppContext());
		// With no stored value the current time is returned, so a fresh install reports that it
		// was last updated just now.
		Long result = pref.getLong(PREF_LAST_UPDATED, (new Date()).getTime());
		return new Date(result);
	}
	
	private static Typeface mAppTypeface, mAppTypefaceBold;
	
	/**
	 * Loads the font file from assets on the first call and caches it in a static field, so later
	 * calls return the same Typeface.
	 */
	public static Typeface getAppTypeface()
	{
		if(null == mAppTypeface)
		{
			mAppTypeface = Typeface.createFromAsset(sAppContext.getAssets(), "fonts/HVD_Comic_Serif_Pro.otf");
		}
		return mAppTypeface;
	}
	
	/**
	 * Lazily loads and caches its own Typeface from the same asset path, kept separate from
	 * mAppTypeface.
	 */
	public static Typeface getAppTypefaceBold()
	{
		if(null == mAppTypefaceBold)
		{
			mAppTypefaceBold = Typeface.createFromAsset(sAppContext.getAssets(), "fonts/HVD_Comic_Serif_Pro.otf");
		}
		return mAppTypefaceBold;
	}
	
	public static final long ANIMATE_SELECT_BOOK_DURATION = 500;
	/**
	 * Computed once, when this class is first loaded, from 20 dips.
	 */
	public static final long ANIMATE_SELECT_BOOK_DISTANCE = MiscUtils
			.pixelsFromDips(20);
	
	public static String getUserId() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(App.getAppContext());
		// Null when no user id has been stored, whereas the user name getter defaults to an empty
		// string.
		return pref.getString(PREF_USER_ID, null);
	}
	
	public static void setUserId(String userId) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(App.getAppContext());
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(PREF_USER_ID, userId);
		editor.commit();
	}
	
	public static String getUserName() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(App.getAppContext());
		return pref.getString(PREF_USER_NAME, "");
	}
	
	public static void setUserName(String userName) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(App.getAppContext());
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(PREF_USER_NAME, userName);
		editor.commit();
	}
	
	public static Boolean getHighlighting() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(App.getAppContext());
		// Highlighting is on until setHighlighting stores a value.
		return pref.getBoolean(PREF_HIGHLIGHTING, true);
	}
	
	public static void setHighlighting(boolean value) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(App.getAppContext());
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(PREF_HIGHLIGHTING, value);
		editor.commit();
	}
	
	public static boolean isEnableGeneralSound() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(App.getAppContext());
		// Sound is on by default.
		return pref.getBoolean(PREF_SOUND, true);
	}
	
	public static void setEnableGeneralSound(Boolean enable) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(App.getAppContext());
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(PREF_SOUND, enable);
		editor.commit();
	}
	
	public static String getServerLocation() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(App.getAppContext());
		// Both server locations are null until their setters store a value.
		return pref.getString(PREF_LOCATION, null);
	}
	
	public static String getAnalyticsServerLocation() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(App.getAppContext());
		return pref.getString(PREF_ANALYTICS_LOCATION, null);
	}
	
	public static void setServerLocation(String location) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(App.getAppContext());
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(PREF_LOCATION, location);
		editor.commit();
	}
	
	public static void setAnalyticsServerLocation(String location) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(App.getAppContext());
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(PREF_ANALYTICS_LOCATION, location);
		editor.commit();
	}
	
	/**
	 * Stores the list as one string joined with ";", e.g. ["01","05"] becomes "01;05"; an element
	 * that itself contains ";" would come back from getLevels as two levels.
	 */
	public static void setLevels(List<String> list) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(App.getAppContext());
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(PREF_LEVELS, TextUtils.join(";", list));
		editor.commit();
	}
	
	
	/**
	 * Splits the stored string back on ";": "01;05" gives {"01","05"}, and with nothing stored the
	 * empty default yields a zero-length array rather than null.
	 */
	public static String[] getLevels() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(App.getAppContext());
		String levels = pref.getString(PREF_LEVELS, "");
		String[] result = TextUtils.split(levels, ";");
		return result;
	}
	
	/**
	 * 7 days × 86,400,000 ms per day = 604,800,000, which still fits an int literal.
	 */
	public static final long MAX_DIFFERENCE_TIME = 604800000; //one week
	/**
	 * 45 × 86,400,000 = 3,888,000,000 is above the int maximum of 2,147,483,647, hence the L
	 * suffix; the 30-day value 2,592,000,000 below is also above it.
	 */
	public static final long MAX_OFFLINE_TIME = 3888000000L; // 45 days
	public static final long WARNING_OFFLINE_TIME = 2592000000L; // 30 days

	
	//XML Communication
	public static final String XML_TAG_BOOK = "book";
	public static final String XML_TAG_METADATA = "metadata";
	public static final String XML_TAG_NAME = "name";
	public static final String XML_TAG_PAGES = "pages";
	public static final String XML_TAG_PICTURE = "picture";
	public static final String XML_TAG_IMAGES = "images";
	public static final String XML_TAG_OBJECTS = "objects";
	public static final String XML_TAG_TEXTS = "texts";
	public static final String XML_TAG_TEXT = "text";
	public static final String XML_TAG_PAGE = "page";
	public static final String XML_TAG_CONTENT = "content";
	public static final String XML_TAG_END = "end";
	public static final String XML_TAG_IMAGE = "image";
	public static final String XML_TAG_OBJECT = "object";
	public static final String XML_TAG_COVER = "cover";
	//Questions xml
	public static final String XML_TAG_LEARNING = "learning";
	public static final String XML_TAG_QUESTIONS = "questions";
	public static final String XML_TAG_QUESTION = "question";
	public static final String XML_TAG_ANSWERS = "answers";
	public static final String XML_TAG_ANSWER = "answer";
	public static final String XML_TAG_RIGHT_ANSWER = "right_answer";
	public static final String XML_TAG_WORDS = "words";
	public static final String XML_TAG_WORD = "word";
	
	public static final String XML_ATTR_INDEX = "index";
	public static final String XML_ATTR_LANGUAGE = "language";
	public static final String XML_ATTR_READY = "ready";
	public static final String XML_ATTR_SOUND = "sound";
	public static final String XML_ATTR_COMPLETE = "complete";
	public static final String XML_ATTR_ANIMATED = "animated";
	/**
	 * The bounding-rectangle attribute is spelled "rect" in the XML.
	 */
	public static final String XML_ATTR_BOUND = "rect";
	//Style!
	public static final String XML_ATTR_COLOR = "color";
	public static final String XML_ATTR_FONTNAME = "font";
	public static final String XML_ATTR_FONTSIZE = "size";
	public static final String XML_ATTR_ALIGN = "align";
	public static final String XML_ATTR_TEXTWRAPPER = "textWrapper";
	public static final String XML_ATTR_TIME = "time";
}

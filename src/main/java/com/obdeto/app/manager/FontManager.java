/*
 * Loads typefaces from the app's assets by name and caches each one after its first load, so later
 * calls return the same instance. initialize must run first to register the "ComicSansMS" asset
 * path. Names with no registered path get the app-wide typeface from AppSettings, which is not
 * cached.
 */
package com.obdeto.app.manager;

import android.graphics.Typeface;

import com.obdeto.app.App;
import com.obdeto.app.AppSettings;

import java.util.HashMap;

public class FontManager {
	private static HashMap<String, Typeface> mTypeFaces = new HashMap<String, Typeface>();
	private static HashMap<String, String> mTypeFacePaths = new HashMap<String, String>();
	
	public static void initialize() {
		mTypeFacePaths.put("ComicSansMS", "fonts/ComicSansMS.ttf");
	}

	public static Typeface getTypeface(String font_name) {
		if (mTypeFaces.containsKey(font_name)) {
			return mTypeFaces.get(font_name);
		}
		if (mTypeFacePaths.containsKey(font_name)) {
			Typeface tf = Typeface.createFromAsset(
					App.getAppContext().getAssets(), mTypeFacePaths.get(font_name));
			mTypeFaces.put(font_name, tf);
		}
		if (mTypeFaces.containsKey(font_name)) {
			return mTypeFaces.get(font_name);
		}
		return AppSettings.getAppTypeface();
	}
}

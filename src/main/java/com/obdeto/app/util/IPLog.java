/*
 * Sends log messages to Crashlytics. Only e and w also write to Logcat, while the exception
 * overload of e records the exception and prints its stack trace. It also serves as Retrofit's
 * RestAdapter.Log, so request logging goes to Crashlytics under the tag "general".
 */
package com.obdeto.app.util;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

import retrofit.RestAdapter;

public class IPLog implements RestAdapter.Log {

	private static IPLog mInstance = null;

	public static void d(String aTag, String aMessage) {
		Crashlytics.log(Log.DEBUG, aTag, aMessage);
	}
	
	public static void e(String aTag, String aMessage) {
		Crashlytics.log(Log.ERROR, aTag, aMessage);
		Log.e(aTag, aMessage);
	}
	
	public static void w(String aTag, String aMessage) {
		Crashlytics.log(Log.WARN, aTag, aMessage);
		Log.w(aTag, aMessage);
	}
		
	public static void i(String aTag, String aMessage) {
		Crashlytics.log(Log.INFO, aTag, aMessage);
	}
	
	public static void e(String aTag, String aMessage, Exception aException) {
		Crashlytics.log(Log.ERROR, aTag, aMessage);
		aException.printStackTrace();
		Crashlytics.logException(aException);
	}

	@Override
	public void log(String aMessage) {
		Crashlytics.log(Log.DEBUG, "general", aMessage);
	}
	
	/**
	 * Lazily creates one shared instance, for example to hand to a RestAdapter builder.
	 */
	public static IPLog getInstance() {
		if (mInstance == null) {
			mInstance = new IPLog();
		}
		return mInstance;
	}

}

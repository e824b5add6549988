package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Crashlytics (crash reporting service, not served here): it reports nothing
 * and hands each log line and exception on to android.util.Log.
 */
public class Crashlytics {
	private static final String TAG = "Crashlytics";

	/**
	 * Does nothing here, while the library sets up crash reporting.
	 */
	public static void start(Context context) {
	}

	public static void log(int priority, String tag, String message) {
		Log.println(priority, tag, message);
	}

	public static void logException(Throwable throwable) {
		Log.e(TAG, "exception", throwable);
	}
}

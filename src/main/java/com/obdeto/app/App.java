/*
 * Sets up process-wide state when the application starts: it starts crash reporting, keeps the
 * application context in a static field that other classes read through getAppContext, then
 * initializes settings, the database helper, screen metrics and fonts in a fixed order.
 */
package com.obdeto.app;

import android.app.Application;
import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.obdeto.app.helper.MySQLiteHelper;
import com.obdeto.app.manager.FontManager;
import com.obdeto.app.util.IPLog;
import com.obdeto.app.util.ScreenUtil;

public class App extends Application {
	private static Context sAppContext;
	private static boolean isRunningOnForeGround = false;
	@Override
	public void onCreate() {
		super.onCreate();
		Crashlytics.start(this);
		// Must be stored before the next line, which reads it back through getAppContext.
		sAppContext = getApplicationContext();
		IPLog.d(getClass().getSimpleName(), "App onCreate density " + getAppContext().getResources().getDisplayMetrics().density);
		ScreenUtil.adjustMetric(sAppContext);
		AppSettings.initialize(sAppContext);
		MySQLiteHelper.initialize();
		MySQLiteHelper.getInstance();
		ScreenUtil.initialize();
		FontManager.initialize();
	}

	/**
	 * Divides by the display density and rounds, e.g. density 2.0 and 75 px give 37.5, returned as
	 * 38 dp.
	 */
	public static int pxToDp(final int pxValue) {
		final float scale = getAppContext().getResources().getDisplayMetrics().density;
		return Math.round(pxValue/scale);
	}
	
	public static Context getAppContext() {
		return sAppContext;
	}
	
	public static boolean isRunningOnForeGround(){
		return App.isRunningOnForeGround;
	}

	public static void setRunningOnForeGround(boolean isRunningOnForeGround){
		App.isRunningOnForeGround = isRunningOnForeGround;
	}


}

/*
 * Static helpers shared by screens: OK-only dialogs, dip-to-pixel conversion, a network check,
 * parsing server dates and playing system sound effects. Every helper except the dialogs gets the
 * application context from App, so they need no activity.
 */
package com.obdeto.app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.obdeto.app.App;
import com.obdeto.app.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MiscUtils {
	private static final String TAG = "MiscUtils";
	// the format of the server's dates (level expiry, system date)
	private static final String SERVER_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	public static void alert(Context context, int messageId) {
		new AlertDialog.Builder(context).setMessage(messageId).setPositiveButton(R.string.ok, null).show();
	}

	public static void alertModal(Context context, int messageId) {
		// Unlike alert, the back key can't dismiss this dialog, and the null listener makes OK
		// simply close it.
		new AlertDialog.Builder(context).setMessage(messageId).setCancelable(false)
				.setPositiveButton(R.string.ok, null).show();
	}

	/**
	 * OK is the only way out: it finishes the activity, then ends the whole process.
	 */
	public static void alertAndExit(final Activity activity, int messageId) {
		new AlertDialog.Builder(activity).setMessage(messageId).setCancelable(false)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.finish();
						System.exit(0);
					}
				}).show();
	}

	public static float getDensity() {
		return App.getAppContext().getResources().getDisplayMetrics().density;
	}

	public static int pixelsFromDips(int dips) {
		// Example: 48 dips at density 1.5 gives 72 pixels; rounding turns 3 × 1.33 = 3.99 into 4
		// rather than truncating to 3.
		return Math.round(dips * getDensity());
	}

	public static boolean isNetworkOnline() {
		ConnectivityManager cm = (ConnectivityManager) App.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// Having no active network gives null, which is read as offline.
		return info != null && info.isConnected();
	}

	public static Date parseDate(String date) {
		if (date == null) {
			return null;
		}
		try {
			// SimpleDateFormat instances aren't thread-safe, so each call builds its own;
			// Locale.US keeps parsing independent of the device locale.
			return new SimpleDateFormat(SERVER_DATE_FORMAT, Locale.US).parse(date);
		} catch (ParseException e) {
			// Unparseable input is logged and returns null, the same as a null date.
			IPLog.e(TAG, "parseDate " + date, e);
			return null;
		}
	}

	public static void playButtonClickSound() {
		playSoundEffect(AudioManager.FX_KEY_CLICK);
	}

	public static void playSelectBookSound() {
		playSoundEffect(AudioManager.FX_FOCUS_NAVIGATION_UP);
	}

	private static void playSoundEffect(int effect) {
		AudioManager am = (AudioManager) App.getAppContext().getSystemService(Context.AUDIO_SERVICE);
		am.playSoundEffect(effect);
	}
}

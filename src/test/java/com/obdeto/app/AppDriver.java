package com.obdeto.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obdeto.app.helper.MySQLiteHelper;
import com.obdeto.app.manager.BookManager;
import com.obdeto.stub.SchoolServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Drives the app in Robolectric as its host: starts the stand-in school server, launches the
 * manifest's launcher activity and follows the activities the app opens. Pictures are decoded and
 * drawn for real (native graphics).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppDriver {
	public static final String USER = "pupil";
	public static final String PASSWORD = "owl123";
	protected static SchoolServer sServer;
	/**
	 * Each activity the driver started, with its controller; emptied after every test so no test
	 * reaches another's activities.
	 */
	private static final Map<Activity, ActivityController<? extends Activity>> sControllers = new HashMap<>();

	@BeforeClass
	public static void startServer() throws Exception {
		sServer = SchoolServer.start();
		// The login screen's sites come from the address in this property, so it must be set
		// before any activity starts.
		System.setProperty("obdeto.catalog.url", sServer.url());
	}

	@AfterClass
	public static void stopServer() {
		sServer.stop();
	}

	@Before
	public void resetApp() {
		// the app's singletons outlive Robolectric's application between tests: point them at this one
		MySQLiteHelper.reinitializeDb();
		BookManager.reinitialize();
		// the host's media: every sound and video plays for one second
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	@After
	public void resetUser() {
		// The app's settings outlive the test, so the user is signed out here and the next test's
		// splash screen finds nobody signed in.
		sControllers.clear();
		AppSettings.setUserId(null);
	}

	/** Starts the app as the launcher does and returns the activity it shows. */
	public static Activity launch() throws Exception {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity activity = start(intent);
		// Runs what the launcher activity posted, including its finishing and its start of the
		// next screen.
		idle();
		// The launcher activity may finish at once and open another, as the splash screen opens
		// the login screen when nobody is signed in; the opened one is returned.
		return activity.isFinishing() ? next(activity) : activity;
	}

	/** Creates, starts and resumes the activity of an intent. */
	@SuppressWarnings("unchecked")
	public static Activity start(Intent intent) throws Exception {
		// The intent must name its component: an intent without one fails here.
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		// setup() takes the activity through create, start and resume, and makes it visible.
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
		sControllers.put(controller.get(), controller);
		return controller.get();
	}

	/** The host's controller of an activity that the driver started, to pause, stop or destroy it. */
	public static ActivityController<? extends Activity> controller(Activity activity) {
		return sControllers.get(activity);
	}

	/** Starts the activity that the given one opened last. */
	public static Activity next(Activity from) throws Exception {
		// Taking the intent removes it from the host's list, so a second call finds an earlier
		// start or none.
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null) {
			throw new AssertionError("no activity started by " + from);
		}
		return start(intent);
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the main looper run, and background work arrive, until the condition holds (10 s at most). */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// The limit is in wall time; the looper's clock runs faster. Each round adds 50 ms to it
		// but sleeps only 20 ms, so 10 s of waiting can be up to 25 s of app time.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			// The sleep gives background threads real time to finish and post their results to the
			// main looper.
			idleFor(50);
			Thread.sleep(20);
		}
	}

	/** Lets the main looper's clock run on, firing what is due. */
	public static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
	}

	/** The message of the newest alert, or null. */
	public static String alertMessage() {
		// An alert that has been dismissed counts as none. Any other kind of dialog fails this
		// cast.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		if (dialog == null || !dialog.isShowing()) {
			return null;
		}
		return shadowOf(dialog).getMessage().toString();
	}

	/** The popup window shown last. */
	public static PopupWindow popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** Presses a button (DialogInterface.BUTTON_...) of the newest alert. */
	public static void answer(int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		// Runs the handlers that the button's click posted to the main looper.
		idle();
	}

	public static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	public static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	public static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	public static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Does the host's part for the splash screen's message WebView: its page finishes loading. */
	public static void finishMessagePage(Activity splash) {
		// The fields "alert", "P" and "mView" are read by name, so renaming any of them breaks
		// this.
		Object params = ReflectionHelpers.getField(ReflectionHelpers.getField(splash, "alert"), "P");
		WebView web = ReflectionHelpers.getField(params, "mView");
		// The host's WebView does not call its client by itself, so the finish is delivered here.
		shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
		idle();
	}
}

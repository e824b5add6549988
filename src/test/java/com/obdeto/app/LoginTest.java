/*
 * Tests sign-in on Robolectric and provides two helpers that the other test classes build on.
 * loginScreen launches the app and waits until the site spinner holds the catalog's two entries.
 * signIn drives that screen, then the splash screen's message page and dialog, through to the
 * bookshelf. Several tests change the catalog URL property or the saved AppSettings before
 * launching, because the app reads them when it starts. unreachableServersAreReported stops the
 * class's shared server mid-test and restarts it in a finally block, so the tests that follow
 * still reach it.
 */
package com.obdeto.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.widget.Spinner;

import com.obdeto.app.manager.BookManager;
import com.obdeto.app.screen.LoginScreen;
import com.obdeto.app.screen.SplashScreen;
import com.obdeto.app.screen.StartScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Date;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppDriver {

	/** The start with nobody signed in: the login screen, its sites read from the catalog. */
	public static LoginScreen loginScreen() throws Exception {
		// launch follows a splash screen that finishes at once on to the activity it opened, so
		// with no user set the login screen is the expected result.
		Activity login = launch();
		assertTrue(login instanceof LoginScreen);
		Spinner sites = login.findViewById(R.id.spinner_location);
		// The sites come from the catalog through background work, so waitFor keeps pumping the
		// main looper until the spinner shows both. It fails after 10 s if they never arrive.
		waitFor(() -> sites.getCount() == 2);
		assertNotNull(login.findViewById(R.id.text_username));
		assertNotNull(login.findViewById(R.id.text_password));
		return (LoginScreen) login;
	}

	/** Signs in with the shipped user and follows the splash sync to the bookshelf. */
	public static StartScreenActivity signIn() throws Exception {
		LoginScreen login = loginScreen();
		type(login, R.id.text_username, USER);
		type(login, R.id.text_password, PASSWORD);
		// The login screen finishes only after the server accepts the credentials, so the wait on
		// isFinishing must come before next reads the started intent.
		click(login, R.id.btn_go);
		waitFor(login::isFinishing);
		SplashScreen splash = (SplashScreen) next(login);
		// The splash screen's message dialog holds a WebView whose page never finishes loading on
		// the host by itself, so onPageFinished is fired by hand before the dialog is answered.
		finishMessagePage(splash);
		answer(DialogInterface.BUTTON_NEGATIVE);
		waitFor(splash::isFinishing);
		return (StartScreenActivity) next(splash);
	}

	@Test
	public void signInSyncsLevelsAndBooksToTheBookshelf() throws Exception {
		// Before sign-in no levels are stored, so the two levels checked below can only have come
		// from the sign-in's sync.
		assertArrayEquals(new String[0], AppSettings.getLevels());
		StartScreenActivity shelf = signIn();
		assertEquals("u1001", AppSettings.getUserId());
		// startsWith rather than equals, so the stored location may carry more after the server's
		// base URL.
		assertTrue(AppSettings.getServerLocation().startsWith(sServer.url()));
		assertEquals(2, BookManager.getInstance().getAllLevels().size());
		assertArrayEquals(new String[] {"01", "02"}, AppSettings.getLevels());
		assertEquals(4, BookManager.getInstance().getAllBooks().size());
		assertNotNull(shelf.findViewById(R.id.book_shelf_list_view));
		// Every captured log line is checked, so the password must not show up in any log message
		// written during sign-in.
		for (ShadowLog.LogItem line : ShadowLog.getLogs()) {
			assertFalse(line.msg, line.msg.contains(PASSWORD));
		}
		// a book looked up on its own first does not hide the others
		BookManager.reinitialize();
		assertEquals("B0001", BookManager.getInstance().getBook("B0001").getId());
		assertEquals(4, BookManager.getInstance().getAllBooks().size());
	}

	/** Nobody signed in: the splash screen only opens the login screen, and loads no message page. */
	@Test
	public void withNobodySignedInTheSplashScreenOpensTheLogin() throws Exception {
		// The launcher intent is started directly instead of through launch, so the finishing
		// splash screen itself can be inspected before next follows it.
		Activity splash = start(RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
		assertTrue(splash instanceof SplashScreen && splash.isFinishing());
		// The splash screen's alert field is read by reflection; null means the message dialog and
		// its page were never built.
		assertNull(ReflectionHelpers.getField(splash, "alert"));
		assertTrue(next(splash) instanceof LoginScreen);
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		LoginScreen login = loginScreen();
		type(login, R.id.text_username, USER);
		type(login, R.id.text_password, "wrong");
		click(login, R.id.btn_go);
		// The refusal only arrives after a round trip to the server, so the test waits for the
		// alert's text instead of reading it right after the click.
		waitFor(() -> string(R.string.login_failed).equals(alertMessage()));
		assertEquals(null, AppSettings.getUserId());
	}

	@Test
	public void forgotOpensTheSiteInABrowser() throws Exception {
		LoginScreen login = loginScreen();
		click(login, R.id.btn_forgot);
		Intent browser = shadowOf(login).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(sServer.url() + "/sunny", browser.getDataString());
	}

	/** A pupil signed in before starts offline: the splash screen warns after 30 days and refuses after 45. */
	@Test
	public void offlineSplashWarnsAfterAMonthAndRefusesAfter45Days() throws Exception {
		// These settings are written directly so the app starts as a pupil who signed in before.
		// Both server locations point at a loopback port where nothing answers, so the splash
		// screen has to carry on offline.
		AppSettings.setUserId("u1001");
		AppSettings.setServerLocation("http://127.0.0.1:1");
		AppSettings.setAnalyticsServerLocation("http://127.0.0.1:1");
		// synced a day ago: the splash screen goes on to the bookshelf, and its progress stops there
		AppSettings.setLastUpdated(new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1)));
		SplashScreen splash = (SplashScreen) launch();
		finishMessagePage(splash);
		answer(DialogInterface.BUTTON_NEGATIVE);
		waitFor(splash::isFinishing);
		assertTrue(next(splash) instanceof StartScreenActivity);
		idleFor(1000);
		// mHandler is static and outlives the finished splash screen. After another second of
		// clock time, no message with what 1 may still be queued on it.
		assertFalse(((Handler) ReflectionHelpers.getStaticField(SplashScreen.class, "mHandler")).hasMessages(1));
		// Example: 31 days is past the 30-day warning threshold but under the 45-day refusal
		// threshold. The 46 days set further down is past both.
		AppSettings.setLastUpdated(new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(31)));
		// launch returns the splash screen itself only when it does not finish, so this shows the
		// warning keeps the pupil there.
		assertTrue(launch() instanceof SplashScreen);
		waitFor(() -> string(R.string.offline_warning).equals(alertMessage()));
		AppSettings.setLastUpdated(new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(46)));
		launch();
		waitFor(() -> string(R.string.offline_error).equals(alertMessage()));
	}

	/** No catalog: no sites, and Go asks for a location; no school server: the sign-in reports an error. */
	@Test
	public void unreachableServersAreReported() throws Exception {
		// The property is read when the login screen starts, so it must be set before launch for
		// the site list to come back empty.
		System.setProperty("obdeto.catalog.url", "http://127.0.0.1:1");
		Activity noSites = launch();
		waitFor(() -> string(R.string.no_connection).equals(alertMessage()));
		// With no sites loaded, Go stops at the location check on the main thread. That is why the
		// alert can be read right after the click, with no wait.
		click(noSites, R.id.btn_go);
		assertEquals(string(R.string.location_require), alertMessage());
		System.setProperty("obdeto.catalog.url", sServer.url());
		LoginScreen login = loginScreen();
		type(login, R.id.text_username, USER);
		type(login, R.id.text_password, PASSWORD);
		// The server is stopped only after the login screen has read its sites, so the only
		// request that fails is the sign-in itself.
		sServer.stop();
		try {
			click(login, R.id.btn_go);
			waitFor(() -> string(R.string.login_error).equals(alertMessage()));
		} finally {
			// Restarting in finally also sets the catalog property again, so the shared server
			// comes back even if the wait above times out.
			startServer();
		}
	}

	@Test
	public void emptyUserNameIsAskedFor() throws Exception {
		LoginScreen login = loginScreen();
		type(login, R.id.text_password, PASSWORD);
		click(login, R.id.btn_go);
		// The empty name is caught before any request is sent, so the alert is already showing
		// without a wait.
		assertEquals(string(R.string.username_required), alertMessage());
	}
}

package com.obdeto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Spinner;

import com.obdeto.app.manager.BookManager;
import com.obdeto.app.screen.LoginScreen;
import com.obdeto.app.screen.SplashScreen;
import com.obdeto.app.screen.StartScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppDriver {

	/** The start with nobody signed in: the login screen, its sites read from the catalog. */
	public static LoginScreen loginScreen() throws Exception {
		Activity login = launch();
		assertTrue(login instanceof LoginScreen);
		Spinner sites = login.findViewById(R.id.spinner_location);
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
		click(login, R.id.btn_go);
		waitFor(login::isFinishing);
		SplashScreen splash = (SplashScreen) next(login);
		finishMessagePage(splash);
		answer(DialogInterface.BUTTON_NEGATIVE);
		waitFor(splash::isFinishing);
		return (StartScreenActivity) next(splash);
	}

	@Test
	public void signInSyncsLevelsAndBooksToTheBookshelf() throws Exception {
		StartScreenActivity shelf = signIn();
		assertEquals("u1001", AppSettings.getUserId());
		assertTrue(AppSettings.getServerLocation().startsWith(sServer.url()));
		assertEquals(2, BookManager.getInstance().getAllLevels().size());
		assertEquals(4, BookManager.getInstance().getAllBooks().size());
		assertNotNull(shelf.findViewById(R.id.book_shelf_list_view));
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		LoginScreen login = loginScreen();
		type(login, R.id.text_username, USER);
		type(login, R.id.text_password, "wrong");
		click(login, R.id.btn_go);
		waitFor(() -> string(R.string.login_failed).equals(alertMessage()));
		assertEquals(null, AppSettings.getUserId());
	}

	@Test
	public void emptyUserNameIsAskedFor() throws Exception {
		LoginScreen login = loginScreen();
		type(login, R.id.text_password, PASSWORD);
		click(login, R.id.btn_go);
		assertEquals(string(R.string.username_required), alertMessage());
	}
}

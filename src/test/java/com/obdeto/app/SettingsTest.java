/*
 * Covers the settings screen and the screens it opens, each test starting from a fresh sign-in
 * through the settings helper. A click that leaves a screen is checked by reading the next intent
 * recorded on Robolectric's activity shadow, except where next or start bring up the new screen
 * for more taps. The tests cover the highlighting toggle and how it persists, the contact, share
 * and rate intents with their fallbacks, the logout confirmation, and the help and terms pages.
 */
package com.obdeto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.PopupWindow;

import com.obdeto.app.screen.HelpScreen;
import com.obdeto.app.screen.LoginScreen;
import com.obdeto.app.screen.ScreenTermOfUse;
import com.obdeto.app.screen.SettingScreen;
import com.obdeto.app.screen.StartScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppDriver {

	/**
	 * Each call signs in again through LoginTest and taps the settings button, so every test gets
	 * its own settings screen.
	 */
	private static SettingScreen settings() throws Exception {
		StartScreenActivity shelf = LoginTest.signIn();
		click(shelf, R.id.btn_setting);
		return (SettingScreen) next(shelf);
	}

	/**
	 * Reads and removes the next recorded intent; a NullPointerException follows if the screen
	 * started nothing.
	 */
	private static String startedClass(Activity from) {
		return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void settingsShowTheUserAndFlipHighlighting() throws Exception {
		SettingScreen settings = settings();
		assertEquals(USER, text(settings.getWindow().getDecorView(), R.id.user_name));
		Button highlighting = settings.findViewById(R.id.btn_highlighting);
		assertEquals(string(R.string.read_to_me_highlighting_on), highlighting.getText().toString());
		// Highlighting starts on; one tap turns the AppSettings flag off and switches both the
		// label and the background.
		click(settings, R.id.btn_highlighting);
		assertFalse(AppSettings.getHighlighting());
		assertEquals(string(R.string.read_to_me_highlighting_off), highlighting.getText().toString());
		assertEquals(R.drawable.btn_long_grey_normal, shadowOf(highlighting.getBackground()).getCreatedFromResId());
		// opened again with highlighting off, the button shows it off
		highlighting = start(new Intent(settings, SettingScreen.class)).findViewById(R.id.btn_highlighting);
		assertEquals(string(R.string.read_to_me_highlighting_off), highlighting.getText().toString());
		assertEquals(R.drawable.btn_long_grey_normal, shadowOf(highlighting.getBackground()).getCreatedFromResId());
	}

	@Test
	public void contactShareAndRateOfferTheirIntents() throws Exception {
		SettingScreen settings = settings();
		click(settings, R.id.btn_contact);
		// The started intent holds the mail intent under EXTRA_INTENT, so the subject and text are
		// read from that inner intent.
		Intent mail = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(string(R.string.email_contact_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("App version: 1.0"));
		click(settings, R.id.btn_share);
		mail = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(string(R.string.email_share_content), mail.getStringExtra(Intent.EXTRA_TEXT));

		// no store app: the web page opens instead; no app at all: a message
		shadowOf(settings.getApplication()).checkActivities(true);
		Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.obdeto.app"));
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new android.content.pm.ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		shadowOf(settings.getPackageManager()).addResolveInfoForIntent(web, browser);
		click(settings, R.id.btn_rate);
		assertEquals(web.getData(), shadowOf(settings).getNextStartedActivity().getData());
		// The contact click that worked above now finds no activity, so the screen shows a toast
		// instead.
		click(settings, R.id.btn_contact);
		assertEquals("There are no email clients installed.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void logoutAsksThenReturnsToTheLoginScreen() throws Exception {
		SettingScreen settings = settings();
		click(settings, R.id.btn_logout);
		// The popup from the first click is kept, and its content view is used again after the
		// second click, so the test relies on that view still holding the confirm button.
		PopupWindow popup = popup();
		assertTrue(popup.isShowing());
		popup.getContentView().findViewById(R.id.btn_exit).performClick();
		assertFalse(popup.isShowing());
		click(settings, R.id.btn_logout);
		popup.getContentView().findViewById(R.id.btn_logout_confirm).performClick();
		Intent login = shadowOf(settings).getNextStartedActivity();
		assertEquals(LoginScreen.class.getName(), login.getComponent().getClassName());
		// FLAG_ACTIVITY_CLEAR_TASK clears the task before the login screen starts, so pressing
		// back there cannot return to settings.
		assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
		assertEquals("", AppSettings.getUserId());
		// A new launch after logout must open LoginScreen.
		assertTrue(launch() instanceof LoginScreen);
	}

	@Test
	public void helpTopicsOpenAndCloseWithAFooter() throws Exception {
		SettingScreen settings = settings();
		click(settings, R.id.btn_help);
		HelpScreen help = (HelpScreen) next(settings);
		ExpandableListView list = help.findViewById(R.id.list_view);
		assertEquals(5, list.getExpandableListAdapter().getGroupCount());
		// The footer view is counted apart from the five topic groups.
		assertEquals(1, list.getFooterViewsCount());
		assertEquals(string(R.string.help_header_3), list.getExpandableListAdapter().getGroup(2));
		// Group index 2 is the third topic, so it is matched against help_header_3 and
		// help_text_3, whose names count from 1.
		list.expandGroup(2);
		assertTrue(list.isGroupExpanded(2));
		assertEquals(string(R.string.help_text_3), list.getExpandableListAdapter().getChild(2, 0));
		list.collapseGroup(2);
		assertFalse(list.isGroupExpanded(2));
		click(help, R.id.btn_library);
		assertEquals(StartScreenActivity.class.getName(), startedClass(help));
		click(help, R.id.btn_back);
		// Back only finishes help; only the library button starts the shelf.
		assertTrue(help.isFinishing());
	}

	@Test
	public void termsOfUseShowTheTerms() throws Exception {
		SettingScreen settings = settings();
		click(settings, R.id.btn_term);
		ScreenTermOfUse terms = (ScreenTermOfUse) next(settings);
		assertEquals(string(R.string.terms_of_use), text(terms.getWindow().getDecorView(), R.id.tvterm_of_user));
		click(terms, R.id.btn_library);
		assertEquals(StartScreenActivity.class.getName(), startedClass(terms));
		click(terms, R.id.btn_back);
		assertTrue(terms.isFinishing());
		// For the settings screen's own library button, the check is that settings finishes, where
		// help and terms are checked for starting the shelf.
		click(settings, R.id.btn_library);
		assertTrue(settings.isFinishing());
	}
}

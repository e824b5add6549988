/*
 * Tests the book shelf and gives other tests helpers that walk the app to a given point: openShelf
 * signs in with level L01 left open, item finds the visible shelf item for a book id, download and
 * openPopup press that item's controls, and bookStart chains them to the book's start screen.
 * Server state is changed through sServer before the screens ask for it. resetServer puts the L01
 * expiry, the clock offset and range support back after every test, so these static changes do not
 * carry over into the next test.
 */
package com.obdeto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.VideoView;

import com.obdeto.app.control.IPCBookPopup;
import com.obdeto.app.control.IPCBookShelfItem;
import com.obdeto.app.control.IPCBookShelfRow;
import com.obdeto.app.manager.BookManager;
import com.obdeto.app.model.Book;
import com.obdeto.app.screen.BookStartScreen;
import com.obdeto.app.screen.LearningGoalScreen;
import com.obdeto.app.screen.SplashScreen;
import com.obdeto.app.screen.StartScreenActivity;
import com.obdeto.app.screen.VideoPlayerScreen;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ShelfTest extends AppDriver {
	/**
	 * An expiry far enough ahead that L01 stays open while these tests run.
	 */
	public static final String OPEN_UNTIL = "2099-12-31 23:59:59";

	@After
	public void resetServer() {
		// Without this, a test that opened L01 through openShelf would leave it open for the tests
		// that follow.
		sServer.setExpiry("L01", "2026-06-30 23:59:59");
		sServer.setClockOffsetDays(0);
		sServer.setRanges(true);
	}

	/** Signs in with level 1 opened by the test's own call to the stand-in. */
	public static StartScreenActivity openShelf() throws Exception {
		// The expiry is set before signing in, so the level list the app fetches afterwards
		// already carries it.
		sServer.setExpiry("L01", OPEN_UNTIL);
		return LoginTest.signIn();
	}

	/** The shelf item showing a book, once the shelf is laid out. */
	public static IPCBookShelfItem item(Activity shelf, String bookId) throws Exception {
		ListView list = shelf.findViewById(R.id.book_shelf_list_view);
		// A one-slot array lets the lambda hand the match out, since a lambda can only read
		// effectively final locals.
		IPCBookShelfItem[] found = new IPCBookShelfItem[1];
		waitFor(() -> {
			for (int r = 0; r < list.getChildCount(); r++) {
				IPCBookShelfRow row = (IPCBookShelfRow) list.getChildAt(r);
				// Each shelf row holds four book slots; a slot counts only if it is VISIBLE and
				// holds a book with the wanted id.
				for (int i = 0; i < 4; i++) {
					Book book = row.getItem(i).getBook();
					if (row.getItem(i).getVisibility() == View.VISIBLE && book != null && book.getId().equals(bookId)) {
						found[0] = row.getItem(i);
						return true;
					}
				}
			}
			return false;
		});
		return found[0];
	}

	/** Downloads and unpacks a book from the shelf, as its download button does. */
	public static Book download(Activity shelf, String bookId) throws Exception {
		IPCBookShelfItem item = item(shelf, bookId);
		item.findViewById(R.id.btn_book_shelf_item_download).performClick();
		Book book = item.getBook();
		// The download counts as done only when the book's mBookUnpacked flag is set and the
		// item's download view has gone, so the caller gets a book whose files are in place and
		// whose item has left the download state.
		waitFor(() -> book.mBookUnpacked && item.findViewById(R.id.book_shelf_item_download_view).getVisibility() == View.GONE);
		return book;
	}

	/** Taps a downloaded book: its lift animation runs, then its popup opens. */
	public static IPCBookPopup openPopup(StartScreenActivity shelf, String bookId) throws Exception {
		IPCBookShelfItem item = item(shelf, bookId);
		item.performClick();
		// the host's part: the lift animation runs out, then the view hears of its end as a drawing parent tells it
		idleFor(600);
		// View.onAnimationEnd is protected, so ReflectionHelpers calls it from outside the view.
		ReflectionHelpers.callInstanceMethod(item, "onAnimationEnd");
		PopupWindow popup = popup();
		waitFor(popup::isShowing);
		// The cast relies on the popup's content view being the IPCBookPopup itself.
		return (IPCBookPopup) popup.getContentView();
	}

	/** Signs in, downloads the sample book and opens its start screen from the popup's Read. */
	public static BookStartScreen bookStart() throws Exception {
		StartScreenActivity shelf = openShelf();
		download(shelf, "B0001");
		// Read is pressed on the popup's content, and next returns the screen it started.
		openPopup(shelf, "B0001").findViewById(R.id.btn_read).performClick();
		return (BookStartScreen) next(shelf);
	}

	@Test
	public void serverDateAWeekOffAsksToAdjustTheDate() throws Exception {
		// Eight days is more than the week named in the test; sign-in still finishes and the
		// warning comes up on the splash screen.
		sServer.setClockOffsetDays(8);
		Activity login = LoginTest.loginScreen();
		type(login, R.id.text_username, USER);
		type(login, R.id.text_password, PASSWORD);
		click(login, R.id.btn_go);
		// The login screen is waited on to finish before next reads the screen it started.
		waitFor(login::isFinishing);
		assertTrue(next(login) instanceof SplashScreen);
		waitFor(() -> string(R.string.adjust_your_date).equals(alertMessage()));
	}

	@Test
	public void shelfShowsOpenLevelByGroupAndExpiredLevelWithItsDate() throws Exception {
		StartScreenActivity shelf = openShelf();
		RadioGroup tabs = shelf.findViewById(R.id.redio_levels);
		assertEquals(2, tabs.getChildCount());
		ListView list = shelf.findViewById(R.id.book_shelf_list_view);
		// The adapter's count is waited for before any item is looked up.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		// The open level lists books by group: B0002 carries group G011, and B0003 is listed but
		// shows its locked badge.
		assertTrue(item(shelf, "B0002").getBook().mGroupId.equals("G011"));
		IPCBookShelfItem locked = item(shelf, "B0003");
		assertEquals(View.VISIBLE, locked.findViewById(R.id.book_shelf_item_locked).getVisibility());
		tabs.getChildAt(1).performClick();
		idle();
		// On the second tab the list is hidden and the expiry text shows that level's date, of
		// which only the year is checked.
		assertEquals(View.GONE, list.getVisibility());
		assertTrue(text(shelf.getWindow().getDecorView(), R.id.book_shelf_expire_text).contains("2026"));
		View root = shelf.getWindow().getDecorView();
		// The statistics fill in later, so the assigned-book count is waited for; nothing has been
		// read in this test, so the reading time shows as 00s.
		waitFor(() -> "3".equals(text(root, R.id.stats_assigned_books)));
		assertEquals("00s", text(root, R.id.stats_reading_time));
		click(shelf, R.id.btn_music);
		assertEquals(false, AppSettings.isEnableGeneralSound());
		shelf.onBackPressed();
		// Back on the shelf asks before quitting instead of closing at once.
		assertEquals(string(R.string.quit_confirm), alertMessage());
	}

	@Test
	public void downloadUnpacksTheBookAndSavesItsCover() throws Exception {
		StartScreenActivity shelf = openShelf();
		// an earlier download broke off, and the server sends the whole book again
		Files.write(item(shelf, "B0001").getBook().getContentDownloadFile().toPath(), new byte[100]);
		sServer.setRanges(false);
		Book book = download(shelf, "B0001");
		assertEquals("The Little Owl", book.getName());
		// The manager's copy of the book is checked, not only the returned one; the cover is
		// waited for because it may land after the unpack.
		assertTrue(BookManager.getInstance().getBook("B0001").mBookDownloaded);
		assertTrue(new File(book.getBaseDirectory(), "book.xml").exists());
		waitFor(() -> new File(book.getCoverDownloadLocation()).exists());
	}

	@Test
	public void popupReadsTheBookAndShowsItsLearningGoal() throws Exception {
		StartScreenActivity shelf = openShelf();
		download(shelf, "B0001");
		IPCBookPopup popup = openPopup(shelf, "B0001");
		assertEquals("B0001", popup.getBook().getId());
		// The view in the popup's tag is hidden while the popup is up and shown again once the
		// popup exits.
		assertEquals(View.INVISIBLE, ((View) popup.getTag()).getVisibility());
		popup.findViewById(R.id.btn_exit).performClick();
		assertEquals(false, popup().isShowing());
		assertEquals(View.VISIBLE, ((View) popup.getTag()).getVisibility());
		// The popup is opened again because the exit closed the first one.
		popup = openPopup(shelf, "B0001");
		popup.findViewById(R.id.btn_learning_goals).performClick();
		Activity goal = next(shelf);
		assertTrue(goal instanceof LearningGoalScreen);
		click(goal, R.id.btn_read);
		Activity start = next(goal);
		assertTrue(start instanceof BookStartScreen);
		// The book id is passed from the popup through the learning goal screen to the start
		// screen's intent.
		assertEquals("B0001", start.getIntent().getStringExtra("book_id"));
	}

	@Test
	public void groupVideoIsLockedUntilEveryBookIsRead() throws Exception {
		StartScreenActivity shelf = openShelf();
		// The video item is taken from the first row without waiting, so that row must already be
		// laid out when openShelf returns.
		IPCBookShelfItem video = ((IPCBookShelfRow) ((ListView) shelf.findViewById(R.id.book_shelf_list_view)).getChildAt(0)).getVideoItem();
		video.performClick();
		idle();
		// While a book of the group is unread, tapping the video shows a popup with an exit button
		// instead of starting the player.
		assertNotNull(popup().getContentView().findViewById(R.id.btn_exit));
		popup().dismiss();
		for (String id : new String[] {"B0001", "B0002"}) {
			BookManager.getInstance().getBook(id).setUserReadCompleted(true);
		}
		// Once both of the group's books are marked read through the manager, the next tap starts
		// VideoPlayerScreen.
		video.performClick();
		Intent intent = shadowOf(shelf).getNextStartedActivity();
		assertEquals(VideoPlayerScreen.class.getName(), intent.getComponent().getClassName());
		// The expected URL joins the server root, the site's path and the group's video file.
		assertEquals(sServer.url() + "/sunny/videos/group.mp4", intent.getStringExtra(VideoPlayerScreen.INTENT_VIDEO));
		Activity player = start(intent);
		VideoView view = player.findViewById(R.id.video_player);
		assertEquals(intent.getStringExtra(VideoPlayerScreen.INTENT_VIDEO), shadowOf(view).getVideoURIString());
		shadowOf(view).getOnErrorListener().onError(null, 1, 0);
		// Firing the video view's error listener must finish the player.
		assertTrue(player.isFinishing());
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the next tap must show the no-network alert instead of starting
		// the player.
		shadowOf(cm).setActiveNetworkInfo(null);
		video.performClick();
		assertEquals(string(R.string.video_no_network), alertMessage());
	}
}

/*
 * Tests the reading screen in its modes on the sample book: read to me, read it myself, pausing,
 * bookmarks, touchable objects, marking the book read and counting reading time. AppDriver makes
 * every sound one second long, so the tests advance the main looper clock by set amounts and check
 * what has happened by then. Word highlighting is checked through the drawable resource each
 * word's background was created from. Players are read by reflection to check their state.
 * readingTimeIsCountedAndUploadedOnPause sleeps on real time instead of advancing the clock.
 */
package com.obdeto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.obdeto.app.control.IPCPageObject;
import com.obdeto.app.control.IPCPageText;
import com.obdeto.app.manager.BookManager;
import com.obdeto.app.model.Book;
import com.obdeto.app.screen.BookStartScreen;
import com.obdeto.app.screen.QuestionTimeScreen;
import com.obdeto.app.screen.ReadingScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ReadingTest extends AppDriver {

	/**
	 * Presses a reading button on the start screen and follows the started intent to the reading
	 * screen.
	 */
	private static ReadingScreenActivity read(BookStartScreen start, int button) throws Exception {
		click(start, button);
		return (ReadingScreenActivity) next(start);
	}

	private static ViewPager pager(Activity reading) {
		return reading.findViewById(R.id.pager);
	}

	private static IPCPageText firstText(ReadingScreenActivity reading) {
		// Returns the first IPCPageText on the current page's content, or fails the test if the
		// page has none.
		ViewGroup content = reading.getCurrentScreen().findViewById(R.id.page_content);
		for (int i = 0; i < content.getChildCount(); i++) {
			if (content.getChildAt(i) instanceof IPCPageText) {
				return (IPCPageText) content.getChildAt(i);
			}
		}
		throw new AssertionError("no text");
	}

	private static int background(View view) {
		// Returns the resource id the view's background drawable was created from, so it can be
		// compared with R.drawable ids.
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	@Test
	public void bookStartShowsTheReadLayoutOnceTheBookIsRead() throws Exception {
		BookStartScreen start = ShelfTest.bookStart();
		// Before the book is read, the Question time row is hidden.
		assertEquals(View.GONE, start.findViewById(R.id.book_start_screen_row_question_time).getVisibility());
		ReadingScreenActivity reading = read(start, R.id.btn_read_to_me);
		assertEquals(ReadingScreenActivity.MODE_READ_TO_ME, reading.getReadingMode());
		Book book = BookManager.getInstance().getBook("B0001");
		book.setUserReadCompleted(true);
		// Pausing and resuming makes the start screen refresh from the book just marked as read.
		// It then shows the Question time row, a 0% score and the reflection button.
		controller(start).pause().resume();
		View row = start.findViewById(R.id.book_start_screen_row_question_time);
		assertEquals(View.VISIBLE, row.getVisibility());
		assertEquals("0%", text(start.getWindow().getDecorView(), R.id.book_start_screen_score_box_value));
		assertEquals(View.VISIBLE, start.findViewById(R.id.btn_reflection).getVisibility());
	}

	@Test
	public void readToMeHighlightsEachWordInTimeAndTurnsThePage() throws Exception {
		ReadingScreenActivity reading = read(ShelfTest.bookStart(), R.id.btn_read_to_me);
		// Timing trace: after 2 s the first word is highlighted, and 200 ms later the highlight
		// has moved to the second word. With one-second sounds, 1 s more turns the pager to item
		// 1.
		idleFor(2000);
		IPCPageText text = firstText(reading);
		assertEquals(R.drawable.bkg_highlighted, background(text.getChildAt(0)));
		idleFor(200);
		assertEquals(R.drawable.bkg_normal, background(text.getChildAt(0)));
		assertEquals(R.drawable.bkg_highlighted, background(text.getChildAt(1)));
		idleFor(1000);
		assertEquals(1, pager(reading).getCurrentItem());
	}

	@Test
	public void highlightingOffMarksWordsWithTheTransparentBackground() throws Exception {
		BookStartScreen start = ShelfTest.bookStart();
		// The setting is changed before the reading screen opens, so the screen starts with
		// highlighting off.
		AppSettings.setHighlighting(false);
		ReadingScreenActivity reading = read(start, R.id.btn_read_to_me);
		idleFor(2000);
		assertEquals(R.drawable.bkg_highlighted_transparent, background(firstText(reading).getChildAt(0)));
	}

	@Test
	public void readItMyselfStaysAndTouchedTextPlaysNothing() throws Exception {
		ReadingScreenActivity reading = read(ShelfTest.bookStart(), R.id.btn_read_it_myself);
		idleFor(2000);
		// In read-it-myself mode a touch on the text plays nothing. After 3 s the pager is still
		// on page 0 and the first word keeps its normal background.
		firstText(reading).performClick();
		idleFor(3000);
		assertEquals(0, pager(reading).getCurrentItem());
		assertEquals(R.drawable.bkg_normal, background(firstText(reading).getChildAt(0)));
		// a text whose sound has played out can be stopped afterwards
		IPCPageText text = firstText(reading);
		text.startPlay(0);
		// the host's player acts as a device's does when a released player is used
		shadowOf((android.media.MediaPlayer) ReflectionHelpers.getField(text, "mp")).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		// 1.1 s outruns the one-second sound, so the player has completed before stopPlay. The
		// test passes as long as stopPlay does not throw.
		idleFor(1100);
		text.stopPlay();
	}

	@Test
	public void exitKeepsTheBookmarkWhenAskedAndTheNextOpenStartsThere() throws Exception {
		BookStartScreen start = ShelfTest.bookStart();
		ReadingScreenActivity reading = read(start, R.id.btn_read_it_myself);
		click(reading, R.id.reading_pager_next);
		assertEquals(1, pager(reading).getCurrentItem());
		click(reading, R.id.reading_button_exit);
		assertEquals(string(R.string.reading_exit), alertMessage());
		// The positive answer keeps the bookmark: the book stores page 1, and the next
		// read-it-myself opening starts on that page.
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(reading.isFinishing());
		assertEquals(1, BookManager.getInstance().getBook("B0001").mRITBookmark);
		assertEquals(1, pager(read(start, R.id.btn_read_it_myself)).getCurrentItem());
	}

	@Test
	public void pauseStopsTheSoundAndResumeGoesOn() throws Exception {
		ReadingScreenActivity reading = read(ShelfTest.bookStart(), R.id.btn_read_to_me);
		idleFor(2100);
		// While paused the sound is stopped, so 3 s of clock time leave the pager on page 0. After
		// fpause, 1.5 s is enough for it to reach page 1.
		reading.pausePlaying();
		assertEquals(View.VISIBLE, reading.findViewById(R.id.reading_pause_view).getVisibility());
		idleFor(3000);
		assertEquals(0, pager(reading).getCurrentItem());
		click(reading, R.id.reading_button_fpause);
		assertEquals(View.GONE, reading.findViewById(R.id.reading_pause_view).getVisibility());
		idleFor(1500);
		assertEquals(1, pager(reading).getCurrentItem());
	}

	@Test
	public void touchedObjectPlaysItsSoundAndStepsThroughItsImages() throws Exception {
		ReadingScreenActivity reading = read(ShelfTest.bookStart(), R.id.btn_read_it_myself);
		idle();
		ViewGroup content = reading.getCurrentScreen().findViewById(R.id.page_content);
		IPCPageObject object = null;
		for (int i = 0; i < content.getChildCount(); i++) {
			// Keeps the last IPCPageObject found among the page's children.
			if (content.getChildAt(i) instanceof IPCPageObject) object = (IPCPageObject) content.getChildAt(i);
		}
		android.graphics.drawable.Drawable first = object.getDrawable();
		object.performClick();
		// The tap must start the object's player. 450 ms later its drawable must have been
		// replaced by the next image.
		assertTrue(shadowOf((android.media.MediaPlayer) ReflectionHelpers.getField(object, "mp")).getState() == ShadowMediaPlayer.State.STARTED);
		idleFor(450);
		assertFalse(first == object.getDrawable());
	}

	@Test
	public void endPageMarksTheBookReadAndOffersQuestionTime() throws Exception {
		BookStartScreen start = ShelfTest.bookStart();
		ReadingScreenActivity reading = read(start, R.id.btn_read_it_myself);
		// Two next presses reach the end page, which marks the book read. reinitialize reloads the
		// manager, showing the flag was stored, not only held in memory.
		click(reading, R.id.reading_pager_next);
		click(reading, R.id.reading_pager_next);
		Book stored = BookManager.getInstance().getBook("B0001");
		assertTrue(stored.isUserReadCompleted());
		BookManager.reinitialize();
		assertTrue(BookManager.getInstance().getBook("B0001").isUserReadCompleted());
		reading.getCurrentScreen().findViewById(R.id.btn_question_time).performClick();
		// The end page's Question time button must start QuestionTimeScreen.
		assertEquals(QuestionTimeScreen.class.getName(), shadowOf(reading).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void readingTimeIsCountedAndUploadedOnPause() throws Exception {
		ReadingScreenActivity reading = read(ShelfTest.bookStart(), R.id.btn_read_it_myself);
		// Real time is used here, not the looper clock. 5.5 s of sleep is expected to count as 5
		// whole seconds, which the pause uploads in the background.
		Thread.sleep(5500);
		controller(reading).pause();
		waitFor(() -> sServer.readingTime("u1001", "B0001") == 5);
	}
}

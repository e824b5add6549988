/*
 * Tests the question screen reached from the sample book's start screen or end page. It covers
 * moving on only after a right answer, showing, storing and uploading the score, and keeping a
 * higher old score. It also covers the picture popup and returning to the reading mode the pupil
 * came from. questionTime marks the book as read and cycles the start screen so its Question time
 * button is offered. Answer views are found by their tag, which holds the answer index. After each
 * tap the clock runs on 600 ms so the owl's animation can finish.
 */
package com.obdeto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.obdeto.app.adapter.QuestionAdapter;
import com.obdeto.app.control.IPCImagePopup;
import com.obdeto.app.manager.BookManager;
import com.obdeto.app.model.Book;
import com.obdeto.app.model.xml.XmlQuestion;
import com.obdeto.app.screen.BookStartScreen;
import com.obdeto.app.screen.QuestionTimeScreen;
import com.obdeto.app.screen.ReadingScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class QuestionTimeTest extends AppDriver {

	/** The sample book, read, with its start screen's Question time pressed. */
	public static QuestionTimeScreen questionTime() throws Exception {
		BookStartScreen start = ShelfTest.bookStart();
		// Marking the book read only changes the model. The start screen is paused and resumed so
		// it refreshes and shows the Question time row.
		BookManager.getInstance().getBook("B0001").setUserReadCompleted(true);
		controller(start).pause().resume();
		click(start, R.id.btn_question_time);
		QuestionTimeScreen questions = (QuestionTimeScreen) next(start);
		// Idling lets the pager lay out its pages before the adapter's views are looked up.
		idle();
		return questions;
	}

	private static ViewPager pager(Activity questions) {
		return questions.findViewById(R.id.pager);
	}

	private static XmlQuestion current(Activity questions) {
		// The current question is the adapter's question at the pager's current item.
		return ((QuestionAdapter) pager(questions).getAdapter()).getQuestion(pager(questions).getCurrentItem());
	}

	/** Taps the answer with the given index on the current question, then lets the owl's animation run. */
	private static void answer(Activity questions, int index) {
		QuestionAdapter adapter = (QuestionAdapter) pager(questions).getAdapter();
		ViewGroup answers = adapter.getViewAt(pager(questions).getCurrentItem()).findViewById(R.id.screen_question_row_answers);
		for (int i = 0; i < answers.getChildCount(); i++) {
			// getTag is compared with equals against a boxed int, so only views whose tag is an
			// Integer equal to the index match.
			if (answers.getChildAt(i).getTag().equals(index)) {
				answers.getChildAt(i).performClick();
			}
		}
		// 600 ms of clock time lets the owl's animation, and any page turn after a right answer,
		// finish before the caller checks the pager.
		idleFor(600);
	}

	@Test
	public void rightAnswersMoveOnAndTheScoreIsUploadedAndKept() throws Exception {
		QuestionTimeScreen questions = questionTime();
		// The sample book has three questions, and the progress text starts at 1/3.
		assertEquals(3, pager(questions).getAdapter().getCount());
		assertEquals("1/3", text(questions.getWindow().getDecorView(), R.id.screen_question_time_progress_text));
		Set<XmlQuestion> asked = new HashSet<>();
		XmlQuestion first = current(questions);
		asked.add(first);
		// Picks a wrong answer: 2 when the right one is 1, otherwise 1. The pager must stay on the
		// first question.
		answer(questions, first.getCorrectAnswer() == 1 ? 2 : 1);
		assertEquals(0, pager(questions).getCurrentItem());
		answer(questions, first.getCorrectAnswer());
		for (int i = 1; i < 3; i++) {
			assertEquals(i, pager(questions).getCurrentItem());
			// The play button is visible exactly when the current question has a sound.
			assertEquals(current(questions).getSound() != null, questions.findViewById(R.id.btn_play).getVisibility() == View.VISIBLE);
			if (current(questions).getSound() != null) {
				click(questions, R.id.btn_play);
				MediaPlayer sound = ReflectionHelpers.getField(questions, "mPlayer");
				assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(sound).getState());
			}
			asked.add(current(questions));
			answer(questions, current(questions).getCorrectAnswer());
		}
		// Three distinct questions show that each page of the pager asked a different one.
		assertEquals(3, asked.size());
		// Worked example: the first question was missed once and the other two were answered right
		// at the first try. That gives 2 of 3, 66.7%, shown rounded as 67%, and
		// aBetterOldScoreIsKept shows 0% when every first try is wrong.
		assertEquals("67%", text(questions.getWindow().getDecorView(), R.id.question_time_your_score_text));
		assertEquals(67, BookManager.getInstance().getBook("B0001").getUserScore());
		// The upload runs in the background, so the test waits until the server holds 67 for this
		// user and book.
		waitFor(() -> Integer.valueOf(67).equals(sServer.score("u1001", "B0001")));
	}

	@Test
	public void wrongAnswerShowsTheSadOwlAndStays() throws Exception {
		QuestionTimeScreen questions = questionTime();
		XmlQuestion first = current(questions);
		QuestionAdapter adapter = (QuestionAdapter) pager(questions).getAdapter();
		ViewGroup answers = adapter.getViewAt(0).findViewById(R.id.screen_question_row_answers);
		for (int i = 0; i < answers.getChildCount(); i++) {
			// Taps only the first answer whose tag differs from the right index, then stops.
			if (!answers.getChildAt(i).getTag().equals(first.getCorrectAnswer())) {
				answers.getChildAt(i).performClick();
				break;
			}
		}
		// Checked right after the tap, before any clock time passes: the sad owl shows and the
		// happy one is hidden.
		assertEquals(View.VISIBLE, questions.findViewById(R.id.owl_incorrect).getVisibility());
		assertEquals(View.GONE, questions.findViewById(R.id.owl_correct).getVisibility());
		idleFor(600);
		assertEquals(0, pager(questions).getCurrentItem());
	}

	@Test
	public void aBetterOldScoreIsKept() throws Exception {
		QuestionTimeScreen questions = questionTime();
		Book book = BookManager.getInstance().getBook("B0001");
		// The stored score is raised to 100 first, so the 0% result of this run must not replace
		// it.
		book.setUserScore(100);
		for (int i = 0; i < 3; i++) {
			answer(questions, current(questions).getCorrectAnswer() == 1 ? 2 : 1);
			answer(questions, current(questions).getCorrectAnswer());
		}
		assertEquals("0%", text(questions.getWindow().getDecorView(), R.id.question_time_your_score_text));
		assertEquals(100, book.getUserScore());
	}

	@Test
	public void pictureOpensInAPopupThatItsCrossCloses() throws Exception {
		QuestionTimeScreen questions = questionTime();
		// Answers right until the pager reaches a question that carries a picture.
		while (current(questions).getQuestionImage() == null) {
			answer(questions, current(questions).getCorrectAnswer());
		}
		QuestionAdapter adapter = (QuestionAdapter) pager(questions).getAdapter();
		adapter.getViewAt(pager(questions).getCurrentItem()).findViewById(R.id.image_question).performClick();
		PopupWindow popup = popup();
		assertTrue(popup.isShowing());
		assertTrue(popup.getContentView() instanceof IPCImagePopup);
		// The popup's layout width must match the dimension resource meant for it.
		assertEquals(questions.getResources().getDimensionPixelSize(R.dimen.image_question_popup_width),
				popup.getContentView().findViewById(R.id.popup_layout).getLayoutParams().width);
		popup.getContentView().findViewById(R.id.btn_exit).performClick();
		assertFalse(popup.isShowing());
	}

	@Test
	public void readAgainReopensTheReadingModeItCameFrom() throws Exception {
		// Reads to the end page in read-to-me mode and opens question time from there, not from
		// the start screen.
		BookStartScreen start = ShelfTest.bookStart();
		click(start, R.id.btn_read_to_me);
		ReadingScreenActivity reading = (ReadingScreenActivity) next(start);
		click(reading, R.id.reading_pager_next);
		click(reading, R.id.reading_pager_next);
		reading.getCurrentScreen().findViewById(R.id.btn_question_time).performClick();
		QuestionTimeScreen questions = (QuestionTimeScreen) next(reading);
		idle();
		for (int i = 0; i < 3; i++) {
			answer(questions, current(questions).getCorrectAnswer());
		}
		click(questions, R.id.btn_read_again);
		// Read again must start reading in read-to-me mode, the mode it came from, and finish the
		// question screen.
		assertEquals(ReadingScreenActivity.MODE_READ_TO_ME, shadowOf(questions).getNextStartedActivity().getIntExtra("read_mode", 0));
		assertTrue(questions.isFinishing());
	}
}

/*
 * Checks the score list for a downloaded book. The test gives the book a score of 100 through
 * BookManager, opens the score screen from the shelf and reads the first item of the first row. It
 * then taps that item's question-time button and inspects the intent it starts.
 */
package com.obdeto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.widget.ListView;

import com.obdeto.app.control.IPCScoreItem;
import com.obdeto.app.control.IPCScoreRowItem;
import com.obdeto.app.manager.BookManager;
import com.obdeto.app.model.Book;
import com.obdeto.app.screen.QuestionTimeScreen;
import com.obdeto.app.screen.ScoreScreen;
import com.obdeto.app.screen.StartScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScoreTest extends AppDriver {

	@Test
	public void readBooksShowTheirScoresAndOpenQuestionTime() throws Exception {
		StartScreenActivity shelf = ShelfTest.openShelf();
		Book book = ShelfTest.download(shelf, "B0001");
		book.setUserScore(100);
		// The score is set on the returned book and then passed to updateBook, so the score screen
		// opened afterwards can find it through the manager.
		BookManager.getInstance().updateBook(book);
		click(shelf, R.id.btn_score);
		ScoreScreen scores = (ScoreScreen) next(shelf);
		ListView list = scores.findViewById(R.id.score_list_view);
		waitFor(() -> list.getChildCount() == 1);
		IPCScoreRowItem row = (IPCScoreRowItem) list.getChildAt(0);
		IPCScoreItem item = row.getItem(0);
		assertEquals("B0001", item.getBook().getId());
		assertEquals("100%", text(item, R.id.score_item_score));
		assertEquals(R.drawable.bkg_white_box_yellow_curve_border,
				shadowOf(item.findViewById(R.id.score_item_score).getBackground()).getCreatedFromResId());
		// One scored book fills only the first slot of the row; the second slot is INVISIBLE.
		assertEquals(View.INVISIBLE, row.getItem(1).getVisibility());
		// the pupil sees the button that opens question time, inside the row
		assertTrue(item.findViewById(R.id.btn_play_question_time).getGlobalVisibleRect(new Rect()));
		item.findViewById(R.id.btn_play_question_time).performClick();
		// getNextStartedActivity takes the recorded intent without running the target screen, so
		// only its class and its book_id extra are checked.
		Intent intent = shadowOf(scores).getNextStartedActivity();
		assertEquals(QuestionTimeScreen.class.getName(), intent.getComponent().getClassName());
		assertEquals("B0001", intent.getStringExtra("book_id"));
	}
}

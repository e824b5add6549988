/*
 * Drives the reflection screen end to end: a read book's start screen opens a two-question list,
 * one answer is chosen per question, the list adapter rebinds a row to the other question and
 * back, and the answers are submitted twice. The first submit goes to an address where the
 * connection fails, and the second goes back to the site URLs saved from AppSettings beforehand.
 * The last checks read the percentage labels the rows show once the server's reply has been
 * handled.
 */
package com.obdeto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.obdeto.app.adapter.ReflectionAdapter;
import com.obdeto.app.manager.BookManager;
import com.obdeto.app.manager.ServiceManager;
import com.obdeto.app.model.service.ServerLocation;
import com.obdeto.app.screen.BookStartScreen;
import com.obdeto.app.screen.ReflectionScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReflectionTest extends AppDriver {

	/**
	 * The cast is unchecked, so the id must name a ToggleButton inside the row; if the row lacks
	 * that view, findViewById gives null and isChecked throws a NullPointerException.
	 */
	private static boolean checked(View row, int id) {
		return ((ToggleButton) row.findViewById(id)).isChecked();
	}

	@Test
	public void submittedAnswersShowWhatMostReadersChose() throws Exception {
		BookStartScreen start = ShelfTest.bookStart();
		// The read flag is set on the manager's book and the screen is then paused and resumed, so
		// the change is in place before its reflection button is clicked.
		BookManager.getInstance().getBook("B0001").setUserReadCompleted(true);
		controller(start).pause().resume();
		click(start, R.id.btn_reflection);
		ReflectionScreen reflection = (ReflectionScreen) next(start);
		ListView list = reflection.findViewById(android.R.id.list);
		// Both rows must be laid out before they are taken, since ListView.getChildAt gives null
		// for a position not yet added.
		waitFor(() -> list.getChildCount() == 2);
		View first = list.getChildAt(0), second = list.getChildAt(1);
		first.findViewById(R.id.btn_yes).performClick();

		// a row the list hands on to another question shows that question, and changes no answer
		ReflectionAdapter adapter = (ReflectionAdapter) list.getAdapter();
		// Passing the first row as the convertView for position 1 rebinds that same view object,
		// so the next checks read the first row while it is bound to the other question.
		adapter.getView(1, first, list);
		assertEquals("Would you like to fly?", text(first, R.id.question_text));
		assertFalse(checked(first, R.id.btn_yes) || checked(first, R.id.btn_no));
		// Rebinding to position 0 must bring back the Yes chosen earlier, so the answer is kept
		// per question, not in the row's buttons.
		adapter.getView(0, first, list);
		assertEquals("Did you like the story?", text(first, R.id.question_text));
		assertTrue(checked(first, R.id.btn_yes));

		second.findViewById(R.id.btn_yes).performClick();
		second.findViewById(R.id.btn_no).performClick();
		// Choosing No after Yes on the same row must leave Yes unchecked: the two buttons act as
		// one choice.
		assertEquals(false, checked(second, R.id.btn_yes));

		// the server can't be reached: the pupil is told, and can send the answers again
		ServerLocation site = new ServerLocation();
		// The current URLs are kept before the failing address is set, so the other setServer
		// overload can restore them for the second submit.
		site.mUrl = AppSettings.getServerLocation();
		site.mAnalyticsUrl = AppSettings.getAnalyticsServerLocation();
		ServiceManager.getInstance().setServer("http://127.0.0.1:1", "http://127.0.0.1:1");
		click(reflection, R.id.btn_submit);
		waitFor(() -> string(R.string.no_connection).equals(alertMessage()));
		// After the failure the submit button stays shown and enabled; the second click below
		// depends on that.
		assertEquals(View.VISIBLE, reflection.findViewById(R.id.btn_submit).getVisibility());
		assertTrue(reflection.findViewById(R.id.btn_submit).isEnabled());

		// the sign-in's way of setting the server sends the answers to the school server too
		ServiceManager.getInstance().setServer(site);
		click(reflection, R.id.btn_submit);
		// The submit area going away signals that the reply was handled. The labels then give the
		// most chosen answer and its share: yes for the first question and no for the second,
		// matching the choices above, at 100% when each question's only recorded answer is this
		// one.
		waitFor(() -> reflection.findViewById(R.id.submit_area).getVisibility() == View.GONE);
		assertEquals("yes: 100%", text(first, R.id.percent_label));
		assertEquals("no: 100%", text(second, R.id.percent_label));
		assertEquals(View.VISIBLE, first.findViewById(R.id.result_container).getVisibility());
	}
}

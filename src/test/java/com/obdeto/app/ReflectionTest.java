package com.obdeto.app;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;

import com.obdeto.app.manager.BookManager;
import com.obdeto.app.screen.BookStartScreen;
import com.obdeto.app.screen.ReflectionScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReflectionTest extends AppDriver {

	@Test
	public void submittedAnswersShowWhatMostReadersChose() throws Exception {
		BookStartScreen start = ShelfTest.bookStart();
		BookManager.getInstance().getBook("B0001").setUserReadCompleted(true);
		controller(start).pause().resume();
		click(start, R.id.btn_reflection);
		ReflectionScreen reflection = (ReflectionScreen) next(start);
		ListView list = reflection.findViewById(android.R.id.list);
		waitFor(() -> list.getChildCount() == 2);
		View first = list.getChildAt(0), second = list.getChildAt(1);
		first.findViewById(R.id.btn_yes).performClick();
		second.findViewById(R.id.btn_yes).performClick();
		second.findViewById(R.id.btn_no).performClick();
		assertEquals(false, ((android.widget.ToggleButton) second.findViewById(R.id.btn_yes)).isChecked());
		click(reflection, R.id.btn_submit);
		waitFor(() -> reflection.findViewById(R.id.submit_area).getVisibility() == View.GONE);
		assertEquals("yes: 100%", text(first, R.id.percent_label));
		assertEquals("no: 100%", text(second, R.id.percent_label));
		assertEquals(View.VISIBLE, first.findViewById(R.id.result_container).getVisibility());
	}
}

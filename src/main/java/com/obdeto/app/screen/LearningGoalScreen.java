/*
 * Displays a book's learning-goal image before reading starts, with one button back to the library
 * and one to continue. Continuing opens BookStartScreen for the same book id and finishes this
 * screen.
 */
package com.obdeto.app.screen;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.obdeto.app.R;
import com.obdeto.app.manager.BookManager;
import com.obdeto.app.model.Book;
import com.obdeto.app.util.FileUtils;
import com.obdeto.app.util.MiscUtils;

/**
 * Activity to display an image of learning goal shortly directly before reading.
 */
public class LearningGoalScreen extends IPActivity implements View.OnClickListener {

	private static final String TAG = "LearningGoalScreen";
	
	public static final String INTENT_BOOK_ID = "book_id";
	
	private Book mBook;
	
	private ImageView mLearningGoalImage;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.learning_goal_screen);
		
		Intent intent = getIntent();
		String bookId = intent.getStringExtra(LearningGoalScreen.INTENT_BOOK_ID);
		
		// The book id must resolve through BookManager, since the image path is built from the
		// book straight after.
		mBook = BookManager.getInstance().getBook(bookId);
		
		mLearningGoalImage = (ImageView) findViewById(R.id.learning_goal_image);
		mLearningGoalImage.setImageDrawable(FileUtils.getDrawable(FileUtils.getImageFilePath(mBook.getLearningGoal(), mBook.getBaseDirectory())));
		
		Button btn = (Button) findViewById(R.id.btn_library);
		btn.setOnClickListener(this);
		btn = (Button) findViewById(R.id.btn_read);
		btn.setOnClickListener(this);
		
	}
	
	@Override
	public void onClick(View v) {
		
		MiscUtils.playButtonClickSound();
		
		switch (v.getId()) {
		case R.id.btn_library:
			finish();
			break;
		case R.id.btn_read:
			Intent intent = new Intent(this, BookStartScreen.class);
			intent.putExtra(BookStartScreen.INTENT_BOOK_ID, mBook.getId());
			startActivity(intent);
			// Finishing after starting the start screen keeps this screen off the back stack, so
			// Back from the start screen skips the learning goal.
			finish();
			break;
		}
	}
}

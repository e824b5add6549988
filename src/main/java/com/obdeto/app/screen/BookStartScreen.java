/*
 * Shows a book's start page, from which the user starts reading aloud, reading alone, recordings,
 * questions and reflection for one book. The book id comes in the launching intent under
 * INTENT_BOOK_ID. It is resolved through BookManager each time the screen resumes, so the layout,
 * cover and score follow the book's current state. The layout depends on whether the user has
 * completed reading: only the completed layout has the reflection controls and shows the score.
 * Every button goes to onClick, which starts the matching activity and passes the same book id.
 */
package com.obdeto.app.screen;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdeto.app.R;
import com.obdeto.app.manager.BookManager;
import com.obdeto.app.model.Book;
import com.obdeto.app.util.FileUtils;
import com.obdeto.app.util.MiscUtils;

/**
 * Book Start Screen is a screen to help navigate between Reading, Question Time, My Voice and Reflection screens.
 * 
 * It requires INTENT_BOOK_ID providing Book object to read.
 */
public class BookStartScreen extends IPActivity implements View.OnClickListener {

	/**
	 * Intent extra key that callers must supply the book id under; its value matches the literal
	 * "book_id" put on the outgoing intents in onClick.
	 */
	public static final String INTENT_BOOK_ID = "book_id";

	private Book mBook;

	private Button mButtonLibrary;
	private Button mButtonReadToMe, mButtonReadItMyself, mButtonMyVoices, mButtonQuestionTime, mButtonReflection;
	private View mQuestionTimeRow;
	private View mScoreBox;
	private TextView mTextScoreValue;
	private ImageView mCoverImage;
	private LinearLayout mLayoutReflection;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		SetupScreen();
	}

	/**
	 * Called from onResume rather than onCreate, so that coming back from a reading session that
	 * marks the book read swaps in the other layout. setContentView replaces the whole view tree,
	 * so every view field is looked up and bound again afterwards. The id must map to a book known
	 * to BookManager, since mBook is dereferenced straight away.
	 */
	private void SetupScreen() {
		Intent intent = getIntent();
		String bookId = intent.getStringExtra(INTENT_BOOK_ID);
		mBook = BookManager.getInstance().getBook(bookId);
		if (mBook.isUserReadCompleted()) {
			setContentView(R.layout.book_start_screen);
			mButtonReflection = (Button) findViewById(R.id.btn_reflection);
			mLayoutReflection = (LinearLayout) findViewById(R.id.layout_reflection);
			// Without reflection data the button, its layout and its icon are all hidden and no
			// listener is set, so onClick never receives btn_reflection in that case.
			if(!mBook.hasReflectionData()){
				mButtonReflection.setVisibility(View.GONE);
				mLayoutReflection.setVisibility(View.GONE);
				findViewById(R.id.iv_reflection).setVisibility(View.GONE);
			} else {
				mButtonReflection.setOnClickListener(this);
			}
		} else {
			setContentView(R.layout.book_start_nqt_screen);
		}

		mButtonLibrary = (Button) findViewById(R.id.btn_library);
		mButtonReadToMe = (Button) findViewById(R.id.btn_read_to_me);
		mButtonReadItMyself = (Button) findViewById(R.id.btn_read_it_myself);
		mButtonMyVoices = (Button) findViewById(R.id.btn_my_voices);
		mButtonQuestionTime = (Button) findViewById(R.id.btn_question_time);
		mCoverImage = (ImageView) findViewById(R.id.book_start_img);

		mQuestionTimeRow = findViewById(R.id.book_start_screen_row_question_time);
		mScoreBox = findViewById(R.id.book_start_screen_score_box);
		mTextScoreValue = (TextView) findViewById(R.id.book_start_screen_score_box_value);

		mButtonLibrary.setOnClickListener(this);
		mButtonReadToMe.setOnClickListener(this);
		mButtonReadItMyself.setOnClickListener(this);
		mButtonMyVoices.setOnClickListener(this);
		mButtonQuestionTime.setOnClickListener(this);

		// A null or empty cover name leaves whatever image the layout itself defines.
		if (mBook.getCover() != null && mBook.getCover().length() > 0) {
			mCoverImage
					.setImageDrawable(FileUtils.getDrawable(FileUtils.getImageCoverStart(mBook.getCover(), mBook.getBaseDirectory())));
		}

		if (mBook.isUserReadCompleted()) {
			mQuestionTimeRow.setVisibility(View.VISIBLE);
			mScoreBox.setVisibility(View.VISIBLE);
			// A percent sign is appended to the score, so a score of 80 displays as "80%".
			mTextScoreValue.setText(mBook.getUserScore() + "%");
		}
	}

	@Override
	public void onClick(View v) {
		MiscUtils.playButtonClickSound();

		switch (v.getId()) {
		case R.id.btn_library:
			// Finishing returns to whichever screen launched this one instead of starting a new
			// library activity.
			finish();
			break;
		case R.id.btn_read_to_me: {
			Intent intent = new Intent(this, ReadingScreenActivity.class);
			intent.putExtra("book_id", mBook.getId());
			intent.putExtra("read_mode", ReadingScreenActivity.MODE_READ_TO_ME);
			startActivity(intent);
		}
			break;
		case R.id.btn_read_it_myself: {
			Intent intent = new Intent(this, ReadingScreenActivity.class);
			intent.putExtra("book_id", mBook.getId());
			intent.putExtra("read_mode", ReadingScreenActivity.MODE_READ_IT_MYSELF);
			startActivity(intent);
		}
			break;
		case R.id.btn_my_voices: {
			Intent intent = new Intent(this, MyStudioScreen.class);
			intent.putExtra("book_id", mBook.getId());
			startActivity(intent);
		}
			break;
		case R.id.btn_question_time: {
			Intent intent = new Intent(this, QuestionTimeScreen.class);
			intent.putExtra("book_id", mBook.getId());
			intent.putExtra("reading_mode", ReadingScreenActivity.MODE_NONE);
			startActivity(intent);
		}
			break;
		case R.id.btn_reflection:{
			Intent intent = new Intent(this, ReflectionScreen.class);
			intent.putExtra("book_id", mBook.getId());
			startActivity(intent);
		}
			break;
		}
	}

}

/*
 * Runs a quiz over a book's questions shown in a ViewPager. Each answer tap compares the tapped
 * view's tag with the current question's correct answer, plays a sound and scales in a correct or
 * incorrect overlay. When that animation ends, a correct answer moves to the next page or, on the
 * last page, slides in a result view with the percentage score, saving it if it beats the book's
 * stored score. One MediaPlayer field is shared by answer sounds, question audio and the finishing
 * sound, and it is released before each reuse and in onDestroy. Question and answer images open in
 * a PopupWindow centered over the pager.
 */
package com.obdeto.app.screen;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdeto.app.R;
import com.obdeto.app.adapter.QuestionAdapter;
import com.obdeto.app.control.IPCImagePopup;
import com.obdeto.app.manager.BookManager;
import com.obdeto.app.model.Book;
import com.obdeto.app.model.xml.XmlQuestion;
import com.obdeto.app.util.FileUtils;
import com.obdeto.app.util.IPLog;
import com.obdeto.app.util.MiscUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves as its own click, animation and page-change listener; in this class the animation
 * callbacks are registered only on mAnimationIn, so onAnimationEnd runs after each answer overlay.
 */
public class QuestionTimeScreen extends IPActivity implements View.OnClickListener,
		Animation.AnimationListener, ViewPager.OnPageChangeListener {

	private static final String TAG = "QuestionTimeScreen";

	public static final String INTENT_BOOK_ID = "book_id";
	/**
	 * The reading mode to return to when the user reads again; it defaults to
	 * ReadingScreenActivity.MODE_NONE, which skips reopening the reader.
	 */
	public static final String INTENT_HISTORY_READING_MODE = "reading_mode";
	
	private ViewPager mPager;
	private QuestionAdapter mAdapter;
	private TextView mProgressText;
	private TextView mScoreText;
	private Book mBook;
	private int mHistoryReadingMode;
	/**
	 * Counts only questions whose first answer was correct, because a page already listed in
	 * mAnswerdQuestions is not counted again.
	 */
	private int mCorrectCount = 0;
	private View mIncorrect;
	private View mCorrect;
	private View mScreen1;
	private View mScreen2;
	/**
	 * Grows the overlay from 10% to full size around its own center; its duration and listener are
	 * set in onCreate.
	 */
	private Animation mAnimationIn = new ScaleAnimation(0.1f, 1, 0.1f, 1,
			Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
			0.5f);

	private Button mButtonPlay;
	private Button mButtonReadAgain;
	
	private IPCImagePopup mPopupView;
	private PopupWindow mPopup;
	private RelativeLayout mWrapper;

	/**
	 * Holds the page indices that have received any answer, right or wrong; duplicates are allowed
	 * because it is only checked with contains.
	 */
	private List<Integer> mAnswerdQuestions;
	private MediaPlayer mPlayer;
	/**
	 * Set by the latest answer and read in onAnimationEnd to decide whether to advance.
	 */
	private boolean isAllowGoToNextQuestion = false;
	private boolean isPlayButtonDisable = true;
	
	private ImageView ivPeaCockBackground;
	private ImageView ivQ;
	private RelativeLayout rlNumber;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_question_time);

		Intent intent = getIntent();
		mBook = BookManager.getInstance().getBook(intent.getStringExtra(INTENT_BOOK_ID));
		mHistoryReadingMode = intent.getIntExtra(INTENT_HISTORY_READING_MODE, ReadingScreenActivity.MODE_NONE);

		ivPeaCockBackground = (ImageView) findViewById(R.id.ivpeacock);
		ivQ = (ImageView) findViewById(R.id.ivQ);
		
		mButtonPlay = (Button) findViewById(R.id.btn_play);
		mButtonPlay.setOnClickListener(this);
		
		mButtonReadAgain = (Button) findViewById(R.id.btn_read_again);
		mButtonReadAgain.setOnClickListener(this);
		Button btn = (Button) findViewById(R.id.btn_library);
		btn.setOnClickListener(this);
		btn = (Button) findViewById(R.id.btn_rect_library);
		btn.setOnClickListener(this);

		mPager = (ViewPager) findViewById(R.id.pager);
		mAdapter = new QuestionAdapter(this, mBook);
		mPager.setAdapter(mAdapter);
		mPager.setOnPageChangeListener(this);
		final QuestionTimeScreen listener = this;
		// Posted so it runs after layout, because ViewPager does not call onPageSelected for the
		// page shown at start; this sets up the first page's sound UI and progress text.
		mPager.post(new Runnable()
		{
			public void run()
			{
				listener.onPageSelected(mPager.getCurrentItem());
			}
		});

		mWrapper = (RelativeLayout) findViewById(R.id.question_time_wrapper);
		rlNumber = (RelativeLayout) findViewById(R.id.rl_number);
		
		mIncorrect = findViewById(R.id.owl_incorrect);
		mCorrect = findViewById(R.id.owl_correct);

		mAnimationIn.setDuration(500);
		mAnimationIn.setAnimationListener(this);

		mProgressText = (TextView) findViewById(R.id.screen_question_time_progress_text);
		// Shows "1/N" before any page is selected.
		updateProgressText(0);

		mScoreText = (TextView) findViewById(R.id.question_time_your_score_text);

		mScreen1 = findViewById(R.id.question_time_view_1);
		mScreen2 = findViewById(R.id.question_time_view_2);

		mAnswerdQuestions = new ArrayList<Integer>();
		
		viewsAccordingToFlavor();
	}
	
	public void SetPlayVisible(Boolean visible){
		if (!visible){
			mButtonPlay.setVisibility(View.GONE);
		}else{
			mButtonPlay.setVisibility(View.VISIBLE);
		}
	}
	
	private void translateToScreen2() {

		// The float cast keeps the division from truncating to zero; for example, 2 correct of 3
		// gives 66.67, which rounds to 67 and is shown as "67%".
		int percent = Math
				.round((float) mCorrectCount / mAdapter.getCount() * 100);
		mScoreText.setText(percent + "%");

		boolean isOnline = MiscUtils.isNetworkOnline();
		// Only warns; the score is still computed and stored when offline.
		if (!isOnline) {
			MiscUtils.alertModal(this, R.string.question_time_network_require);
		}

		// The stored score only ever goes up, so a worse retry leaves the best result in place.
		if (percent > mBook.getUserScore()) {
			mBook.setUserScore(percent);
			BookManager.getInstance().updateBook(mBook);
		}

		// anim1 slides the result view in from one width to the right while anim2 slides the quiz
		// view out to the left.
		TranslateAnimation anim1 = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);
		TranslateAnimation anim2 = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				-1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);

		anim1.setDuration(500);
		anim2.setDuration(500);

		mScreen2.clearAnimation();
		mScreen2.setVisibility(View.VISIBLE);
		mScreen2.startAnimation(anim1);

		mScreen1.clearAnimation();
		mScreen1.startAnimation(anim2);

		anim2.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Hides the quiz view once it has slid away, so it does not snap back into place
				// when the animation clears.
				mScreen1.setVisibility(View.GONE);
			}
		});

		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
		mPlayer = MediaPlayer.create(QuestionTimeScreen.this, R.raw.yeah);
		mPlayer.start();
	}

	@Override
	protected void onDestroy() {
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
		super.onDestroy();
	}
	
	@Override
	public void onClick(View view) {
		IPLog.d(TAG, "onClick "+ view.getTag() + " " + view.getId());
		switch (view.getId()) {
		case R.id.btn_circle_yellow:
		case R.id.screen_question_time_answer: {
			MiscUtils.playButtonClickSound();
			
			// Answer views carry their answer number as tag text, which is compared with the
			// question's correct answer; a non-numeric tag would throw here.
			int answer = Integer.parseInt(view.getTag().toString());
			View resultView;
			
			if (mPlayer != null) {
				mPlayer.release();
				mPlayer = null;
			}

			if (answer == mAdapter.getQuestion(mPager.getCurrentItem())
					.getCorrectAnswer()) {
				resultView = mCorrect;

				if (!mAnswerdQuestions.contains(mPager.getCurrentItem())) {
					mCorrectCount++;
				}
				mPlayer = MediaPlayer.create(QuestionTimeScreen.this,
						R.raw.correct);
				isAllowGoToNextQuestion = true;

			} else {
				resultView = mIncorrect;
				mPlayer = MediaPlayer.create(QuestionTimeScreen.this,
						R.raw.incorrect);
				isAllowGoToNextQuestion = false;
			}

			// Added after the check above, so only the first answer to a page decides whether it
			// counts toward the score.
			mAnswerdQuestions.add(mPager.getCurrentItem());

			resultView.setVisibility(View.VISIBLE);
			resultView.clearAnimation();
			// Clearing first restarts the shared animation even if a previous overlay is still
			// running.
			resultView.startAnimation(mAnimationIn);
			mPlayer.start();
			
			break;
		}
		case R.id.btn_library:
		case R.id.btn_rect_library:
			MiscUtils.playButtonClickSound();
		
			finish();
		case R.id.btn_exit:
			if (mPopup != null) {
				mPopup.dismiss();
				mWrapper.setVisibility(View.GONE);
			}
			break;
		case R.id.btn_play:
			MiscUtils.playButtonClickSound();
				
			if (mPlayer != null) {
				mPlayer.release();
				mPlayer = null;
			}
			
			// The question's sound name is resolved against the book's base directory, and
			// FileUtils turns it into a File whose Uri MediaPlayer opens.
			String soundPath = FileUtils.getFilePath(mAdapter.getQuestion(
					mPager.getCurrentItem()).getSound(), mBook
					.getBaseDirectory());
			File out = FileUtils.createFileFromAssetFile(soundPath);

			mPlayer = MediaPlayer
					.create(QuestionTimeScreen.this, Uri.fromFile(out));
			mPlayer.start();
			
			break;
		case R.id.btn_read_again:
			
			MiscUtils.playButtonClickSound();
					
			// Reopens the reader only when a reading mode was passed in; this screen finishes
			// either way.
			if (mHistoryReadingMode != ReadingScreenActivity.MODE_NONE) {
				Intent intent = new Intent(this, ReadingScreenActivity.class);
				intent.putExtra("book_id",
						mBook.getId());
				intent.putExtra("read_mode",
						mHistoryReadingMode);

				startActivity(intent);
			}

			finish();
			break;
		}

	}

	@Override
	public void onAnimationEnd(Animation animation) {
		try {
			// Holds the overlay on screen for another 500 ms before both owl views are hidden.
			Thread.sleep(500);
		} catch (InterruptedException e) {
			IPLog.e(TAG, "Error", e);
		}
		mIncorrect.setVisibility(View.GONE);
		mCorrect.setVisibility(View.GONE);
		
		if (isAllowGoToNextQuestion) {
			// The last page index is count minus one; with 5 questions, a correct answer on page 4
			// shows the score instead of advancing.
			if (mPager.getCurrentItem() < mAdapter.getCount() - 1) {
				mPager.setCurrentItem(mPager.getCurrentItem() + 1);
			} else {
				translateToScreen2();
			}
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	/**
	 * Pages are zero-based but shown one-based; page 2 of 5 displays "3/5".
	 */
	private void updateProgressText(int page) {
		mProgressText.setText((page + 1) + "/" + mAdapter.getCount());
	}

	@Override
	public void onPageSelected(int position) {
		// Lets the adapter set up the sound controls for the newly selected question before the
		// progress text is updated.
		this.mAdapter.setSoundUIforIndex(position);
		updateProgressText(position);
	}

	public Book getBook() {
		return this.mBook;
	}
	
	/**
	 * Does nothing while a popup is already showing; otherwise it builds a fresh popup sized for a
	 * question or for an answer and shows that item's image, whose path is resolved against the
	 * book's base directory.
	 */
	public void QuestionImageClicked(Object object) {
		if (mPopup != null && mPopup.isShowing()) {
			return;
		}

		boolean isQuestion = object instanceof XmlQuestion;
		if (isQuestion) {
			initPopupQuestion();
			this.mPopupView.setSize(
					R.dimen.image_question_popup_width,
					R.dimen.image_question_popup_height);
		} else if (object instanceof XmlQuestion.Answer) {
			initPopupAnswer();
			this.mPopupView.setSize(
					R.dimen.image_answer_popup_width,
					R.dimen.image_answer_popup_height);
		}
		

		if (object != null && !this.mPopup.isShowing()) {
			Uri uri = null;
			if (isQuestion) {
				XmlQuestion question = (XmlQuestion) object;

				uri = Uri.fromFile(new File(FileUtils.getFilePath(question
						.getQuestionImage(), this.getBook()
						.getBaseDirectory())));
			} else if (object instanceof XmlQuestion.Answer) {
				XmlQuestion.Answer answer = (XmlQuestion.Answer) object;
				uri = Uri.fromFile(new File(FileUtils.getFilePath(answer.mImage, this.getBook()
						.getBaseDirectory())));
			}
			
					
			if (uri != null) {
				mPopupView.setImage(uri);

				mPopup.setContentView(mPopupView);
				mPopup.showAtLocation(mPager, Gravity.CENTER, 0, 0);
			}

		}
	}

	/**
	 * Also shows the wrapper behind the popup, which the exit button hides again; the popup takes
	 * touches but not focus.
	 */
	public void initPopupQuestion() {

		mPopupView = new IPCImagePopup(this);

		mPopup = new PopupWindow(mPopupView,
				getResources().getDimensionPixelSize(R.dimen.image_question_popup_width),
				getResources().getDimensionPixelSize(R.dimen.image_question_popup_height));

		mWrapper.setVisibility(View.VISIBLE);


		mPopup.setFocusable(false);
		mPopup.setTouchable(true);
		mPopup.setOutsideTouchable(false);

	}
	
	/**
	 * Unlike initPopupQuestion, this leaves the wrapper's visibility unchanged.
	 */
	public void initPopupAnswer() {

		mPopupView = new IPCImagePopup(this);

		mPopup = new PopupWindow(mPopupView,
				getResources().getDimensionPixelSize(R.dimen.image_answer_popup_width),
				getResources().getDimensionPixelSize(R.dimen.image_answer_popup_height));

		mPopup.setOutsideTouchable(false);
		mPopup.setTouchable(true);

	}
	
	private void viewsAccordingToFlavor()
	{
	}

}

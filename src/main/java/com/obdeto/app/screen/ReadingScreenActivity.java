/*
 * Runs a book-reading session in one of several modes over a ViewPager whose pages come from
 * ReadingScreenAdapter. Page selection drives everything: onPageSelected stops the old page's
 * audio, starts narration on the new one in read-to-me or my-voice mode, updates the prev/next
 * labels, and on the end page marks the book completed and clears its bookmarks. When narration
 * finishes, the page calls onPlayAllTextOnCurrentPageDone, which moves the pager on to the next
 * page. A background Timer credits reading time while the activity is resumed, a second Timer
 * hides the floating pause button, and the full-screen pause view blocks input until playback
 * resumes. Exiting stores or clears the mode's bookmark through BookManager.
 */
package com.obdeto.app.screen;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import com.obdeto.app.R;
import com.obdeto.app.adapter.ReadingScreenAdapter;
import com.obdeto.app.control.IPCEndPage;
import com.obdeto.app.control.IPCPageScreen;
import com.obdeto.app.control.IPCViewPager;
import com.obdeto.app.control.IPCViewPagerPassThroTouchListener;
import com.obdeto.app.manager.BookManager;
import com.obdeto.app.manager.VoiceRecordManager;
import com.obdeto.app.model.Book;
import com.obdeto.app.model.PageVoiceRecord;
import com.obdeto.app.model.VoiceRecord;
import com.obdeto.app.model.xml.XmlPage;
import com.obdeto.app.util.IPLog;
import com.obdeto.app.util.MiscUtils;

import java.util.Timer;
import java.util.TimerTask;

public class ReadingScreenActivity extends IPActivity implements ViewPager.OnPageChangeListener, View.OnClickListener,
		IPCViewPagerPassThroTouchListener {

	/**
	 * Reading modes read from INTENT_READING_MODE. Narration plays on page selection only in
	 * READ_TO_ME and READ_MY_VOICE, and bookmarks are kept only for READ_TO_ME and READ_IT_MYSELF.
	 */
	public static final int MODE_NONE = 0;
	public static final int MODE_READ_TO_ME = 1;
	public static final int MODE_READ_IT_MYSELF = 2;
	public static final int MODE_READ_MY_VOICE = 3;

	public static final String INTENT_BOOK_ID = "book_id";
	public static final String INTENT_VOICE = "voice";
	public static final String INTENT_READING_MODE = "read_mode";

	private IPCViewPager mPager;
	private Book mBook;
	private ReadingScreenAdapter mAdapter;
	private TextView mTextNextPage, mTextPrevPage;
	private View mViewNextPage, mViewPrevPage;
	private View mPauseScreen;
	private Button mButtonExit, mButtonPause, mButtonFPause, mButtonNext, mButtonPrev;
	private int mReadingMode;
	/**
	 * Page view currently selected; set in onPageSelected and read by the pause, exit and timer
	 * code to tell a text page (IPCPageScreen) from the end page (IPCEndPage).
	 */
	private ViewGroup mCurrentScreen;

	/**
	 * Per-page recordings of the chosen voice, keyed by page index; assigned only in
	 * MODE_READ_MY_VOICE.
	 */
	private SparseArray<PageVoiceRecord> mPageRecords;
	private VoiceRecord mVoiceRecord;
	private static final String TAG = "ReadingScreenActivity";

	public int getReadingMode() {
		return mReadingMode;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.reading_activity);
		hideSystemBar();
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		//get Extras
		mBook = BookManager.getInstance().getBook(getIntent().getStringExtra(INTENT_BOOK_ID));
		
		// A missing mode extra means read-it-myself.
		mReadingMode = getIntent().getIntExtra(INTENT_READING_MODE, MODE_READ_IT_MYSELF);

		if (mReadingMode == MODE_READ_MY_VOICE) {
			// The voice id defaults to 1 when the extra is absent.
			mVoiceRecord = VoiceRecordManager.getInstance().getVoice(getIntent().getIntExtra(INTENT_VOICE, 1));
			mPageRecords = mVoiceRecord.getPageRecords();
		}
		
		//init pager
		mPager = (IPCViewPager) findViewById(R.id.pager);
		mAdapter = new ReadingScreenAdapter(this, mBook);
		mPager.setAdapter(mAdapter);
		mPager.setOnPageChangeListener(this);

		//get page buttons from pager
		mTextPrevPage = (TextView) findViewById(R.id.reading_pager_prev);
		mViewPrevPage = findViewById(R.id.reading_pager_prev_view);
		mTextNextPage = (TextView) findViewById(R.id.reading_pager_next);
		mViewNextPage = findViewById(R.id.reading_pager_next_view);
		mTextPrevPage.setOnClickListener(this);
		mTextNextPage.setOnClickListener(this);

		//init pause button
		mButtonPause = (Button) findViewById(R.id.reading_button_pause);
		mButtonPause.setOnClickListener(this);
		mPager.setListener(this);
		mButtonPause.setVisibility(View.INVISIBLE);

		//init screen when pause
		mPauseScreen = findViewById(R.id.reading_pause_view);
		//ignore all touch event when mPauseScreen is visible
		mPauseScreen.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Consuming every touch keeps the pager underneath from swiping or reacting while
				// the pause view is shown.
				return true;
			}
		});

		mButtonFPause = (Button) findViewById(R.id.reading_button_fpause);
		mButtonFPause.setOnClickListener(this);

		mButtonExit = (Button) findViewById(R.id.reading_button_exit);
		mButtonExit.setOnClickListener(this);

		mButtonPrev = (Button) findViewById(R.id.reading_button_prev);
		mButtonPrev.setOnClickListener(this);

		mButtonNext = (Button) findViewById(R.id.reading_button_next);
		mButtonNext.setOnClickListener(this);

		// Restores the bookmark saved for this mode; the other modes start at page 0 and only need
		// the labels set.
		if (mReadingMode == MODE_READ_TO_ME) {
			mPager.setCurrentItem(mBook.mRTMBookmark);
		} else if (mReadingMode == MODE_READ_IT_MYSELF) {
			IPLog.d(TAG, "Load RIT " + mBook.mRITBookmark);
			mPager.setCurrentItem(mBook.mRITBookmark);
		} else {
			setPageNumber(0);
		}

		// One second after creation, re-runs onPageSelected for the current item through mHandler,
		// so playback, labels and end-page handling happen for the page shown first and not only
		// after a page change.
		Message msg = new Message();
		msg.what = MSG_START_PLAY_TEXT_ON_CURRENT_PAGE;
		msg.obj = this;
		mHandler.sendMessageDelayed(msg, 1000);
		
	}

	protected void onResume() {
		startReadingTime();
		super.onResume();
	}

	/**
	 * Pausing the activity also shows the pause view, so the user comes back to a paused session;
	 * the reading timer stops before the accumulated time is uploaded.
	 */
	protected void onPause() {
		pausePlaying();
		stopReadingTime();
		UpdateBookTime();
		super.onPause();
	}

	/**
	 * Narration is stopped outright, not just paused, once the activity is no longer visible.
	 */
	protected void onStop() {
		stopReadingTime();
		if (mCurrentScreen != null && mCurrentScreen instanceof IPCPageScreen) {
			((IPCPageScreen) mCurrentScreen).stopPlayingText();
		}
		super.onStop();
	}

	/**
	 * Advances one page with animation unless already on the last adapter item; the page change
	 * then runs onPageSelected, which starts narration on the new page in the narrated modes.
	 */
	public void onPlayAllTextOnCurrentPageDone() {
		if (mReadingMode == MODE_READ_IT_MYSELF) {
			return;
		}

		IPLog.d(TAG, "onPlayAllTextOnCurrentPageDone " + mPager.getCurrentItem());
		if (mPager.getCurrentItem() < mAdapter.getCount() - 1) {
			mPager.setCurrentItem(mPager.getCurrentItem() + 1, true);
		}
	}

	private Timer readingTimer;

	/**
	 * Credits reading time every 5 seconds after an initial 5-second delay; the null check keeps
	 * repeated resumes from starting a second timer. The task runs on the Timer's own thread, not
	 * the UI thread.
	 */
	private void startReadingTime() {
		if (readingTimer == null) {
			readingTimer = new Timer();
			readingTimer.schedule(new TimerTask() {
				public void run() {
					AddReadingTimeToBook();
				}
			}, 5000, 5000);
		}
	}

	/**
	 * Cancelling and then nulling lets the next startReadingTime create a fresh Timer, since a
	 * cancelled Timer cannot schedule new tasks.
	 */
	private void stopReadingTime() {
		if (readingTimer != null) {
			readingTimer.cancel();
			readingTimer = null;
		}
	}

	private void UpdateBookTime() {
		mBook.uploadBookTime();
	}

	// add 5 seconds of reading time to the book unless the end page is showing
	private void AddReadingTimeToBook() {
		if (mBook != null && !(mCurrentScreen instanceof IPCEndPage)) {
			mBook.addReadingTime(5);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		// Silences the page being left and drops its pause state before switching to the new one.
		if (mCurrentScreen != null && mCurrentScreen instanceof IPCPageScreen) {
			((IPCPageScreen) mCurrentScreen).stopPlayingText();
			((IPCPageScreen) mCurrentScreen).removeOnPause();
		}

		IPLog.d(TAG, "onPageSelected " + position);
		// Every use of the new view below tolerates a null result from getViewAt.
		mCurrentScreen = mAdapter.getViewAt(position);
		// Auto-play happens only in the narrated modes and only while the pause view is gone, so a
		// page selected while paused stays silent.
		if (mCurrentScreen != null && (mReadingMode == MODE_READ_TO_ME || mReadingMode == MODE_READ_MY_VOICE)
				&& (mCurrentScreen instanceof IPCPageScreen) && mPauseScreen.getVisibility() == View.GONE) {
			((IPCPageScreen) mCurrentScreen).playAllText();
		}

		setPageNumber(position);

		// On the end page: hide the page buttons and floating pause, drop any pause view, mark the
		// book completed and reset both bookmarks so the next session starts at page 0.
		if (mCurrentScreen instanceof IPCEndPage) {
			hideControlButtons();
			mPauseScreen.setVisibility(View.GONE);
			((IPCEndPage) mCurrentScreen).gotFocus();
			
			//mark book as READ COMPLETED
			if (!mBook.isUserReadCompleted()){
				mBook.setUserReadCompleted(true);
			}
			
			//reset current bookmark
			mBook.mRITBookmark = 0;
			mBook.mRTMBookmark = 0;
			BookManager.getInstance().updateBook(mBook);
		} else {
			showControlButtons();
			// When the next page is the final adapter item, that page is told it lost focus; the
			// cast expects the last item to be the IPCEndPage.
			if (position + 1 == mAdapter.getCount() - 1 && mAdapter.getViewAt(position + 1) != null) {
				((IPCEndPage) mAdapter.getViewAt(position + 1)).lostFocus();
			}
		}
	}

	@Override
	public void PagerPassThroTouch() {
		// Called by the pager for touches it passes through, showing the floating pause button.
		fadeInPauseButton();
	}

	private static final int SYSTEM_UI_FLAG_LAYOUT_STABLE = 0x000000100;
	private static final int SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN = 0x000000400;
	private static final int SYSTEM_UI_FLAG_FULLSCREEN = 0x000000004;

	private void hideSystemBar() {
		// Fullscreen system UI flags are applied only from Jelly Bean onward; on earlier versions
		// the window keeps its default bars.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			getWindow().getDecorView().setSystemUiVisibility(
					SYSTEM_UI_FLAG_LAYOUT_STABLE
							| SYSTEM_UI_FLAG_FULLSCREEN
							| SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | 0x5);
		}
	}

	/**
	 * Labels show 1-based page numbers of the neighbours: at position 3 (the fourth page) prev
	 * shows 3 and next shows 5.
	 */
	private void setPageNumber(int position) {
		mTextPrevPage.setText("" + (position));
		mTextNextPage.setText("" + (position + 2));
	}

	private void hideControlButtons() {
		mViewPrevPage.setVisibility(View.GONE);
		mViewNextPage.setVisibility(View.GONE);
		switchOffFloatingPause();
	}

	/**
	 * Only refreshes the labels; it does not undo the GONE that hideControlButtons sets on the
	 * prev/next views.
	 */
	private void showControlButtons() {
		setPageNumber(mPager.getCurrentItem());

	}

	private Timer floatingPauseTimer;
	/**
	 * Tracks whether the floating pause button is faded in, so repeated touches restart the hide
	 * timer without replaying the fade-in.
	 */
	boolean isPauseVisible = false;

	/**
	 * Each pass-through touch cancels the pending hide and schedules a new one 3 seconds out, so
	 * the button stays up while the user keeps touching. The timer thread posts fadeOutPauseButton
	 * to the main looper because views must be changed on the UI thread.
	 */
	private void fadeInPauseButton() {
		if (mCurrentScreen instanceof IPCEndPage) {
			return;
		}

		if (!isPauseVisible) {
			isPauseVisible = true;
			final Animation animation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
			mButtonPause.startAnimation(animation);
			mButtonPause.setVisibility(View.VISIBLE);
		}
		if (floatingPauseTimer != null) {
			floatingPauseTimer.cancel();
		}
		floatingPauseTimer = new Timer();
		final Context activity = this;
		floatingPauseTimer.schedule(new TimerTask() {
			public void run() {
				Handler handler = new Handler(activity.getMainLooper());
				handler.post(new Runnable() {
					@Override
					public void run() {
						fadeOutPauseButton();
					}
				});
			}
		}, 3 * 1000);
	}

	/**
	 * The VISIBLE check skips the fade when switchOffFloatingPause has already set the button
	 * GONE.
	 */
	private void fadeOutPauseButton() {
		floatingPauseTimer = null;
		if (mButtonPause.getVisibility() == View.VISIBLE) {
			final Animation animation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
			mButtonPause.startAnimation(animation);
			mButtonPause.setVisibility(View.INVISIBLE);
		}
		isPauseVisible = false;
	}

	/**
	 * Sets the button GONE rather than INVISIBLE and cancels any pending hide, used when pausing
	 * and on the end page.
	 */
	private void switchOffFloatingPause() {
		if (floatingPauseTimer != null) {
			floatingPauseTimer.cancel();
			floatingPauseTimer = null;
		}
		isPauseVisible = false;
		mButtonPause.setVisibility(View.GONE);
	}

	// ===============================================
	// manage events & controls
	// ===============================================

	public ViewGroup getCurrentScreen() {
		// Looks the view up from the pager position instead of returning mCurrentScreen, so the
		// two can differ until onPageSelected has run for that position.
		return mAdapter.getViewAt(mPager.getCurrentItem());
	}

	/**
	 * Does nothing on the end page. Otherwise it pauses narration, removes the floating pause
	 * button and shows the pause view, which blocks touches until the fpause button calls
	 * resumePlaying.
	 */
	public void pausePlaying() {
		if (mCurrentScreen instanceof IPCEndPage) {
			return;
		}

		// pause
		if (mCurrentScreen != null && mCurrentScreen instanceof IPCPageScreen) {
			((IPCPageScreen) mCurrentScreen).pausePlayingText();
		}
		switchOffFloatingPause();
		mPauseScreen.setVisibility(View.VISIBLE);
	}

	public void resumePlaying() {
		if (mCurrentScreen != null && mCurrentScreen instanceof IPCPageScreen) {
			((IPCPageScreen) mCurrentScreen).resumePlayingText();
		}
		mPauseScreen.setVisibility(View.GONE);
	}

	public void requestFinish() {
		finish();
	}

	/**
	 * Jumping to page 0 runs onPageSelected, which restarts narration in the narrated modes.
	 */
	public void readAgain() {
		mPager.setCurrentItem(0, true);
	}

	public void requestGoToLibrary() {
		startActivity(new Intent(this, StartScreenActivity.class));
		finish();
	}

	public void requestQuestionTime() {
		Intent intentQ = new Intent(this, QuestionTimeScreen.class);
		intentQ.putExtra("book_id", mBook.getId());
		intentQ.putExtra("reading_mode", mReadingMode);
		startActivity(intentQ);
		finish();
	}

	public void showReflectionScreen() {
		Intent intentR = new Intent(this, ReflectionScreen.class);
		intentR.putExtra(ReflectionScreen.INTENT_BOOK_ID, mBook.getId());
		startActivity(intentR);
	}

	private static final int MSG_START_PLAY_TEXT_ON_CURRENT_PAGE = 1;
	private static final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {

			if (msg.what == MSG_START_PLAY_TEXT_ON_CURRENT_PAGE) {
				ReadingScreenActivity screen = (ReadingScreenActivity) msg.obj;
				screen.onPageSelected(screen.mPager.getCurrentItem());
			}
		}

	};

	/**
	 * On a text page the user is asked whether to keep the bookmark: Yes stores the current page
	 * for RIT or RTM, No resets it to 0. On any other page the bookmark is reset without asking.
	 * In other modes no bookmark changes, but the book is still saved and the activity finished.
	 */
	private void onExitButtonClicked() {
		DialogInterface.OnClickListener clickAlertItem = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case AlertDialog.BUTTON_POSITIVE:

						if (mReadingMode == MODE_READ_IT_MYSELF) {
							mBook.mRITBookmark = mPager.getCurrentItem();
							IPLog.d(TAG, "Save RIT " + mBook.mRITBookmark);
						} else if (mReadingMode == MODE_READ_TO_ME) {
							mBook.mRTMBookmark = mPager.getCurrentItem();
						}
						
						BookManager.getInstance().updateBook(mBook);
						finish();

						break;
					case AlertDialog.BUTTON_NEGATIVE:
						if (mReadingMode == MODE_READ_IT_MYSELF) {
							mBook.mRITBookmark = 0;
						} else if (mReadingMode == MODE_READ_TO_ME) {
							mBook.mRTMBookmark = 0;
						}
						
						BookManager.getInstance().updateBook(mBook);
						finish();
						break;
				}

			}
		};
		if (mCurrentScreen instanceof IPCPageScreen) {
			AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
			dlgAlert.setMessage(R.string.reading_exit);
			dlgAlert.setPositiveButton(R.string.yes, clickAlertItem).setNegativeButton(R.string.no, clickAlertItem);
			dlgAlert.show();
		} else {
			if (mReadingMode == MODE_READ_IT_MYSELF) {
				mBook.mRITBookmark = 0;
			} else if (mReadingMode == MODE_READ_TO_ME) {
				mBook.mRTMBookmark = 0;
			}
			BookManager.getInstance().updateBook(mBook);
			finish();
		}
	}

	@Override
	public void onClick(View v) {

		MiscUtils.playButtonClickSound();
		// Bottom buttons and page-number labels share the same handlers; the bound checks keep the
		// pager within 0 to count minus 1.
		switch (v.getId()) {
			case R.id.reading_button_exit:
				onExitButtonClicked();

				break;
			case R.id.reading_button_pause:
				pausePlaying();
				break;
			case R.id.reading_button_fpause:
				resumePlaying();
				break;
			case R.id.reading_button_next:
			case R.id.reading_pager_next:
				if (mPager.getCurrentItem() < mAdapter.getCount() - 1) {
					mPager.setCurrentItem(mPager.getCurrentItem() + 1, true);
				}
				break;
			case R.id.reading_button_prev:
			case R.id.reading_pager_prev:
				if (mPager.getCurrentItem() > 0) {
					mPager.setCurrentItem(mPager.getCurrentItem() - 1, true);
				}
				break;

		}

	}

	/**
	 * Maps the page to its index in the book and returns that page's recording, or null if the
	 * voice has none; mPageRecords is set only in MODE_READ_MY_VOICE, so this works only in that
	 * mode.
	 */
	public PageVoiceRecord getPageRecord(XmlPage page) {
		return mPageRecords.get(mBook.getPageIndex(page));
	}
}

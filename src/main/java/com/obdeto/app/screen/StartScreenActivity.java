/*
 * Builds the bookshelf home screen: one coloured tab per level, a list of the selected level's
 * books, looping background music and a row of reading statistics. Tabs built in onCreate call
 * changeToLevel, which stores the level code in mCurrentLevel and calls refreshShelf to show
 * either the books or an expiry notice. Tapping a shelf item opens one shared PopupWindow, and the
 * popup's read and learning-goal buttons come back through onClick, which starts the next screen
 * with the popup's book id. Each resume starts or stops the music from the saved setting, syncs
 * books and fetches statistics into the stat views.
 */
package com.obdeto.app.screen;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdeto.app.AppSettings;
import com.obdeto.app.R;
import com.obdeto.app.adapter.BookShelfAdapter;
import com.obdeto.app.control.IPCBookPopup;
import com.obdeto.app.control.IPCBookShelfItem;
import com.obdeto.app.control.IPCBookShelfItem.OnBookItemClicked;
import com.obdeto.app.control.IPCBookShelfItem.OnRequestVideo;
import com.obdeto.app.control.IPCTextView;
import com.obdeto.app.manager.AnalyticsManager;
import com.obdeto.app.manager.BookManager;
import com.obdeto.app.model.Book;
import com.obdeto.app.model.Level;
import com.obdeto.app.util.IPLog;
import com.obdeto.app.util.MiscUtils;
import com.obdeto.app.util.ScreenUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

public class StartScreenActivity extends IPActivity implements OnClickListener,
		OnRequestVideo, OnBookItemClicked, OnCheckedChangeListener {

	private static final String TAG = "StartScreenActivity";

	/**
	 * Read once when the activity is constructed; afterwards only onSoundButtonClicked changes it,
	 * and it writes the new value back to AppSettings.
	 */
	private boolean mSoundEnable = AppSettings.isEnableGeneralSound();

	private BookShelfAdapter mAdapter;
	private MediaPlayer mGeneralPlayer;
	private ListView mListView;
	/**
	 * Created lazily by initPopup and reused for both the book popup and the video-lock view, so
	 * its content view is swapped before each show; while it is showing, book clicks are ignored.
	 */
	private PopupWindow mPopup;
	private IPCBookPopup mPopupView;
	private RadioGroup mRadioGroup;
	private View mRibbon;
	private ImageView mRibbonImg;
	private LinearLayout mRibbonBlock;

	private Button mScoreButton;
	private Button mSettingButton;
	private Button mSoundButton;
	private TextView mTextLevelExpire;
	private IPCTextView mTextRibbon;
	private ImageButton mTabPageBack;
	private ImageButton mTabPageForward;

	private View mImageStar;

	private IPCTextView mTextStatReadingTime;
	private IPCTextView mTextStatWordsRead;
	private IPCTextView mTextStatCompletedBooks;
	private IPCTextView mTextStatAssignedBooks;
	private IPCTextView mTextStatPoints;

	private IPCTextView tvPointLabel;
	private IPCTextView tvWordReadingLabel;
	private IPCTextView tvReadingTimeLabel;


	private RelativeLayout rlStartSreen;
    private RelativeLayout rlTopBar;
    private ImageView ivCompletedBooksLogo;
    private ImageView ivPointsLogo;
    private ImageView ivAssignedBooksLogo;
    private ImageView ivWordsLogo;
    private ImageView ivReadingTimeLogo;

	/**
	 * Level code of the selected tab; the "00" default is replaced by the first level's code in
	 * refreshShelf when no level matches it.
	 */
	private String mCurrentLevel = "00";
	private int mLevelsPerPage = 6;
	private int mCurrentLevelPage = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IPLog.d(TAG, "onCreate" );

		setContentView(R.layout.activity_start_screen);
		mSettingButton = (Button) findViewById(R.id.btn_setting);
		mSettingButton.setOnClickListener(this);

		mSoundButton = (Button) findViewById(R.id.btn_music);
		mSoundButton.setOnClickListener(this);

		mScoreButton = (Button) findViewById(R.id.btn_score);
		mScoreButton.setOnClickListener(this);

		mListView = (ListView) findViewById(R.id.book_shelf_list_view);
		mRadioGroup = (RadioGroup) findViewById(R.id.redio_levels);
		mTextRibbon = (IPCTextView) findViewById(R.id.tv_ribbon);

		mTextStatPoints = (IPCTextView) findViewById(R.id.stats_points);
		mTextStatAssignedBooks = (IPCTextView) findViewById(R.id.stats_assigned_books);
		mTextStatCompletedBooks = (IPCTextView) findViewById(R.id.stats_completed_books);
		mTextStatWordsRead = (IPCTextView) findViewById(R.id.stats_words_read);
		mTextStatReadingTime = (IPCTextView) findViewById(R.id.stats_reading_time);

		tvPointLabel = (IPCTextView)findViewById(R.id.tvpoints);
		tvWordReadingLabel = (IPCTextView)findViewById(R.id.tvwordreading);
		tvReadingTimeLabel = (IPCTextView)findViewById(R.id.tvreadingtime);

		rlStartSreen = (RelativeLayout) findViewById(R.id.rlMainStartScreen);

		mRibbonBlock = (LinearLayout) findViewById(R.id.bkg_ribbon_block);
		mRibbon = findViewById(R.id.bkg_ribbon);
		mImageStar = findViewById(R.id.img_star);
		mTextLevelExpire = (TextView) findViewById(R.id.book_shelf_expire_text);
		// handleTabs must run after mRibbonBlock, mListView and mTextLevelExpire are found,
		// because selecting the first tab calls refreshShelf, which uses them.
		handleTabs();
		refreshShelf();

		viewsAccordingToFlavors();
	}

    private void viewsAccordingToFlavors() {
        rlStartSreen.setBackgroundColor(getResources().getColor(R.color.screen_bkg_color));
    }


    /**
     * Adds one RadioButton per level to mRadioGroup, 180 pixels wide, with a state background
     * built from the level colour and the level code as its tag. Color.parseColor throws
     * IllegalArgumentException on a malformed colour string, which would stop onCreate. The first
     * level's shelf is loaded immediately; with no levels, mCurrentLevel keeps its default.
     */
    private void handleTabs() {
        List<Level> levels = BookManager.getInstance().getAllLevels();

        for (int i = 0; i < levels.size(); i++) {
            final Level level = levels.get(i);
            IPLog.d(TAG, "handleTabs : " + level.getCode());
            LayoutParams params = new LayoutParams(180,
                    LayoutParams.MATCH_PARENT);
            params.setMargins(1, 0, 1, -5);

            RadioButton radio = new RadioButton(this);
            IPLog.d(TAG, "PARSING COLOR : " + level.getColour());

            int color = Color.parseColor(level.getColour());
            radio.setLayoutParams(params);
            radio.setPadding(0, 3, 0, 0);
            // Removing the button drawable hides the radio circle, so each tab is drawn only by
            // its coloured background.
            radio.setButtonDrawable(null);
            radio.setBackground(ScreenUtil.DrawableStates(color));
            radio.setGravity(Gravity.CENTER_HORIZONTAL);
            radio.setTextSize(13);
            radio.setTextColor(getResources().getColor(R.color.white));
            radio.setTypeface(AppSettings.getAppTypefaceBold());


            radio.setText(level.getName());
            radio.setTag(level.getCode());

            final StartScreenActivity thisActivity = this;

            // Level switching goes through this click listener; the group's checked-change
            // callback is empty and plays no part.
            radio.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    thisActivity.changeToLevel(level);
                }
            });

            this.mRadioGroup.addView(radio);

            if (i == 0){
                this.changeToLevel(level);
            }
        }
    }

    /**
     * Stores the code, paints the ribbon block in the level's colour and reloads the list through
     * refreshShelf.
     */
    public void changeToLevel(Level level){

        String code = level.getCode();
        Log.d("STARTSCREEN","level code: " + level.getCode());
        mCurrentLevel = code;
        mRibbonBlock.setBackgroundColor(Color.parseColor(level.getColour()));
        refreshShelf();
    }

    @Override
    public void onBackPressed() {

        // Only the positive button finishes the activity; the negative button has no listener and
        // just closes the dialog.
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.notice)
                .setMessage(R.string.quit_confirm)
                .setPositiveButton(R.string.yes,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                finish();
                            }
                        }).setNegativeButton(R.string.no, null).show();
    }

    /**
     * Looks up the level for mCurrentLevel, falling back to the first level and adopting its code
     * when none matches. A level whose expiry is not before server time shows its books, so an
     * expiry equal to server time still counts as open; otherwise the list is hidden and the
     * expiry text is shown.
     */
    private void refreshShelf() {
        Level levelDetails = BookManager.getInstance().getLevelByFullLevelCode(
                this.mCurrentLevel);
        if (levelDetails == null &&  BookManager.getInstance().getAllLevels().size() > 0)  {
				levelDetails = BookManager.getInstance().getAllLevels().get(0);
                if(levelDetails != null){
                    this.mCurrentLevel = levelDetails.getCode();
                }
		}

        // An unknown level is shown the same way as an expired one
        if (levelDetails != null
                && !levelDetails.getExpiry().before(AppSettings.getServerTime())) {
            mListView.setVisibility(View.VISIBLE);
            mTextLevelExpire.setVisibility(View.GONE);
            // The adapter is built once and later only given new book lists, so the ListView keeps
            // the same adapter object across level changes.
            if (mAdapter == null) {
                mAdapter = new BookShelfAdapter(this, BookManager
                        .getInstance().getAllBooksByLevel(mCurrentLevel));
            } else {
                mAdapter.setBooks(BookManager.getInstance()
                        .getAllBooksByLevel(mCurrentLevel));
            }
            if (mListView != null) {
                mListView.setAdapter(mAdapter);
            }
        } else {
            mListView.setVisibility(View.GONE);
            mTextLevelExpire.setVisibility(View.VISIBLE);
            String text = getResources().getString(R.string.level_expire);
            if (levelDetails != null) {
                java.text.DateFormat dateFormat = DateFormat
                        .getMediumDateFormat(this);
                String expireDate = dateFormat.format(levelDetails
                        .getExpiry());

                // The "%date" placeholder is replaced by the expiry in the device's medium date
                // format; for an unknown level the text is shown without replacement.
                text = text.replace("%date", expireDate);
            }
            mTextLevelExpire.setText(text);
        }
    }

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

	}

	private void onSettingButtonClicked() {
		Intent intent = new Intent(this, SettingScreen.class);
		startActivity(intent);
	}

	/**
	 * Only pauses here; onStop releases the player and onResume creates a new one from scratch.
	 */
	@Override
	protected void onPause() {
		if (mGeneralPlayer != null) {
			mGeneralPlayer.pause();
		}
		super.onPause();
	}

	@Override
	protected void onStop() {
		stopPlayMusic();
		super.onStop();
	}

	/**
	 * Runs the sound check, shelf reattachment, book sync and statistics request on every resume,
	 * so the stats shown always come from the latest fetch.
	 */
	@Override
	protected void onResume() {
		checkSoundSetting();
        // mAdapter can still be null when the current level is expired or there are no levels,
        // which ListView accepts as an empty list.
        mListView.setAdapter(mAdapter);

		BookManager.getInstance().syncAllBooks(this, new BookManager.SyncBookCallback() {

			@Override
			public void OnSyncLevelComplete() {
			}
		});

        /**
         * Retrieve app domain for Server location setting
         */
        String serverLocation = AppSettings.getServerLocation();
        String[] serverLocationSplit = serverLocation.split("://");
        String appDomain = "bookshelf.example";
        if(serverLocationSplit.length>1) {
            appDomain = serverLocationSplit[1];
        }

        HashMap<String,Object> statParam = new HashMap<String, Object>();
        statParam.put("userId",AppSettings.getUserId());
        statParam.put("courseCode","book_club");
        HashMap<String,Object> params = new HashMap<String, Object>();
        params.put("domain",appDomain);
        params.put("code","app.statistic");
        params.put("parameters",statParam);
        ArrayList<HashMap<String,Object>> arrayParams = new ArrayList<HashMap<String, Object>>();
        arrayParams.add(params);
        // Produces a one-element array such as
        // [{"domain":…,"code":"app.statistic","parameters":{"userId":…,"courseCode":"book_club"}}];
        // key order follows the HashMap and can vary.
        JSONArray jsonStatParam = new JSONArray(arrayParams);
        String finalJsonString = jsonStatParam.toString();

        AnalyticsManager.getInstance().getStatistics(this, finalJsonString, new AnalyticsManager.StatisticsCallback(){
            @Override
            public void OnStatisticsFetchComplete(ArrayList statistics) {
                String assignedBooks = AnalyticsManager.getStatistic("lesson_released", statistics);
                String completedBooks = AnalyticsManager.getStatistic("lesson_completed", statistics);
                String readingTimeSeconds = AnalyticsManager.getStatistic("lesson_time", statistics);
                AnalyticsManager.getStatistic("lesson_score", statistics);
                String wordsRead = AnalyticsManager.getStatistic("lesson_word_read", statistics);
                String points = AnalyticsManager.getStatistic("point_balance", statistics);

                // An empty statistic is shown as "0" rather than left blank.
                if(points.length()>0) {
                    mTextStatPoints.setText(points);
                } else {
                    mTextStatPoints.setText("0");
                }
                if(assignedBooks.length()>0) {
                    mTextStatAssignedBooks.setText(assignedBooks);
                } else {
                    mTextStatAssignedBooks.setText("0");
                }
                if(completedBooks.length()>0) {
                    mTextStatCompletedBooks.setText(completedBooks);
                } else {
                    mTextStatCompletedBooks.setText("0");
                }
                if(wordsRead.length()>0) {
                    mTextStatWordsRead.setText(wordsRead);
                } else {
                    mTextStatWordsRead.setText("0");
                }
                if(readingTimeSeconds.length()>0) {
                    // Integer.parseInt throws NumberFormatException for a non-integer value such
                    // as "12.5".
                    int sec = Integer.parseInt(readingTimeSeconds);
                    mTextStatReadingTime.setText(timeFormatted(sec));
                } else {
                    mTextStatReadingTime.setText(timeFormatted(0));
                }

            }

        });

		super.onResume();
	}

	/**
	 * Drops detail as the time grows: 45 gives "45s", 125 gives "02:05" (2 min, 5 s), 3725 gives
	 * "1:02" (1 h, 2 min, seconds dropped), 0 gives "00s".
	 */
	private String timeFormatted(int seconds) {
		int sec = seconds % 60;
		int min = (seconds / 60) % 60;
		int hours = seconds / 3600;
		String strTime;
		if (hours == 0 && min == 0) {
			strTime = String.format("%02d", sec) + "s";
		} else if (hours == 0) {
			strTime = String.format("%02d", min) + ":"
					+ String.format("%02d", sec) + "";
		} else {
			strTime = hours + ":"
					+ String.format("%02d", min) + "";
		}
		return strTime;
	}

	/**
	 * Nulling the field after release lets startPlayMusic and onPause tell that no player exists.
	 */
	private void stopPlayMusic() {
		if (mGeneralPlayer != null) {
			mGeneralPlayer.stop();
			mGeneralPlayer.release();
			mGeneralPlayer = null;
		}
	}

	/**
	 * Any earlier player is released before a new one is created, so repeated resumes do not leave
	 * several players playing; playback loops until stopPlayMusic.
	 */
	private void startPlayMusic() {
		if (mGeneralPlayer != null) {
			mGeneralPlayer.release();
		}
		mGeneralPlayer = MediaPlayer.create(this, R.raw.general_music);
		mGeneralPlayer.setLooping(true);
		mGeneralPlayer.start();
	}

	@Override
	protected void onStart() {
		IPLog.d(TAG, "On Start" );
		// Refreshing here lets a level that expired while the screen was hidden show its expiry
		// notice on return.
		refreshShelf();
		super.onStart();
	}

	/**
	 * Shelf items may react only when no popup exists or the popup is not showing.
	 */
	public boolean isAllowBookshelfItemClicked() {
		if (mPopup == null || !mPopup.isShowing()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The single place where the flag turns into action: the button drawable and the player state
	 * both follow mSoundEnable.
	 */
	private void checkSoundSetting() {
		if (mSoundEnable) {
			mSoundButton.setBackgroundResource(R.drawable.btn_music_on);
			startPlayMusic();
		} else {
			mSoundButton.setBackgroundResource(R.drawable.btn_music_off);
			stopPlayMusic();
		}
	}

	private void onSoundButtonClicked() {
		mSoundEnable = !mSoundEnable;
		AppSettings.setEnableGeneralSound(mSoundEnable);
		checkSoundSetting();
	}

	private void onScoreButtonClicked() {
		Intent intent = new Intent(this, ScoreScreen.class);
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		// Shelf items play no click sound through this path.
		if (!(v instanceof IPCBookShelfItem)) {
			MiscUtils.playButtonClickSound();
		}

		switch (v.getId()) {
			case R.id.btn_setting :
				onSettingButtonClicked();
				break;
			// The popup's tag holds the shelf item set in OnBookItemClicked, which is made visible
			// again when the popup closes.
			case R.id.btn_exit : {
				if (mPopup != null) {
					mPopup.dismiss();
					((View) mPopupView.getTag()).setVisibility(View.VISIBLE);
				}
				break;
			}
			case R.id.btn_music :
				onSoundButtonClicked();
				break;
			case R.id.btn_score :
				onScoreButtonClicked();
				break;
			// Both popup buttons close the popup and pass, under "book_id", the id of the book
			// last set on mPopupView.
			case R.id.btn_read :
				if (mPopup == null) {
					return;
				}
				mPopup.dismiss();
				Intent intent = new Intent(this, BookStartScreen.class);
				intent.putExtra("book_id", mPopupView.getBook().getId());
				startActivity(intent);
				break;
			case R.id.btn_learning_goals :
				if (mPopup == null) {
					return;
				}
				mPopup.dismiss();
				Intent intent1 = new Intent(this, LearningGoalScreen.class);
				intent1.putExtra("book_id", mPopupView.getBook().getId());
				startActivity(intent1);
				break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	}

	/**
	 * Width comes from the book_popup_width dimension and height wraps the content; touches
	 * outside do not dismiss it.
	 */
	private void initPopup() {
		mPopupView = new IPCBookPopup(this);
		mPopup = new PopupWindow(mPopupView, getResources()
				.getDimensionPixelSize(R.dimen.book_popup_width),
				LayoutParams.WRAP_CONTENT);
		mPopup.setOutsideTouchable(false);
		mPopup.setTouchable(true);
	}

	/**
	 * Looks up the group video for code within the current level's id. A null URL shows the lock
	 * view in the popup, a URL with network opens the player, and a URL without network shows an
	 * alert.
	 */
	@Override
	public void requestVideo(String code) {
		MiscUtils.playButtonClickSound();
		if (mPopup == null) {
			initPopup();
		}
		String url = BookManager
				.getInstance()
				.getGroupVideo(code,
						BookManager.getInstance()
								.getLevelByFullLevelCode(mCurrentLevel).getId());
		if (url == null) {
			View view = LayoutInflater.from(this).inflate(R.layout.video_lock,
					null, false);
			// This replaces the popup's content, so OnBookItemClicked sets mPopupView back as
			// content before each show.
			mPopup.setContentView(view);
			mPopup.showAtLocation(mListView, Gravity.CENTER, 0, 0);
			view.findViewById(R.id.btn_exit)
					.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							MiscUtils.playButtonClickSound();
							mPopup.dismiss();
						}
					});
		} else if (MiscUtils.isNetworkOnline()) {
			Intent intent = new Intent(this, VideoPlayerScreen.class);
			intent.putExtra(VideoPlayerScreen.INTENT_VIDEO, url);
			startActivity(intent);
		} else {
			MiscUtils.alert(this, R.string.video_no_network);
		}
	}

	/**
	 * Ignores items with no book and clicks while the popup is already showing; tagging the popup
	 * with the item lets the exit button restore that item's visibility.
	 */
	@Override
	public void OnBookItemClicked(IPCBookShelfItem view) {
		if (mPopup == null) {
			initPopup();
		}
		Book book = view.getBook();
		if (book == null || mPopup.isShowing())
			return;

		mPopupView.setBook(book);
		mPopupView.setTag(view);
		mPopup.setContentView(mPopupView);
		mPopup.showAtLocation(mListView, Gravity.CENTER, 0, 0);
        Log.d("StartScreenActivity", "onclick " + view.getBook().getName());

    }
}

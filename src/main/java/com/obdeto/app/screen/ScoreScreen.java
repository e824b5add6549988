/*
 * Lists the books of one level, with one RadioButton tab for each level that BookManager returns.
 * A tab click runs changeToLevel, which stores the level's two-character key in mCurrentLevel,
 * recolours the ribbon and calls refreshShelf to rebuild the list adapter from that level's books.
 * onStart rebuilds the adapter too, and onResume reattaches it and starts a book sync. A clicked
 * IPCScoreItem opens its questions if the book has been read, and its start screen otherwise.
 */
package com.obdeto.app.screen;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.obdeto.app.AppSettings;
import com.obdeto.app.R;
import com.obdeto.app.adapter.ScoreListAdapter;
import com.obdeto.app.control.IPCScoreItem;
import com.obdeto.app.manager.BookManager;
import com.obdeto.app.model.Level;
import com.obdeto.app.util.IPLog;
import com.obdeto.app.util.MiscUtils;
import com.obdeto.app.util.ScreenUtil;

import java.util.List;

public class ScoreScreen extends IPActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	private static final String TAG = "ScoreScreen";
	private ListView mListView;

	/**
	 * Key passed to getAllBooksByLevel; it stays "00" only when BookManager returns no levels,
	 * because handleTabs applies the first level during onCreate.
	 */
	private String mCurrentLevel = "00";
	private ScoreListAdapter mAdapter;
	private int mLevelsPerPage = 6;
	private int mCurrentLevelPage = 0;
	private RadioGroup mRadioGroup;
	private ImageButton mTabPageBack;
	private ImageButton mTabPageForward;
	private View mRibbon;
	private View mImageStar;
	private LinearLayout mRibbonBlock;
	private ImageView mRibbonImg;
	private RelativeLayout rlBackground;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.score_screen);

		mListView = (ListView) findViewById(R.id.score_list_view);
		Button btnLibrary = (Button) findViewById(R.id.btn_library);
		btnLibrary.setOnClickListener(this);

		mRadioGroup = (RadioGroup) findViewById(R.id.redio_levels);
		mRibbonBlock = (LinearLayout) findViewById(R.id.bkg_ribbon_block);
		rlBackground=(RelativeLayout)findViewById(R.id.rl_background);
		mRibbon = findViewById(R.id.bkg_ribbon);
		mImageStar = findViewById(R.id.img_star);

		// handleTabs needs mRadioGroup and mRibbonBlock found above, since applying the first
		// level recolours the ribbon and fills the list; the refreshShelf after it still gives the
		// list an adapter when there are no levels.
		handleTabs();
		refreshShelf();
		viewsAccordingToFlavors();

	}

	private void viewsAccordingToFlavors() {
	
	}

	private void handleTabs() {
		List<Level> levelList = BookManager.getInstance().getAllLevels();
		for (int i = 0; i < levelList.size(); i++) {
			final Level level = levelList.get(i);
			RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(
					180, RadioGroup.LayoutParams.FILL_PARENT);
			params.setMargins(1, 0, 1, 0);

			RadioButton radio = new RadioButton(this);
			// Color.parseColor throws IllegalArgumentException if the level colour string cannot
			// be parsed, which would abort onCreate.
			final int color = Color.parseColor(level.getColour());
			radio.setLayoutParams(params);
			radio.setPadding(0, 3, 0, 0);
			radio.setButtonDrawable(null);

			radio.setBackground(ScreenUtil.DrawableStates(color));
			radio.setGravity(Gravity.CENTER_HORIZONTAL);
			radio.setTextSize(13);
			radio.setTextColor(getResources().getColor(R.color.white));
			radio.setTypeface(AppSettings.getAppTypefaceBold());
			String levelName = level.getName();
			radio.setText(levelName);
			radio.setTag(level.getCode());
			radio.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					changeToLevel(level);
				}
			});
			mRadioGroup.addView(radio);
			// The first level is applied at once, so the ribbon colour and the list match the
			// first tab before any click.
			if (i == 0) {
				changeToLevel(level);
			}
		}
	}

	/**
	 * The code must be at least two characters long or substring throws; for example, a code "L03"
	 * sets mCurrentLevel to "03".
	 */
	public void changeToLevel(Level level) {
		String code = level.getCode();
		// The shelf is keyed by the last two characters of the level code
		mCurrentLevel = code.substring(code.length() - 2,
				code.length());
		mRibbonBlock.setBackgroundColor(Color.parseColor(level.getColour()));
		refreshShelf();

	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

	}

	@Override
	protected void onResume() {

		mListView.setAdapter(mAdapter);
		// When the sync calls OnSyncLevelComplete, checkLevelStatus runs; the list itself is not
		// rebuilt here.
		BookManager.getInstance().syncAllBooks(ScoreScreen.this, new BookManager.SyncBookCallback() {
			@Override
			public void OnSyncLevelComplete() {
				checkLevelStatus();
			}
		});

		super.onResume();
	}

	@Override
	protected void onStart() {
		IPLog.d(TAG, "On Start");
		checkLevelStatus();
		refreshShelf();
		super.onStart();
	}

	@Override
	public void onClick(View v) {
		MiscUtils.playButtonClickSound();

		if (v instanceof IPCScoreItem) {
			IPCScoreItem scoreItem = (IPCScoreItem) v;
			// A read book goes to QuestionTimeScreen with reading mode MODE_NONE, and an unread
			// one to BookStartScreen; both receive the book id under "book_id".
			if (scoreItem.getBook().isUserReadCompleted()) {
				Intent intent = new Intent(this, QuestionTimeScreen.class);
				intent.putExtra("book_id", scoreItem.getBook().getId());
				intent.putExtra("reading_mode", ReadingScreenActivity.MODE_NONE);
				startActivity(intent);
			} else {
				Intent intent = new Intent(this, BookStartScreen.class);
				intent.putExtra("book_id", scoreItem.getBook().getId());
				startActivity(intent);
			}
		} else if (v.getId() == R.id.btn_library) {
			finish();
		}

	}

	private void checkLevelStatus() {

	}

	/**
	 * Builds a new adapter on each call rather than updating the old one, and keeps it in mAdapter
	 * for onResume to reattach.
	 */
	private void refreshShelf() {

		mAdapter = new ScoreListAdapter(this,
				BookManager.getInstance().getAllBooksByLevel(mCurrentLevel));

		if (mListView != null) {
			mListView.setAdapter(mAdapter);
		}
	}

}

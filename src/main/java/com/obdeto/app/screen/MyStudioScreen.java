/*
 * Android activity where the user records their own narration of a book page by page, manages the
 * saved voices and shares the default one. It shows one of three panels: a recording view whenever
 * mCurrentVoiceRecord is set, an empty panel when there are no records, or the voice list. In
 * recording mode mCurrentPage indexes the book, and mPageRecords maps page indices to
 * PageVoiceRecord entries; startRecord writes each take to a temp path, and saveAllWorks or
 * discardAllWorks later settle every page. One MediaPlayer field serves both the page narration,
 * chained through onCompletion, and playback of the recorded clip, so each start first releases
 * any earlier player. The check methods work out which buttons are enabled from isRecording,
 * mPlayer and whether the page has a recording, while list rows call back into requestSetDefault,
 * requestEdit and requestDelete.
 */
package com.obdeto.app.screen;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.text.Html;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obdeto.app.R;
import com.obdeto.app.adapter.RecordListAdapter;
import com.obdeto.app.control.IPCRecordRow;
import com.obdeto.app.control.IPCTextViewComicSanMS;
import com.obdeto.app.manager.BookManager;
import com.obdeto.app.manager.VoiceRecordManager;
import com.obdeto.app.model.Book;
import com.obdeto.app.model.PageVoiceRecord;
import com.obdeto.app.model.VoiceRecord;
import com.obdeto.app.model.xml.XmlPage;
import com.obdeto.app.model.xml.XmlText;
import com.obdeto.app.util.FileUtils;
import com.obdeto.app.util.IPLog;
import com.obdeto.app.util.MiscUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the click listener for every button in the layout, and as the completion listener that
 * advances the page narration from one text block to the next.
 */
public class MyStudioScreen extends IPActivity implements View.OnClickListener, MediaPlayer.OnCompletionListener {

	private static final String TAG = "MyStudioScreen";
	public static final String INTENT_BOOK_ID = "book_id";

	private Button mButtonShare, mButtonPrev, mButtonNext, mButtonSave, mButtonOwlPlay, mButtonStop, mButtonLibrary, mButtonExit, mButtonReadMyChoice, mButtonRecord, mButtonRecordPlay;
	/**
	 * Buttons that disableAllButtonsBut and enableAllButtons toggle together; Save, Share and
	 * Read-my-choice are not in the list, so they stay usable while recording or playing.
	 */
	private List<Button> mAllButtons;
	private ImageView mImagePage, mImageRecordStatus;
	private ViewGroup mPageTextView;
	private Book mBook;
	/**
	 * Shared by narration and recorded playback; it is null whenever nothing has been started
	 * since the last release.
	 */
	private MediaPlayer mPlayer;
	/**
	 * Created lazily by startRecord and set back to null by stopRecord, so a non-null value means
	 * a recorder still holds the microphone; onDestroy releases any leftover one.
	 */
	private MediaRecorder mRecorder;
	
	private View mViewList, mViewEmpty, mViewRecord;
	private ListView mList;
	private RecordListAdapter mAdapter;
	private RelativeLayout rl_MainBackground;
	
	/**
	 * Page index to page recording for the voice being edited; initializeRecordView takes it from
	 * the current voice, and startRecord adds entries to it for pages not yet recorded.
	 */
	private SparseArray<PageVoiceRecord> mPageRecords;
	private List<VoiceRecord> mRecords;
	private VoiceRecord mCurrentVoiceRecord;
	/**
	 * Position within the current page's text blocks whose sound is playing; onCompletion advances
	 * it by one each time.
	 */
	private int mPlayingTextIndex = 0;
	private int mCurrentPage = 0;
	/**
	 * Comes from startRecord's return value, so it stays false when the recorder fails to prepare.
	 */
	private Boolean isRecording = false;
	/**
	 * Set by each record start and cleared by saving, exiting or entering the record view; it
	 * decides whether Save appears on the last page and whether exiting asks for confirmation.
	 */
	private boolean isChanged = false;
	
	private TextView mTextButtonRecord;
	private TextView mTextButtonRecordPlay;
	
	/**
	 * Request code sent in onCreate and matched in onRequestPermissionsResult.
	 */
	private static final int REQUEST_RECORD_AUDIO_PERMISSION = 200;
	private boolean permissionToRecordAccepted = false;
    private String [] permissions = {Manifest.permission.RECORD_AUDIO};
	
    @Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode){
            case REQUEST_RECORD_AUDIO_PERMISSION:
                permissionToRecordAccepted  = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                break;
        }
        if (!permissionToRecordAccepted ) finish();

    }

	/**
	 * Inflates the layout and assigns the outer activity's view fields directly, so those fields
	 * hold values only after onCreate has built this view.
	 */
	private class MyStudioView extends RelativeLayout {

		public MyStudioView(Context context) {
			super(context);
			inflate(context, R.layout.screen_my_studio, this);
			mImagePage = (ImageView) this.findViewById(R.id.my_studio_page_preview_img);
			mPageTextView = (ViewGroup) this.findViewById(R.id.my_studio_page_preview_text);
			mButtonPrev = (Button) this.findViewById(R.id.btn_prev);
			mButtonPrev.setOnClickListener(MyStudioScreen.this);
			
			mButtonNext = (Button) this.findViewById(R.id.btn_next);
			mButtonNext.setOnClickListener(MyStudioScreen.this);
			
			mButtonSave = (Button) this.findViewById(R.id.btn_save);
			mButtonSave.setOnClickListener(MyStudioScreen.this);
			
			mButtonExit = (Button) this.findViewById(R.id.btn_exit);
			mButtonExit.setOnClickListener(MyStudioScreen.this);
			
			mButtonOwlPlay = (Button) this.findViewById(R.id.btn_owl_play);
			mButtonOwlPlay.setOnClickListener(MyStudioScreen.this);
			
			mButtonStop = (Button) this.findViewById(R.id.btn_stop);
			mButtonStop.setOnClickListener(MyStudioScreen.this);
			
			mButtonLibrary = (Button) this.findViewById(R.id.btn_library);
			mButtonLibrary.setOnClickListener(MyStudioScreen.this);
			
			mButtonReadMyChoice = (Button) this.findViewById(R.id.btn_read_my_choice);
			mButtonReadMyChoice.setOnClickListener(MyStudioScreen.this);
			
			mButtonShare = (Button) this.findViewById(R.id.btn_share_my_choice);
			mButtonShare.setOnClickListener(MyStudioScreen.this);
			
			mButtonRecord = (Button) this.findViewById(R.id.btn_record_red);
			mButtonRecord.setOnClickListener(MyStudioScreen.this);
			
			mButtonRecordPlay =  (Button) this.findViewById(R.id.btn_record_play);
			mButtonRecordPlay.setOnClickListener(MyStudioScreen.this);
			
			mTextButtonRecordPlay = (TextView) this.findViewById(R.id.my_studio_text_btn_record_play);
			mTextButtonRecord = (TextView) this.findViewById(R.id.my_studio_text_btn_record);
			
			mImageRecordStatus =  (ImageView) this.findViewById(R.id.my_studio_record_status_img);
			
			rl_MainBackground = (RelativeLayout) findViewById(R.id.rl_root_bg);
			
			this.findViewById(R.id.btn_new_voice_1).setOnClickListener(MyStudioScreen.this);
			this.findViewById(R.id.btn_new_voice_2).setOnClickListener(MyStudioScreen.this);
			
			mList = (ListView) this.findViewById(R.id.my_studio_list);
			
			mAllButtons = new ArrayList<Button>();
			mAllButtons.add(mButtonPrev);
			mAllButtons.add(mButtonNext);
			mAllButtons.add(mButtonExit);
			mAllButtons.add(mButtonOwlPlay);
			mAllButtons.add(mButtonStop);
			mAllButtons.add(mButtonRecord);
			mAllButtons.add(mButtonRecordPlay);
			mAllButtons.add(mButtonLibrary);
			// Runs last because it uses views that are looked up above.
			viewsAccordingToFlavors();
		}
		
		/**
		 * Shows the owl play and stop buttons and a white background, whatever the layout itself
		 * declares.
		 */
		private void viewsAccordingToFlavors(){
			
		 	mButtonOwlPlay.setVisibility(View.VISIBLE);
			mButtonStop.setVisibility(View.VISIBLE);
			
			rl_MainBackground.setBackgroundColor(getResources().getColor(R.color.white));

		}
		
		@Override
		protected void onFinishInflate() {
			super.onFinishInflate();
			
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

			// The first pass gives the preview its height; the width derived from that height
			// needs a second pass.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			// keep the page preview at a 4:3 aspect ratio
			if (mImagePage.getMeasuredHeight() > 0 && mImagePage.getWidth() != Math.round(mImagePage.getMeasuredHeight() * 4F / 3F)) {
				LayoutParams lp = (LayoutParams) mImagePage.getLayoutParams();
				lp.width = Math.round(mImagePage.getMeasuredHeight() * 4F / 3F);
				mImagePage.setLayoutParams(lp);
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				IPLog.d(TAG, "pageimg " + mImagePage.getMeasuredWidth() + " " + lp.width + ";" + mImagePage.getMeasuredHeight());
			}
		}

	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The order matters: the view must exist before the panels are looked up, and
		// reloadRecords needs both mList and mBook before checkScreenView reads mRecords.
		super.onCreate(savedInstanceState);
		// The request does not block; its answer arrives later in onRequestPermissionsResult.
		ActivityCompat.requestPermissions(this, permissions, REQUEST_RECORD_AUDIO_PERMISSION);
		setContentView(new MyStudioView(this));
		
		Intent intent = getIntent();
		mBook = BookManager.getInstance().getBook(intent.getStringExtra(INTENT_BOOK_ID));
		mViewEmpty = findViewById(R.id.my_studio_empty_view);
		mViewList = findViewById(R.id.my_studio_list_view);
		mViewRecord = findViewById(R.id.my_studio_recording_view);
		reloadRecords();
		checkScreenView();
	}

	/**
	 * The recording view has priority over the empty panel, which has priority over the list;
	 * exactly one of the three is visible afterwards.
	 */
	private void checkScreenView() {
		if (mCurrentVoiceRecord != null) {
			IPLog.d(TAG, "checkScreenView 2");
			mViewList.setVisibility(View.GONE);
			mViewRecord.setVisibility(View.VISIBLE);
			mViewEmpty.setVisibility(View.GONE);
		} else if (mRecords.size() == 0) {
			mViewList.setVisibility(View.GONE);
			mViewRecord.setVisibility(View.GONE);
			mViewEmpty.setVisibility(View.VISIBLE);
		} else {
			mViewList.setVisibility(View.VISIBLE);
			mViewRecord.setVisibility(View.GONE);
			mViewEmpty.setVisibility(View.GONE);
		}
	}

	/**
	 * Every edit session starts on page 0 with no unsaved changes, using the page map of the voice
	 * just made current.
	 */
	private void initializeRecordView() {
		mCurrentPage = 0;
		isChanged = false;
		mPageRecords = mCurrentVoiceRecord.getPageRecords();
		loadPage(mCurrentPage);
	}

	/**
	 * Shows the page thumbnail and one centred text view per text block, then sets the navigation
	 * buttons; for a 5-page book, page 0 hides Prev and page 4 hides Next.
	 */
	private void loadPage(int page) {
		XmlPage xmlPage = mBook.getPage(page);
		mImagePage.setImageDrawable(FileUtils.getDrawable(FileUtils.getImagePageThumbnail(xmlPage.getBackgroundImage(), mBook.getBaseDirectory())));
		mPageTextView.removeAllViews();
		for (XmlText text : xmlPage.mTexts) {
			IPCTextViewComicSanMS textview = new IPCTextViewComicSanMS(this);
			textview.setText(text.getContent());
			// setTextAlignment exists only from API 17, so older devices fall back to horizontal
			// gravity.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
				textview.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
			} else {
				textview.setGravity(Gravity.CENTER_HORIZONTAL);
			}
			textview.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			textview.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.my_studio_page_text_size));
			textview.setTextColor(getResources().getColor(R.color.black));
			// This later call sets full centre gravity on every API level, replacing the
			// horizontal-only gravity set above.
			textview.setGravity(Gravity.CENTER);
			mPageTextView.addView(textview);
		}
		if (page == 0) {
			mButtonPrev.setVisibility(View.GONE);
		} else {
			mButtonPrev.setVisibility(View.VISIBLE);
		}
		if (page == mBook.totalPages() - 1) {
			mButtonNext.setVisibility(View.GONE);
		} else {
			mButtonNext.setVisibility(View.VISIBLE);
		}
		// Save is offered only on the last page, and only after a recording has been started in
		// this session.
		if (page == mBook.totalPages() - 1 && isChanged) {
			mButtonSave.setVisibility(View.VISIBLE);
		} else {
			mButtonSave.setVisibility(View.GONE);
		}
		// The record and play buttons depend on the page, so they are refreshed after every page
		// change.
		checkRecordStatusImage();
	}

	

	/**
	 * Starts the narration chain at the first text block; if the page has no text, it returns with
	 * mPlayer already null.
	 */
	private void playPageSound() {
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
		XmlPage xmlPage = mBook.getPage(mCurrentPage);
		if (xmlPage.mTexts.size() == 0) {
			return;
		}
		mPlayingTextIndex = 0;
		playPageTextSound(mPlayingTextIndex);

	}

	/**
	 * Plays the sound of one text block with this activity as the completion listener; once the
	 * index passes the last block, it leaves mPlayer null and checkOwlPlayButtonControl enables
	 * the buttons again.
	 */
	private void playPageTextSound(int index) {
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
		XmlPage xmlPage = mBook.getPage(mCurrentPage);
		if (xmlPage.mTexts.size() <= index) {
			checkOwlPlayButtonControl();
			return;
		}
		// The sound path is resolved against the book's base directory and then played from a file
		// Uri.
		mPlayer = MediaPlayer.create(this, Uri.fromFile(FileUtils.createFileFromAssetFile(FileUtils.getFilePath(xmlPage.mTexts.get(index).getSound(), mBook.getBaseDirectory()))));
		mPlayer.setOnCompletionListener(this);
		mPlayer.start();

	}

	private void stopPlayPageSound() {
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
	}

	/**
	 * While narration holds a player, only Stop stays enabled; once the player is gone, the whole
	 * set is enabled again.
	 */
	private void checkOwlPlayButtonControl() {
		if (mPlayer != null) {
			disableAllButtonsBut(mButtonStop);
		} else {
			enableAllButtons();
		}
	}

	private void playRecordedSound() {
		// set up MediaPlayer
		PageVoiceRecord pageRecord = mPageRecords.get(mCurrentPage);
		if(pageRecord == null){
			return;
		}
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
		try {
			String path = null;
			// A take not yet saved is stored in the temp path, so it is preferred; the saved path
			// is used only when the temp path is blank.
			if (pageRecord.getTempPath().trim().equals("")) {
				path = pageRecord.getPath();
			} else {
				path = pageRecord.getTempPath();
			}
			IPLog.d(TAG, "playRecordedSound " + path);
			mPlayer = MediaPlayer.create(this, Uri.fromFile(new File(path)));
			// A separate listener, so the end of a recorded clip only refreshes the buttons and
			// never triggers the narration chain in onCompletion.
			mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					checkButtonRecordPlayStatus();
				}
			});
			mPlayer.start();
		} catch (Exception e) {
			// A failure to create or start the player is only logged, and the buttons stay as they
			// were.
			IPLog.e(TAG, e.getMessage());
		}

	}

	private void checkButtonRecordPlayStatus() {
		// Play is usable only when nothing is recording and the page has a recording; a player
		// that has finished stays non-null but is not playing, so the button goes back to Play.
		if (!isRecording && isRecorded()) {
			mButtonRecordPlay.setAlpha(1);
			mButtonRecordPlay.setEnabled(true);
			if (mPlayer != null && mPlayer.isPlaying()) {
				disableAllButtonsBut(mButtonRecordPlay);
				mButtonRecordPlay.setBackgroundResource(R.drawable.btn_stop);
				mTextButtonRecordPlay.setText(R.string.STOP);
			} else {
				enableAllButtons();
				mButtonRecordPlay.setBackgroundResource(R.drawable.btn_play);
				mTextButtonRecordPlay.setText(R.string.PLAY);
			}
		} else {
			mButtonRecordPlay.setAlpha(0.5f);
			mButtonRecordPlay.setEnabled(false);
		}

	}

	private void onButtonPlayRecordedSoundClicked() {
		// The same button stops playback when clicked a second time.
		if (mPlayer != null && mPlayer.isPlaying()) {
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
		} else {
			playRecordedSound();
		}
		checkButtonRecordPlayStatus();
	}

	private void stopRecord() {
		// stops the recording activity
		if (mRecorder == null) {
			return;
		}
		mRecorder.stop();
		mRecorder.release();
		mRecorder = null;
	}

	private boolean startRecord() {
		// main method for the start button which handles the recording
		// activity.
		PageVoiceRecord pageRecord = mPageRecords.get(mCurrentPage);
		// Marked as changed before recording, so a session counts as unsaved even if prepare fails
		// below.
		isChanged = true;

		// The first take on a page creates its entry, with a new temp path, in the shared page
		// map.
		if (pageRecord == null) {
			pageRecord = new PageVoiceRecord(mCurrentVoiceRecord.getId(), mCurrentPage);
			pageRecord.setTempPath(mCurrentVoiceRecord.generateVoicePath(mCurrentPage));
			mPageRecords.put(mCurrentPage, pageRecord);
		}

		// An entry loaded with only a saved path gets a temp path here, so the new take does not
		// overwrite the saved file.
		if (pageRecord.getTempPath().trim().equals("")) {
			pageRecord.setTempPath(mCurrentVoiceRecord.generateVoicePath(mCurrentPage));
		}

		if (mRecorder == null) {
			mRecorder = new MediaRecorder();

			// MediaRecorder needs this order: source, then format, then output file, then encoder,
			// then prepare.
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			mRecorder.setOutputFile(pageRecord.getTempPath());
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		} else {
			mRecorder.reset();
		}

		try {
			mRecorder.prepare();
		} catch (IOException e) {
			IPLog.e(TAG, "prepare() failed " + e.getMessage() + " " + pageRecord.getTempPath());
			// Returning false leaves isRecording false, while the page entry created above stays
			// in the map.
			return false;
		}
		mRecorder.start();
		return true;
	}

	private void disableAllButtonsBut(Button button) {
		for (Button button2 : mAllButtons) {
			// Compares by reference, so only the exact button passed in keeps its state.
			if (button2 == button)
				continue;
			button2.setAlpha(0.5f);
			button2.setEnabled(false);
		}
	}

	private void enableAllButtons() {
		for (Button button2 : mAllButtons) {
			button2.setAlpha(1);
			button2.setEnabled(true);
		}
	}

	private void onRecordButtonClick() {
		// Toggles between recording and stopped; the display is refreshed in both cases.
		if (isRecording) {
			stopRecord();
			isRecording = false;
		} else {
			isRecording = startRecord();
		}
		checkRecordStatusImage();
	}

	private Boolean isRecorded() {
		// True as soon as the page has an entry, even if that entry's paths are empty.
		return mCurrentVoiceRecord != null && mPageRecords.get(mCurrentPage) != null;
	}

	private void checkRecordStatusImage() {
		// While recording, the record button shows Stop but stays disabled for 1000 ms through the
		// handler, so a recording cannot be stopped at once; all other grouped buttons are
		// disabled.
		if (isRecording) {
			mButtonRecord.setBackgroundResource(R.drawable.btn_stop);
			mTextButtonRecord.setText(R.string.STOP);
			mButtonRecord.setAlpha(0.5f);
			mButtonRecord.setEnabled(false);
			mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_ENABLE_BUTTON, mButtonRecord), 1000);
			disableAllButtonsBut(mButtonRecord);
			mImageRecordStatus.setImageResource(R.drawable.ic_recording);
		} else if (isRecorded()) {
			mButtonRecord.setBackgroundResource(R.drawable.btn_retry_red);
			mButtonRecord.setAlpha(1.0f);
			mImageRecordStatus.setImageResource(R.drawable.ic_recorded);
			mTextButtonRecord.setText(R.string.RECORD);
			enableAllButtons();
		} else {
			mButtonRecord.setBackgroundResource(R.drawable.btn_record_red);
			mButtonRecord.setAlpha(1.0f);
			mImageRecordStatus.setImageDrawable(null);
			mTextButtonRecord.setText(R.string.RECORD);
			enableAllButtons();
		}
		// Runs last, because the play button's state depends on the values set above.
		checkButtonRecordPlayStatus();
	}

	/**
	 * Asks for a voice name; Ok hands the typed text to onCreateNewVoice, and Cancel does nothing.
	 */
	private void onNewVoiceClicked() {

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setMessage(R.string.my_studio_new_voice_message);
		final EditText input = new EditText(this);
		alertDialogBuilder.setView(input);
		alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				onCreateNewVoice(input.getText().toString());
			}
		});

		alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});

		alertDialogBuilder.show();

	}

	/**
	 * Returns true only if every page index has an entry with a saved path or a temp path.
	 */
	private boolean isRecoredAllPages() {
		for (int i = 0; i < mBook.totalPages(); i++) {
			if (mPageRecords.get(i) == null || (mPageRecords.get(i).getPath().equals("") && mPageRecords.get(i).getTempPath().equals(""))) {
				return false;
			}
		}
		return true;
	}

	private void reloadRecords() {
		// Reloaded from the manager each time, so the list reflects any saves and deletes.
		mRecords = VoiceRecordManager.getInstance().getRecords(mBook);

		// A lone voice is made the default automatically, and that flag is saved to the manager.
		if (mRecords.size() == 1 && !mRecords.get(0).isDefault()) {
			mRecords.get(0).setIsDefault(true);
			VoiceRecordManager.getInstance().updateVoice(mRecords.get(0));
		}

		if (mAdapter == null) {
			// The adapter is created once and then reloaded, and it is set on the list again in
			// both cases.
			mAdapter = new RecordListAdapter(this, mRecords);
		} else {
			mAdapter.reload(mRecords);
		}
		mList.setAdapter(mAdapter);
	}

	private void onCreateNewVoice(String voiceName) {
		// Blank or whitespace-only names are ignored, and the screen stays as it was.
		if (voiceName.trim().equals("")) {
			return;
		}
		mCurrentVoiceRecord = new VoiceRecord();
		mCurrentVoiceRecord.setName(voiceName);
		// The new voice is not added to the manager here; saveAllWorks adds it on first save,
		// while its id is 0.
		mCurrentVoiceRecord.setPath(VoiceRecordManager.getInstance().generateVoicePath(mBook.getId()));
		mCurrentVoiceRecord.setBook(mBook);
		initializeRecordView();
		checkScreenView();
	}

	/**
	 * Only indices inside the book's page range are visited, and pages without an entry are
	 * skipped.
	 */
	private void discardAllWorks() {
		for (int i = 0; i < mBook.totalPages(); i++) {
			PageVoiceRecord pageVoiceRecord = mPageRecords.get(i);
			if (pageVoiceRecord != null) {
				pageVoiceRecord.discard();
			}
		}
	}

	private void saveAllWorks() {
		// The voice must be added first so that its id exists before it is copied into page
		// entries that still have a voice id of 0.
		if (mCurrentVoiceRecord.getId() == 0) {
			VoiceRecordManager.getInstance().addVoice(mCurrentVoiceRecord);
		}
		for (int i = 0; i < mBook.totalPages(); i++) {
			PageVoiceRecord pageVoiceRecord = mPageRecords.get(i);
			if (pageVoiceRecord != null) {
				if (pageVoiceRecord.getVoiceId() == 0) {
					pageVoiceRecord.setVoiceId(mCurrentVoiceRecord.getId());
				}
				pageVoiceRecord.save();
			}
		}
		isChanged = false;
	}

	private void exitRecordingMode(boolean discard) {
		if (discard) {
			discardAllWorks();
		} else {
			saveAllWorks();
		}
		// Clearing the current voice before reloading makes checkScreenView show the list or the
		// empty panel.
		mCurrentVoiceRecord = null;
		reloadRecords();
		isChanged = false;
		checkScreenView();
	}

	/**
	 * With no changes it leaves through the discard path without asking; otherwise Yes saves and
	 * No discards.
	 */
	private void onExitButtonClicked() {

		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					exitRecordingMode(false);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					exitRecordingMode(true);
					break;
				}
			}
		};

		if (!isChanged) {
			exitRecordingMode(true);
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.my_studio_exit_confirm);
			builder.setPositiveButton(R.string.yes, dialogClickListener).setNegativeButton(R.string.no, dialogClickListener);
			builder.show();
		}

	}

	private void onButtonLibraryClicked() {

		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					saveAllWorks();
					finish();
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					discardAllWorks();
					finish();
					break;
				}
			}
		};

		DialogInterface.OnClickListener warningDialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					discardAllWorks();
					finish();
					break;

				default:
					break;
				}
			}
		};

		// It closes at once when nothing changed or no voice is being edited; otherwise Yes saves,
		// No discards, and both then close.
		if (!isChanged || mCurrentVoiceRecord == null) {
			finish();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.my_studio_exit_confirm);
			builder.setPositiveButton(R.string.yes, dialogClickListener).setNegativeButton(R.string.no, dialogClickListener);
			builder.show();
		}

	}

	/* Implementation of Interfaces */

	@Override
	public void onClick(View v) {

		// Dispatches on view id; most cases play the click sound first.
		switch (v.getId()) {
		case R.id.btn_record_play:
			MiscUtils.playButtonClickSound();
			onButtonPlayRecordedSoundClicked();
			break;

		case R.id.btn_record_red:

			onRecordButtonClick();
			break;

		// Both new-voice buttons fall through to the same handler.
		case R.id.btn_new_voice_1:

		case R.id.btn_new_voice_2:

			MiscUtils.playButtonClickSound();
			onNewVoiceClicked();
			break;

		case R.id.btn_exit:
			MiscUtils.playButtonClickSound();
			onExitButtonClicked();
			break;
		case R.id.btn_prev:
			MiscUtils.playButtonClickSound();
			// The page stays put on page 0, so Prev never goes below the first page.
			if (mCurrentPage > 0) {
				mCurrentPage--;
				loadPage(mCurrentPage);
			}
			break;
		case R.id.btn_next:
			MiscUtils.playButtonClickSound();
			if (mCurrentPage < mBook.totalPages() - 1) {
				// The user may move forward only after recording the current page; on a 3-page
				// book at page 1 with no take, a warning appears and the page stays 1.
				if (mPageRecords.get(mCurrentPage) == null) {
					android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(this);
					alertDialogBuilder.setMessage(R.string.my_studio_next_page_warning);
					alertDialogBuilder.setPositiveButton(R.string.ok, null);
					alertDialogBuilder.show();
				} else {
					mCurrentPage++;
					loadPage(mCurrentPage);
				}
			}
			break;
		case R.id.btn_save:
			saveAllWorks();
			// Hidden until loadPage shows it again on the last page after a new change.
			mButtonSave.setVisibility(View.GONE);
			break;
		case R.id.btn_owl_play:
			MiscUtils.playButtonClickSound();
			playPageSound();
			// If narration started, only Stop remains enabled; for a page with no text, every
			// button is enabled again.
			checkOwlPlayButtonControl();
			break;
		case R.id.btn_stop:
			MiscUtils.playButtonClickSound();
			stopPlayPageSound();
			checkOwlPlayButtonControl();
			break;
		case R.id.btn_library:
			MiscUtils.playButtonClickSound();
			onButtonLibraryClicked();
			break;
		case R.id.btn_read_my_choice:
			MiscUtils.playButtonClickSound();
			// Opens a reading screen in my-voice mode for every record flagged as default, passing
			// that record's id.
			for (VoiceRecord voiceRecord : mRecords) {
				if (!voiceRecord.isDefault()) {
					continue;
				}
				Intent intent = new Intent(this, ReadingScreenActivity.class);
				intent.putExtra("book_id", mBook.getId());
				intent.putExtra("read_mode", ReadingScreenActivity.MODE_READ_MY_VOICE);
				intent.putExtra("voice", voiceRecord.getId());
				startActivity(intent);
			}
			break;
		case R.id.btn_share_my_choice:
			
			// Builds a multi-attachment send with a subject and an HTML body that has the book
			// name filled in; the combined voice file and the cover image are attached later in
			// onPostExecute.
			final Intent intent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
			intent.setType("text/html");
			intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_my_voice_title));
			
			String body = getResources().getString(R.string.share_my_voice_body).replace("[[book_name]]", mBook.getName());
			IPLog.d(TAG, "Body " + body + " htm=" + Html.fromHtml(body));
			
			intent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(body));
			// the last default voice in the list is shared
			VoiceRecord defaultVoiceRecord = null;
			for (VoiceRecord voiceRecord : mRecords) {
				if (!voiceRecord.isDefault()) {
					continue;
				}
				defaultVoiceRecord = voiceRecord;
			}
			// Nothing is shared, and no progress dialog appears, when no voice is the default.
			if (defaultVoiceRecord == null) {
				return;
			}
			// The voice id and the book id in the file names give each voice and each book its own
			// output file.
			final File file = new File(getExternalFilesDir(Environment.DIRECTORY_MUSIC), "myRecord-" + defaultVoiceRecord.getId() + ".mp3");

			final File thumbnail = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "book-" + mBook.getId() + ".jpg");
			// The cover is copied only once; if copying fails, it is logged and the thumbnail Uri
			// is still attached.
			if (!thumbnail.exists()) {
				try {
					FileUtils.copyFile(new File(mBook.getCoverDownloadLocation()), thumbnail);
				} catch (IOException e2) {
					
					IPLog.e(TAG, "Error", e2);
				}
			}
			// An indeterminate progress dialog that the user cannot cancel, shown until the
			// combining finishes.
			final ProgressDialog dialog = ProgressDialog.show(this, getResources().getString(R.string.loading), getResources().getString(R.string.please_wait), true, false);
			final VoiceRecord finalDefaultVoiceRecord = defaultVoiceRecord;
			AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					try {
						// Joins the voice's page recordings into the single output file off the UI
						// thread; a failure is only logged, and the send continues.
						VoiceRecordManager.getInstance().combineVoiceRecord(finalDefaultVoiceRecord.getId(), file);
					} catch (Exception e) {
						
						IPLog.e(TAG, "Error", e);
						IPLog.e(TAG, "Cannot combine sound", e);
			
					}
					return null;
				}

				// Runs on the UI thread once combining has ended, whether or not it succeeded.
				protected void onPostExecute(Void result) {
					dialog.dismiss();
					ArrayList<Uri> uris = new ArrayList<Uri>();
					uris.add(Uri.fromFile(file));
					uris.add(Uri.fromFile(thumbnail));
					intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
					// When no app can take the chooser intent, a short toast is shown instead.
					if (!MyStartActivity(Intent.createChooser(intent, "Send mail..."))) {
						Toast.makeText(MyStudioScreen.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
					}
					

				}
			};
			task.execute();

			break;
		
		}

	}
	
	/**
	 * Turns ActivityNotFoundException into a false return, so callers can react without handling
	 * the exception.
	 */
	private boolean MyStartActivity(Intent aIntent) {
	    try
	    {
	        startActivity(aIntent);
	        return true;
	    }
	    catch (ActivityNotFoundException e)
	    {
	        return false;
	    }
	}

	@Override
	protected void onDestroy() {
		if (mRecorder != null) {
			// Released without stop, since the activity is being torn down.
			mRecorder.release();
			mRecorder = null;
		}
		stopPlayPageSound();
		super.onDestroy();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		mp.stop();
		playPageTextSound(++mPlayingTextIndex);
	}

	/**
	 * Makes the row's voice the only default among the adapter's items, comparing by reference and
	 * saving each record whose flag changed; the list is redrawn only if something changed.
	 */
	public void requestSetDefault(IPCRecordRow row) {
		Boolean changed = false;
		for (int i = 0; i < mAdapter.getCount(); i++) {
			VoiceRecord rec = (VoiceRecord) mAdapter.getItem(i);
			if (rec == row.getVoice() && !rec.isDefault()) {
				rec.setIsDefault(true);
				changed = true;
				VoiceRecordManager.getInstance().updateVoice(rec);
			} else if (rec != row.getVoice() && rec.isDefault()) {
				rec.setIsDefault(false);
				changed = true;
				VoiceRecordManager.getInstance().updateVoice(rec);
			}
		}
		if (changed) {
			MiscUtils.playButtonClickSound();
			refreshListView();
		}
	}

	/**
	 * Rebinds only the visible rows in place by handing each existing child view back to getView;
	 * with positions 3 to 6 visible, children 0 to 3 are reused.
	 */
	private void refreshListView() {
		int firstVisibleItem = mList.getFirstVisiblePosition();
		int lastVisibleItem = mList.getLastVisiblePosition();
		for (int i = firstVisibleItem; i <= lastVisibleItem; i++) {
			View v = mList.getChildAt(i - firstVisibleItem);
			mList.getAdapter().getView(i, v, mList);
		}
	}

	/**
	 * Switches to the recording view for the chosen voice, starting on page 0.
	 */
	public void requestEdit(IPCRecordRow row) {
		MiscUtils.playButtonClickSound();
		mCurrentVoiceRecord = row.getVoice();
		initializeRecordView();
		checkScreenView();
	}

	/**
	 * After a Yes, deletes every page recording of the voice, then the voice itself, and shows the
	 * list or the empty panel again; No does nothing.
	 */
	public void requestDelete(final IPCRecordRow ipcRecordRow) {
		MiscUtils.playButtonClickSound();
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					SparseArray<PageVoiceRecord> pageRecords = ipcRecordRow.getVoice().getPageRecords();
					// Iterates by position and reads each key with keyAt, because the keys are
					// page indices that may have gaps.
					for (int i = 0; i < pageRecords.size(); i++) {
						PageVoiceRecord pageRec = pageRecords.get(pageRecords.keyAt(i));
						pageRec.delete();
					}
					VoiceRecordManager.getInstance().deleteVoice(ipcRecordRow.getVoice());
					reloadRecords();
					checkScreenView();
					break;
				}
			}
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.my_studio_delete_confirm);
		builder.setPositiveButton(R.string.yes, dialogClickListener).setNegativeButton(R.string.no, dialogClickListener);
		builder.show();
	}

	/* Variables and Constants */

	private static final int MSG_ENABLE_BUTTON = 1;
	/**
	 * Handles the delayed message from checkRecordStatusImage, restoring the button carried in
	 * msg.obj to full opacity and making it enabled again.
	 */
	private static Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_ENABLE_BUTTON: {
				Button button = (Button) msg.obj;
				button.setAlpha(1);
				button.setEnabled(true);
			}
				break;

			default:
				break;
			}
		}
	};

}

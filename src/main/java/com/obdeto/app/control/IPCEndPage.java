/*
 * Builds the screen shown after a book's last page: it inflates a layout, wires its buttons to the
 * hosting ReadingScreenActivity, shows the book's end picture cropped to a fixed size, and plays
 * the book's end sound. The activity drives the sound through gotFocus and lostFocus, and
 * detaching from the window also runs lostFocus, so mPlayer holds at most one player between those
 * calls. Each click goes through onClick, which plays a click sound and then forwards to a request
 * method on the activity.
 */
package com.obdeto.app.control;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obdeto.app.R;
import com.obdeto.app.manager.BookManager;
import com.obdeto.app.model.Book;
import com.obdeto.app.screen.ReadingScreenActivity;
import com.obdeto.app.util.FileUtils;
import com.obdeto.app.util.IPLog;
import com.obdeto.app.util.MiscUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class IPCEndPage extends RelativeLayout implements View.OnClickListener
{
	private static final String TAG = "IPCEndPage";
	private ReadingScreenActivity mContext;
	private Book mBook;
	private MediaPlayer mPlayer;
	private Button mExitButton;
	private Button mLibraryButton;
	private Button mReadAgainButton;
	private Button mQuestionTimeButton;
	private Button mReflectionButton;
	private Bitmap mBitmap;
	private ImageView mImage;

	public IPCEndPage(ReadingScreenActivity context, Book book)
	{
		super(context);
		this.mContext = context;
		this.mBook = book;
		initView();
	}

	public IPCEndPage(ReadingScreenActivity context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		this.mContext = context;
		// The XML-inflation constructors look the book up by the id in the activity's launching
		// intent instead of taking it as an argument.
		this.mBook = BookManager.getInstance().getBook(context.getIntent().getStringExtra(ReadingScreenActivity.INTENT_BOOK_ID));
		initView();
	}

	public IPCEndPage(ReadingScreenActivity context, AttributeSet attrs) 
	{
		super(context, attrs);
		this.mContext = context;
		this.mBook = BookManager.getInstance().getBook(context.getIntent().getStringExtra(ReadingScreenActivity.INTENT_BOOK_ID));
		initView();
	}

	/**
	 * init method
	 * 
	 */
	private void initView() 
	{
		LayoutInflater.from(mContext).inflate(R.layout.book_end_screen, this);


		mExitButton = (Button) findViewById(R.id.btn_exit);
		mLibraryButton = (Button) findViewById(R.id.btn_library);
		mReadAgainButton = (Button) findViewById(R.id.btn_read_again);
		mQuestionTimeButton = (Button) findViewById(R.id.btn_question_time);
		mReflectionButton = (Button) findViewById(R.id.btn_reflection);
		

		
		mExitButton.setOnClickListener(this);
		mLibraryButton.setOnClickListener(this);
		mQuestionTimeButton.setOnClickListener(this);
		mReadAgainButton.setOnClickListener(this);
		// Without reflection data the button is dimmed to half opacity and gets no listener, so
		// its taps never reach the btn_reflection case in onClick.
		if (!mBook.hasReflectionData()) {
		    mReflectionButton.setEnabled(false);
		    mReflectionButton.setAlpha(0.5f);
		} else {
	        mReflectionButton.setOnClickListener(this);
		}
		
		mImage = (ImageView) findViewById(R.id.book_end_screen_img);
		
		try {
			String path = FileUtils.getImageFilePath(mBook.getEndPicture(), mBook.getBaseDirectory());
			InputStream stream = FileUtils.getFileInputStream(path);
			Bitmap picture = BitmapFactory.decodeStream(stream);
			stream.close();
				// An "@2x." path marks a double-resolution asset, so the top-left crop is
				// 2048x1100 instead of 1024x550; the decoded picture must be at least that large
				// for createBitmap to succeed.
				if(path.contains("@2x."))
					mBitmap = Bitmap.createBitmap(picture, 0, 0, 2048, 1100);
				else
					mBitmap = Bitmap.createBitmap(picture, 0, 0, 1024, 550);
			mImage.setImageBitmap(mBitmap);
		}
		catch (IOException e) {
			IPLog.e(TAG, "Error", e);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	public void gotFocus()
	{
		
		// Releasing the earlier player first stops repeated gotFocus calls from stacking sounds,
		// and each focus restarts the end sound from the beginning.
		if (mPlayer != null)
		{
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
		}
		
		String filePath = FileUtils.getFilePath(mBook.getEndSound(), mBook.getBaseDirectory());
		File file = FileUtils.createFileFromAssetFile(filePath);
        if (file.exists() && file.isFile()) {
        	mPlayer = MediaPlayer.create(mContext, Uri.fromFile(FileUtils.createFileFromAssetFile(filePath)));
        	mPlayer.start();
        }

	}

	@Override
	protected void onDetachedFromWindow() {

		// Stopping here silences the page when it is removed, even if lostFocus was never called
		// by the activity.
		lostFocus();
		
		super.onDetachedFromWindow();
	}
	
	public void lostFocus()
	{
		if (mPlayer != null)
		{
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
		}
	}


	@Override
	public void onClick(View v) {

		// The click sound plays for every click, including ids that reach the default case.
		MiscUtils.playButtonClickSound();

		switch (v.getId()) {
		
		case R.id.btn_exit:
			mContext.requestFinish();
			break;
			
		case R.id.btn_library:
			mContext.requestGoToLibrary();
			break;

		case R.id.btn_question_time:
		    IPLog.d(TAG, "btn_question_time");
			mContext.requestQuestionTime();
			break;
			
		case R.id.btn_read_again:
			mContext.readAgain();
			break;
			
		case R.id.btn_reflection:
            mContext.showReflectionScreen();
            break;

		default:
			break;
		}
	}


}

/*
 * Image placed on a book page from an XmlObject description. The three-argument constructor
 * positions the view from the object's bound transformed to screen coordinates and shows the
 * object's first image; switchImage then steps through its images in a cycle. playSound creates
 * one MediaPlayer for the object's sound on first use and starts that same player on later calls,
 * and playVideo opens VideoPlayerScreen with the video's file path. The player is released when
 * the view leaves the window. The attribute constructors set no object or book, while these
 * methods rely on both.
 */
package com.obdeto.app.control;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obdeto.app.model.Book;
import com.obdeto.app.model.xml.XmlObject;
import com.obdeto.app.screen.VideoPlayerScreen;
import com.obdeto.app.util.FileUtils;
import com.obdeto.app.util.IPLog;
import com.obdeto.app.util.ScreenUtil;

public class IPCPageObject extends AppCompatImageView {
	private static final String TAG = "IPCPageObject";
	private XmlObject mObject;
	private Book mBook;
	private Rect mRect;
	private Context mContext;
	private int mStepImage = 0;
	
	MediaPlayer mp;

	public IPCPageObject(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public IPCPageObject(Context context, AttributeSet attrs) {
		super(context, attrs);
	}


	public IPCPageObject(Context context, XmlObject object, Book book) {
		super(context);
		mContext = context;
		mObject = object;
		mBook = book;
		
		// The bound is transformed to screen pixels, and the margins position the view once it is
		// added to a RelativeLayout.
		mRect = ScreenUtil.transformScreen(object.getObjectBound());
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(mRect.width(), mRect.height());
		params.leftMargin = mRect.left;
		params.topMargin = mRect.top;
		setLayoutParams(params);
		setScaleType(ImageView.ScaleType.FIT_XY);
		
		setImageDrawable(FileUtils.getDrawable(FileUtils.getImageFilePath(mObject.mImages.get(0), book.getBaseDirectory())));
		
	}
	
	public void switchImage()
	{	
		mStepImage++;
		// The modulo wraps the counter: with three images, successive calls show indices 1, 2, 0,
		// 1 and so on.
		setImageDrawable(FileUtils.getDrawable(FileUtils.getImageFilePath(mObject.mImages.get(mStepImage%mObject.mImages.size()), mBook.getBaseDirectory())));
	}
	
	public void playSound()
	{
		// A null or empty sound name skips playback.
		if (mObject.mSound != null && !"".equals(mObject.mSound)) {
			if (mp == null) {
				String soundPath = FileUtils.getFilePath(mObject.mSound, mBook.getBaseDirectory());
				mp = MediaPlayer.create(mContext, Uri.fromFile(FileUtils.createFileFromAssetFile(soundPath)));
				// When creation fails mp stays null, so the next call tries to create the player
				// again.
				if (mp == null) {
					IPLog.e(TAG, "playSound " + soundPath + " not found ");
					return;
				}
			}
			mp.start();
		}
	}

	@Override
	protected void onDetachedFromWindow()
	{
		// Releasing here ties the player to attachment; playSound after reattaching creates a new
		// one.
		if (mp != null) {
			mp.release();
			mp = null;
		}
		super.onDetachedFromWindow();
	}

	public void playVideo()
	{
		if (mObject.mVideo == null || "".equals(mObject.mVideo))
			return;
		
		String videoPath = FileUtils.getFilePath(mObject.mVideo, mBook.getBaseDirectory());

        // Only a regular file starts the player, and VideoPlayerScreen receives the path string
        // under the "video" key.
        if (FileUtils.fileExists(videoPath) && !FileUtils.fileIsDir(videoPath)) {
            Uri video = Uri.fromFile(FileUtils.createFileFromAssetFile(videoPath));
            Intent intent = new Intent(mContext, VideoPlayerScreen.class);
            intent.putExtra("video", videoPath);
            mContext.startActivity(intent);
        }
		
	}
}

/*
 * Shows one book, or the row's video slot, on a bookshelf and drives that book's
 * download-then-unpack lifecycle from its buttons. setBook stores the Book and calls refresh,
 * which picks the cover source and lock overlay, then sets up one of three states: not downloaded,
 * downloaded but not unpacked, or ready. Button clicks in onClick move between start, pause and
 * retry for a download task or an unpack task held by ServiceManager, and this view receives that
 * task's progress through the listener callbacks. A finished download starts unpacking, and
 * finished, failed or stopped tasks update the Book through BookManager and queue a refresh on a
 * shared static Handler.
 */
package com.obdeto.app.control;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.obdeto.app.App;
import com.obdeto.app.AppSettings;
import com.obdeto.app.R;
import com.obdeto.app.manager.BookManager;
import com.obdeto.app.manager.ServiceManager;
import com.obdeto.app.model.Book;
import com.obdeto.app.screen.StartScreenActivity;
import com.obdeto.app.util.FileUtils;
import com.obdeto.app.util.IPLog;
import com.obdeto.app.util.MiscUtils;
import com.squareup.picasso.Picasso;

import java.io.File;

public class IPCBookShelfItem extends RelativeLayout implements View.OnClickListener, ServiceManager.BookDownloadListener, ServiceManager.BookUnpackListener
{
	private static final String TAG = "IPCBookShelfItem";
	/**
	 * Values for both mDownloadState and mUnpackState: START means the button begins a task, PAUSE
	 * means a task is running and the button cancels it, RETRY means a task was cancelled and the
	 * button starts it again.
	 */
	private static final int STATE_START = 1;
	private static final int STATE_PAUSE = 2;
	private static final int STATE_RETRY = 3;
	/**
	 * Message codes for mHandler; each message carries the target item in msg.obj.
	 */
	private static final int MSG_REFRESH = 1;
	private static final int MSG_REFRESH_ERROR = 2;
	private static Handler mHandler;

	static
	{
		// Built in a static initializer with the no-argument constructor, so it binds to the
		// looper of the thread that first initializes this class and is shared by every item;
		// redraw requests are queued to it rather than run directly.
		mHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				switch (msg.what)
				{
					case (MSG_REFRESH):
						((IPCBookShelfItem)msg.obj).refresh();
						break;
					// Stopped transfers: a toast appears only when the device is offline, and the
					// item is redrawn either way.
					case (MSG_REFRESH_ERROR):
						IPCBookShelfItem item = (IPCBookShelfItem)msg.obj;
						if (!MiscUtils.isNetworkOnline())
							Toast.makeText(item.getContext(), item.getContext().getResources().getString(R.string.no_connection), Toast.LENGTH_LONG).show();
						item.refresh();
						break;
				}
			}
		};
	}

	private Book mBook;
	private Context mContext;

	private View mThumbnailShadow1;
	private ImageView mThumbnailImage;
	private ImageView mThumbnailShadow;
	private ImageView mItemChecked;
	private View mDownloadView;
	private Button mDownloadButton;
	private Button mDownloadUpdateButton;
	private int mDownloadState;
	private Button mDownloadQuit;
	private IPCPercentView mProgress;
	private View mLockedView;
	private View mBookmark;
	private ProgressBar progressBar;

	private ServiceManager.DownloadFileTask mDownloadTask;
	private ServiceManager.UnpackFileTask mUnpackTask;
	private int mUnpackState;

	private boolean isVideoItem = false;
	/**
	 * Slides the whole item upward by the configured distance when a book is chosen; its duration
	 * is set in onFinishInflate and onAnimationEnd acts when it completes.
	 */
	private TranslateAnimation animation = new TranslateAnimation(0, 0, 0, -AppSettings.ANIMATE_SELECT_BOOK_DISTANCE);

	public IPCBookShelfItem(Context context)
	{
		super(context);
		initView(context);
	}

	public IPCBookShelfItem(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initView(context);
	}

	public IPCBookShelfItem(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initView(context);
	}

	/**
	 * Inflates the item layout into this view itself, so the child views are looked up in
	 * onFinishInflate rather than here.
	 */
	private void initView(Context context)
	{
		LayoutInflater li = LayoutInflater.from(context);
		li.inflate(R.layout.book_shelf_item, this);
		this.setSoundEffectsEnabled(false);
		this.mContext = context;
	}

	@Override
	protected void onFinishInflate()
	{
		mThumbnailImage = (ImageView) findViewById(R.id.book_shelf_item_thumbnail);
		mThumbnailShadow = (ImageView) findViewById(R.id.book_shelf_item_shadow);
		progressBar = (ProgressBar) findViewById(R.id.itemProgressBar);
		mThumbnailShadow1 = findViewById(R.id.book_shelf_item_thumbnail_shadow1);
		mItemChecked = (ImageView) findViewById(R.id.book_shelf_item_checked);

		mDownloadView = findViewById(R.id.book_shelf_item_download_view);
		mDownloadButton = (Button) findViewById(R.id.btn_book_shelf_item_download);
		mDownloadButton.setOnClickListener(this);
		mDownloadUpdateButton = (Button) findViewById(R.id.btn_book_shelf_item_update_download);
		mDownloadUpdateButton.setOnClickListener(this);
		mDownloadQuit = (Button) findViewById(R.id.book_shelf_item_quit);
		mDownloadQuit.setOnClickListener(this);
		mProgress = (IPCPercentView) findViewById(R.id.book_shelf_item_progress);
		mLockedView = findViewById(R.id.book_shelf_item_locked);
		mBookmark = findViewById(R.id.book_shelf_item_bookmark);

		// The item itself also listens for clicks; in onClick any view id other than the three
		// buttons falls to the default branch that opens the book.
		setOnClickListener(this);

		animation.setDuration(AppSettings.ANIMATE_SELECT_BOOK_DURATION);
		// don't let the view be covered by book image after animation
		mItemChecked.bringToFront();
		super.onFinishInflate();
	}

	private void refresh()
	{
		if (mBook.getId().equals("4b290b91463f371f014641281dd30006"))
			IPLog.d(TAG, "debug");

		// The check mark shows for finished books, with the inactive image when the book content
		// is not downloaded.
		if (mBook.isUserReadCompleted())
		{
			mItemChecked.setVisibility(View.VISIBLE);
			// update checked when navigate to books
			if (mBook.mBookDownloaded)
				mItemChecked.setImageResource(R.drawable.book_shelf_item_checked);
			else
				mItemChecked.setImageResource(R.drawable.book_shelf_item_checked_inactive);
		}
		else
			mItemChecked.setVisibility(View.INVISIBLE);

		// there is a bookmark now?
		if (mBook.mBookDownloaded && (mBook.mRITBookmark > 0 || mBook.mRTMBookmark > 0))
			mBookmark.setVisibility(View.VISIBLE);
		else
			mBookmark.setVisibility(View.GONE);

		// set cover image
		File coverFile = new File(mBook.getCoverDownloadLocation()); 
		// The local cover is used only when the file exists and either no newer cover version is
		// known (0) or the stored version has caught up; for example version 2 with new version 3
		// falls to the network load, which saves the cover to disk on success.
		if (coverFile.exists() && (mBook.mCoverNewVersion == 0 || mBook.mCoverVersion >= mBook.mCoverNewVersion))
			setThumbnailImage(FileUtils.getImageFilePath("cover_download.jpg", mBook.getBaseDirectory()));
		else
			setNDownloadImage(Uri.parse(ServiceManager.getInstance().getURL(mBook.mCoverUrl)));

		// Locked books stop here, so the download view and buttons keep whatever state they last
		// had.
		if (mBook.isLocked())
		{
			mLockedView.setVisibility(View.VISIBLE);
			return;
		}

		// Listener registration is dropped before the state below is rebuilt; the check methods
		// reattach this item to a running task.
		mLockedView.setVisibility(View.GONE);
		// reset current task
		ServiceManager.getInstance().unSetBookDownloadListener(this);

		if (!mBook.mBookDownloaded)
		{
			mDownloadView.setVisibility(View.VISIBLE);

			// A content file on disk means a download was begun earlier, so the item resumes into
			// pause or retry instead of the start state.
			if (mBook.getContentDownloadFile().exists())
			{
				mDownloadView.bringToFront();
				Download_Check_Advanced();
			}
			else
			{
				// The update button shows only when both versions are known (above 0) and differ,
				// e.g. installed 2 with new 3; with either still 0 it stays hidden.
				if (mBook.mBookNewVersion > 0 && mBook.mBookVersion > 0 && mBook.mBookVersion != mBook.mBookNewVersion)
				{
					mDownloadUpdateButton.setVisibility(View.VISIBLE);
				}
				// move the check sign to below the popup
				mItemChecked.bringToFront();

				mDownloadButton.setBackgroundResource(R.drawable.btn_play);
				mDownloadState = STATE_START;
				mProgress.setPercentage(0.0F);
				mProgress.setVisibility(View.GONE);
				mDownloadQuit.setVisibility(View.GONE);
			}
		}
		else if (!mBook.mBookUnpacked)
		{
			mDownloadView.setVisibility(View.VISIBLE);
			// move the fake progress behind download button
			mDownloadView.bringToFront();

			// Downloaded but not unpacked: resume a running unpack or offer retry.
			Unpack_Check_Advanced();
		}
		else
		{
			// if the book is downloaded, hide the download view
			mDownloadView.setVisibility(View.GONE);
		}
	}

	public void setBook(Book book)
	{
		// Only a different Book instance triggers refresh; passing the same object again, even
		// after its fields changed, leaves the view as is.
		if (book == mBook)
			return;

		mBook = book;
		refresh();
	}

	public Book getBook()
	{
		return mBook;
	}

	public void setThumbnailImage(String drawablePath)
	{
		IPLog.d(TAG, "setThumbnailImage " + drawablePath);
		Picasso.with(getContext()).load(new File(drawablePath)).into(mThumbnailImage);
	}

	public void setNDownloadImage(Uri imageUrl)
	{
		// Remote cover load; the callback loads the same URI again on success to write it to disk
		// for the local branch of refresh.
		Picasso.with(getContext()).load(imageUrl).into(mThumbnailImage, new PicassoCallback(imageUrl, mBook));
	}

	// Direct draw
	public void setThumbnailImage(Drawable drawable)
	{
		mThumbnailImage.setImageDrawable(drawable);
	}

	/**
	 * Turns this item into the row's video slot: the thumbnail takes a fixed video width with the
	 * computed shelf height, and the flag makes onClick send the group id to the hosting context
	 * instead of opening a book.
	 */
	public void setIsVideoItem(int parentWidth, String groupId)
	{
		mGroupId = groupId;
		Rect itemSize = getThumbnailSize(mContext, parentWidth);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mThumbnailImage.getLayoutParams();
		lp.width = App.getAppContext().getResources().getDimensionPixelSize(R.dimen.shelf_video_item_width);
		lp.height = itemSize.height();
		mThumbnailImage.setLayoutParams(lp);
		// video item image would like to be fill x and y
		mThumbnailImage.setScaleType(ImageView.ScaleType.FIT_XY);
		isVideoItem = true;
	}

	/**
	 * Cache shared by every item: the last parent width and the size computed for it.
	 */
	private static int mParentWidth;
	private static int mCachedItemWidth;
	private static int mCachedItemHeight;
	private String mGroupId;

	public String getGroupId()
	{
		return mGroupId;
	}

	/**
	 * Applies the shared four-per-row cover size to the thumbnail's layout params.
	 */
	public void updateThumbnailSize(int parentWidth)
	{
		Rect itemSize = getThumbnailSize(mContext, parentWidth);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mThumbnailImage.getLayoutParams();
		lp.width = itemSize.width();
		lp.height = itemSize.height();
		mThumbnailImage.setLayoutParams(lp);
	}

	public static Rect getThumbnailSize(Context context, int parentWidth)
	{
		// The key and the cached size all start at 0, so a parent width of 0 on the first call
		// returns an empty 0x0 rect without computing.
		if (mParentWidth == parentWidth)
			return new Rect(0, 0, mCachedItemWidth, mCachedItemHeight);

		int margin1 = context.getResources().getDimensionPixelSize(R.dimen.shelf_item_padding_left);
		int margin2 = context.getResources().getDimensionPixelSize(R.dimen.shelf_item_padding_right);
		int marginVideo = context.getResources().getDimensionPixelSize(R.dimen.shelf_video_item_width);
		int margin3 = context.getResources().getDimensionPixelSize(R.dimen.shelf_item_shadow_width);

		// Width left for the four book covers after both paddings, the video slot and the shadow
		// are taken out.
		int usableWidth = parentWidth - margin1 - margin2 - marginVideo - margin3;
		IPLog.d(TAG, "Usable width " + usableWidth);
		int imageWidthGap = context.getResources().getDimensionPixelSize(R.dimen.shelf_item_original_gap);

		int originalHeight = context.getResources().getDimensionPixelSize(R.dimen.shelf_item_original_height);
		int originalWidth = context.getResources().getDimensionPixelSize(R.dimen.shelf_item_original_width);
		float ratio = (float) originalHeight / originalWidth;

		// Each cover gets a quarter of the usable width minus the gap, and the height keeps the
		// original aspect ratio; for example usable 950, gap 10 and original 200x300 give width
		// 237 - 10 = 227 and height (int)(1.5 * 227) = 340.
		mCachedItemWidth = (usableWidth / 4) - imageWidthGap;
		mCachedItemHeight = (int) (ratio * mCachedItemWidth);
		mParentWidth = parentWidth;

		return new Rect(0, 0, mCachedItemWidth, mCachedItemHeight);
	}

	@Override
	public void onClick(View v)
	{
		// When hosted by StartScreenActivity, clicks are ignored while it reports that shelf items
		// may not be clicked.
		if (getContext() instanceof StartScreenActivity)
		{
			if (!((StartScreenActivity)getContext()).isAllowBookshelfItemClicked())
				return;
		}

		// Video items never reach the button handling below; they only forward their group id, and
		// do nothing when the context does not implement OnRequestVideo.
		if (isVideoItem)
		{
			if (getContext() instanceof OnRequestVideo)
				((OnRequestVideo)getContext()).requestVideo(mGroupId);
			return;
		}

		switch (v.getId())
		{
			// Quit cancels whichever tasks are held, clears all three progress flags, deletes the
			// partial content file and redraws into the start state.
			case (R.id.book_shelf_item_quit):
			{
				MiscUtils.playButtonClickSound();

				// cancel current task
				if (mDownloadTask != null)
				{
					ServiceManager.getInstance().stopDownloadTask(mDownloadTask);
					mDownloadTask = null;
				}
				// cancel current task
				if (mUnpackTask != null)
				{
					ServiceManager.getInstance().stopUnpackTask(mUnpackTask);
					mUnpackTask = null;
				}

				mBook.mBookDownloaded = false;
				mBook.mBookUnpacked = false;
				mBook.mBookUnpacking = false;
				// update to book manager
				BookManager.getInstance().updateBook(mBook);
				if (mBook.getContentDownloadFile().exists())
					mBook.getContentDownloadFile().delete();
				// refresh the content
				mHandler.sendMessage(Message.obtain(mHandler, MSG_REFRESH, this));
				break;
			}

			// No break: the update button hides itself and then falls through to the normal
			// download handling.
			case (R.id.btn_book_shelf_item_update_download):
				mDownloadUpdateButton.setVisibility(View.GONE);
			case (R.id.btn_book_shelf_item_download):
			{
				MiscUtils.playButtonClickSound();

				// The same button toggles: START or RETRY begins the current step and PAUSE
				// cancels it, for the download first and for the unpack once the book is
				// downloaded.
				if (!mBook.mBookDownloaded)
				{
					if (mDownloadState == STATE_RETRY || mDownloadState == STATE_START)
						Download_Start();
					else
						Download_Pause();
				}
				else if (mBook.mBookDownloaded && !mBook.mBookUnpacked)
				{
					if (mUnpackState == STATE_RETRY || mUnpackState == STATE_START)
						Unpack_Start();
					else
						Unpack_Pause();
				}

				// move the fake progress behind download button
				mDownloadView.bringToFront();
				break;
			}

			default:
			{
				// start animation to hide item and use popup animate to book page if the
				// book item pressed was not a downloading book.
				if (mDownloadView.getVisibility() == View.VISIBLE)
					return;

				MiscUtils.playSelectBookSound();

				// show a shadow on book item
				mThumbnailShadow.setVisibility(View.INVISIBLE);
				mThumbnailShadow1.setVisibility(View.VISIBLE);

				// Reset lets the same animation object run again on later clicks.
				animation.reset();
				startAnimation(animation);
				break;
			}
		}
	}

	/**
	 * Reuses a task already registered for this content URL, otherwise asks ServiceManager for a
	 * new one with this item as listener, then shows the pause state.
	 */
	public void Download_Start()
	{
		IPLog.d(TAG, "DOWNLOAD START : " + mBook.getId());

		// check for old task
		ServiceManager.DownloadFileTask oldTask = ServiceManager.getInstance().getTaskIfExisted(ServiceManager.getInstance().getURL(mBook.mContentUri));
		if (oldTask != null)
			mDownloadTask = oldTask;
		else
			mDownloadTask = ServiceManager.getInstance().requestDownloadFile(ServiceManager.getInstance().getURL(mBook.mContentUri), mBook.getContentDownloadFile(), this);
		mDownloadButton.setBackgroundResource(R.drawable.btn_pause_yellow);
		mDownloadState = STATE_PAUSE;
		mDownloadQuit.setVisibility(View.VISIBLE);
		mProgress.setVisibility(View.VISIBLE);
	}

	// pause downloading
	public void Download_Pause()
	{
		// Cancels and forgets the task; the partial file stays on disk, which refresh reads as the
		// retry state.
		if (mDownloadTask != null)
			mDownloadTask.cancel(false);
		mDownloadTask = null;
		mDownloadButton.setBackgroundResource(R.drawable.btn_retry_yellow);
		mDownloadState = STATE_RETRY;
		mDownloadQuit.setVisibility(View.VISIBLE);
		mProgress.setVisibility(View.VISIBLE);
	}

	/**
	 * Rebuilds the button state after a redraw: a live task for this URL is adopted and its
	 * callbacks redirected here, while a missing or cancelled task means retry.
	 */
	public void Download_Check_Advanced()
	{
		if (mDownloadTask == null)
		{
			ServiceManager.DownloadFileTask oldTask = ServiceManager.getInstance().getTaskIfExisted(ServiceManager.getInstance().getURL(mBook.mContentUri));
			if (oldTask != null && !oldTask.isCancelled())
			{
				oldTask.mListener = this;
				mDownloadTask = oldTask;
			}
		}

		if (mDownloadTask != null)
		{
			// if old task is running, set back to pause state
			mDownloadButton.setBackgroundResource(R.drawable.btn_pause_yellow);
			mDownloadState = STATE_PAUSE;
		}
		else
		{
			// else set to retry state
			mDownloadButton.setBackgroundResource(R.drawable.btn_retry_yellow);
			mDownloadState = STATE_RETRY;
			// Download fills the first half of the bar: bytes on disk over expected size times 50,
			// so 3,000,000 of 6,000,000 bytes shows 25. The division is in float, so a zero size
			// gives infinity or NaN rather than throwing.
			float percent = (float) mBook.getContentDownloadFile().length() / mBook.mBookContentSize;
			percent *= 50.0f;
			mProgress.setPercentage(percent);
			mDownloadQuit.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Looks up a running unpack task by book id before creating one that extracts the content file
	 * into the book's base directory.
	 */
	public void Unpack_Start()
	{
		// check for old task
		ServiceManager.UnpackFileTask oldTask = ServiceManager.getInstance().getUnpackTaskIfExisted(mBook.getId());
		if (oldTask != null)
			mUnpackTask = oldTask;
		else
			mUnpackTask = ServiceManager.getInstance().requestUnpackFile(mBook.getId(), mBook.getBaseDirectory(), mBook.getContentDownloadFile(), this);

		mDownloadButton.setBackgroundResource(R.drawable.btn_pause_yellow);
		mUnpackState = STATE_PAUSE;
		mDownloadQuit.setVisibility(View.VISIBLE);
		mProgress.setVisibility(View.VISIBLE);
	}

	// pause unpacking
	public void Unpack_Pause()
	{
		if (mUnpackTask != null)
			mUnpackTask.cancel(false);
		mUnpackTask = null;
		mDownloadButton.setBackgroundResource(R.drawable.btn_retry_yellow);
		mUnpackState = STATE_RETRY;
		mDownloadQuit.setVisibility(View.VISIBLE);
		mProgress.setVisibility(View.VISIBLE);
	}

	/**
	 * Same recovery as Download_Check_Advanced for unpacking; a retry shows the bar at 50, the
	 * point where the download half ends.
	 */
	public void Unpack_Check_Advanced()
	{
		if (mUnpackTask == null)
		{
			ServiceManager.UnpackFileTask oldTask = ServiceManager.getInstance().getUnpackTaskIfExisted(mBook.getId());
			if (oldTask != null && !oldTask.isCancelled())
			{
				oldTask.mListener = this;
				mUnpackTask = oldTask;
			}
		}

		if (mUnpackTask != null)
		{
			// if old task is running, set back to pause state
			mDownloadButton.setBackgroundResource(R.drawable.btn_pause_yellow);
			mUnpackState = STATE_PAUSE;
		}
		else
		{
			// else set to retry state
			mDownloadButton.setBackgroundResource(R.drawable.btn_retry_yellow);
			mUnpackState = STATE_RETRY;
			mProgress.setPercentage(50.0f);
			mDownloadQuit.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Runs after the select animation: the item hides itself, swaps the shadows back and then
	 * hands itself to the context if it implements OnBookItemClicked.
	 */
	@Override
	protected void onAnimationEnd()
	{
		super.onAnimationEnd();
		setVisibility(View.INVISIBLE);
		mThumbnailShadow1.setVisibility(View.INVISIBLE);
		mThumbnailShadow.setVisibility(View.VISIBLE);

		if (getContext() instanceof OnBookItemClicked)
			((OnBookItemClicked) getContext()).OnBookItemClicked(this);
	}

	public static interface OnBookItemClicked
	{
		public void OnBookItemClicked(IPCBookShelfItem book);
	}

	public static interface OnRequestVideo
	{
		public void requestVideo(String groupId);
	}

	public boolean isVideoItem()
	{
		return isVideoItem;
	}

	// DOWNLOAD
	@Override
	public void bookStartDownload(float percentage, int contentSize)
	{
		mProgress.setPercentage(percentage);
		// A larger reported size is stored and persisted, so later partial-file progress in
		// Download_Check_Advanced divides by it.
		if (contentSize > mBook.mBookContentSize)
		{
			mBook.mBookContentSize = contentSize;
			BookManager.getInstance().updateBook(mBook);
		}
	}

	@Override
	public void bookDownloadUpdateProgress(float percent)
	{
		mProgress.setPercentage(percent);
	}

	@Override
	public void bookFinishDownload()
	{
		// Download done: the task is released, the downloaded flag persisted, and unpacking begins
		// at once.
		ServiceManager.getInstance().removeDownloadTask(mDownloadTask);
		mDownloadTask = null;
		IPLog.d(TAG, "bookFinishDownload " + mBook.getContentDownloadFile().getAbsolutePath());
		mBook.mBookDownloaded = true;
		BookManager.getInstance().updateBook(mBook);
		Unpack_Start();
	}

	@Override
	public void bookStopDownload()
	{
		IPLog.d(TAG, "bookStopDownload ");
		// The redraw is queued before the task is stopped and cleared; on the handler it shows the
		// offline toast if needed and rebuilds the retry state.
		mHandler.sendMessage(Message.obtain(mHandler, MSG_REFRESH_ERROR, this));
		ServiceManager.getInstance().stopDownloadTask(mDownloadTask);
		mDownloadTask = null;
	}

	@Override
	public void bookStartUnpack(float percentage, int contentSize)
	{
		// The unpacking flag is persisted, and the bar jumps to 50, the start of the unpack half.
		mBook.mBookUnpacking = true;
		BookManager.getInstance().updateBook(mBook);
		mProgress.setPercentage(50.0f);
	}

	@Override
	public void bookUnpackUpdateProgress(float percent)
	{
		mProgress.setPercentage(percent);
	}

	@Override
	public void bookFinishUnpack()
	{
		ServiceManager.getInstance().removeUnpackTask(mUnpackTask);
		mUnpackTask = null;
		IPLog.d(TAG, "bookFinishUnpack " + mBook.getContentDownloadFile().getAbsolutePath());
		mBook.mBookUnpacked = true;
		mBook.mBookUnpacking = false;
		// The new version becomes the installed one and readBookData runs before saving, so the
		// queued refresh finds the book unpacked and hides the download view.
		mBook.mBookVersion = mBook.mBookNewVersion;
		mBook.readBookData();
		BookManager.getInstance().updateBook(mBook);
		mHandler.sendMessage(Message.obtain(mHandler, MSG_REFRESH, this));
	}

	@Override
	public void bookErrorUnpack()
	{
		ServiceManager.getInstance().removeUnpackTask(mUnpackTask);
		mUnpackTask = null;
		// Clearing downloaded and unpacked sends refresh back to the download branch; the content
		// file is not deleted here, so it takes the partial-file retry path.
		mBook.mBookDownloaded = false;
		mBook.mBookUnpacked = false;
		mBook.mBookUnpacking = false;

		BookManager.getInstance().updateBook(mBook);
		mHandler.sendMessage(Message.obtain(mHandler, MSG_REFRESH, this));
	}

	@Override
	public void bookStopUnpack()
	{
		IPLog.d(TAG, "bookStopUnpack ");
		mHandler.sendMessage(Message.obtain(mHandler, MSG_REFRESH_ERROR, this));
		ServiceManager.getInstance().stopUnpackTask(mUnpackTask);
		mUnpackTask = null;
	}

	/**
	 * Inner class so it can reach getContext(); it keeps its own Book reference, so the cover is
	 * saved for the book that started the load even if the item is rebound.
	 */
	private class PicassoCallback implements com.squareup.picasso.Callback
	{
		Uri mUri;
		Book mBook;

		public PicassoCallback(Uri uri, Book book)
		{
			mUri = uri;
			mBook = book;
		}

		@Override
		public void onSuccess()
		{
			Picasso.with(getContext()).load(mUri).into(new BookManager.SaveCoverToDiskTarget(mBook));
		}

		@Override
		public void onError()
		{
			// A failed remote load leaves the thumbnail as Picasso left it and saves nothing.
			return;
		}

	}

	public void setGroupId(String groupId)
	{
		mGroupId = groupId;
	}
}

/*
 * Builds one book page as a vertical ScrollView, sizing its content layout to the scaled screen
 * and filling it from an XmlPage: a background image, one IPCPageObject per XmlObject, an optional
 * overlay bar, then one IPCPageText per XmlText. Clicks and full-page playback become messages on
 * a single static Handler shared by every page; each message carries the target page, and usually
 * the child view, so the handler can reach instance state. While a page is paused, the handler
 * parks arriving messages by type in mPausedMessages, and resumePlayingText re-sends them. Text
 * completion callbacks chain to the next text in read-to-me mode, or end the page through the
 * activity's onPlayAllTextOnCurrentPageDone.
 */
package com.obdeto.app.control;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.obdeto.app.R;
import com.obdeto.app.model.Book;
import com.obdeto.app.model.PageVoiceRecord;
import com.obdeto.app.model.xml.XmlObject;
import com.obdeto.app.model.xml.XmlPage;
import com.obdeto.app.model.xml.XmlText;
import com.obdeto.app.screen.ReadingScreenActivity;
import com.obdeto.app.util.FileUtils;
import com.obdeto.app.util.IPLog;
import com.obdeto.app.util.ScreenUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class IPCPageScreen extends ScrollView implements View.OnClickListener, IPCPageText.OnPlayTextCompletionListenser {

    private static final String TAG = "PageScreen";
    private XmlPage mPage;
    private ReadingScreenActivity mContext;
    private Book mBook;

    private RelativeLayout mPageContent;
    private List<IPCPageObject> mObjectItems;
    private List<IPCPageText> mTextItems;

    private ImageView mImageBackground;

    /**
     * Gap between the six image switches of a clicked object, and the wait before the first one.
     */
    private static final int OBJECT_ANIMATION_DELAY_TIME = 400;
    /**
     * Wait before the activity is told the page is done when read-my-voice mode finds no recording
     * for this page.
     */
    private static final int PAGE_SWITCH_DELAY_TIME = 3000;

    /**
     * Pause between one text finishing and the next one starting during a full-page read-to-me
     * play.
     */
    private static final int TEXT_PLAY_DELAY_TIME = 100;

    /**
     * True only between playAllText and the end or stop of that play; onPlayTextCompleted chains
     * to the next text only while it is set.
     */
    private Boolean onFullPlay = false;
    /**
     * Text block currently playing in read-to-me mode; it is stopped before another starts and
     * cleared on each completion.
     */
    private IPCPageText mCurrentPlayTextItem;
    /**
     * Player for the page's recorded voice, used only in read-my-voice mode; it is released before
     * a new one is created.
     */
    private MediaPlayer mPlayer;

    private Boolean onPause = false;
    /**
     * Messages the handler parked while paused, keyed by message type, so at most one of each type
     * is kept and a later one replaces an earlier one.
     */
    private SparseArray<Message> mPausedMessages;

    public IPCPageScreen(ReadingScreenActivity context, AttributeSet attrs) {
        super(context, attrs);
        mObjectItems = new ArrayList<>();
        mTextItems = new ArrayList<>();
        mPausedMessages = new SparseArray<>();
        initView();
    }

    public IPCPageScreen(ReadingScreenActivity context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mObjectItems = new ArrayList<>();
        mTextItems = new ArrayList<>();
        mPausedMessages = new SparseArray<>();
        initView();
    }

    public IPCPageScreen(ReadingScreenActivity context, XmlPage page, Book book) {
        super(context);
        mObjectItems = new ArrayList<>();
        mTextItems = new ArrayList<>();
        mPausedMessages = new SparseArray<>();

        // These fields must be set before initView, because it reads mPage, mBook and mContext.
        mPage = page;
        mContext = context;
        mBook = book;

        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.page_layout, this);
        // Keeps user drags from scrolling the page; scrollTo and smoothScrollTo calls in this
        // class still move it.
        mScrollable = false;

        mPageContent = (RelativeLayout) findViewById(R.id.page_content);
        mImageBackground = (ImageView) findViewById(R.id.img_background);

        ViewGroup.LayoutParams params = mPageContent.getLayoutParams();

        // Falls back to FrameLayout params when the inflated content has none, then forces both
        // sizes to the scaled screen.
        if (params == null) {
            params = new FrameLayout.LayoutParams(ScreenUtil.scaledScreenWidth, ScreenUtil.scaledScreenHeight);
        }

        params.width = ScreenUtil.scaledScreenWidth;
        params.height = ScreenUtil.scaledScreenHeight;

        mPageContent.setLayoutParams(params);

        setBackgroundImage(FileUtils.getImageFilePath(mPage.mPicture, mBook.getBaseDirectory()));

        // objects
        for (XmlObject xmlObject : mPage.mObjects) {
            IPCPageObject pageObject = new IPCPageObject(mContext, xmlObject, mBook);
            mPageContent.addView(pageObject);
            mObjectItems.add(pageObject);
            pageObject.setOnClickListener(this);
        }

        if (mBook.isTextWrapper()) {
            View bar = new View(mContext);
            bar.setBackgroundColor(getResources().getColor(R.color.white_overlay));
            // The band is given in base-screen coordinates across the full base width, and
            // transformScreen converts it to the scaled screen before it becomes the bar's size
            // and margins.
            Rect rect = new Rect(0, 63, ScreenUtil.BASE_SCREEN_WIDTH, 140);
            rect = ScreenUtil.transformScreen(rect);
            RelativeLayout.LayoutParams barParams = new RelativeLayout.LayoutParams(rect.width(), rect.height());

            barParams.topMargin = rect.top;
            barParams.leftMargin = rect.left;

            bar.setLayoutParams(barParams);
            IPLog.d(TAG, "have text wrapper " + rect.toString());
            mPageContent.addView(bar);
        }

        // Texts are added after the objects and the bar, so they are drawn above them.
        for (XmlText xmlText : mPage.mTexts) {
            IPCPageText pageText = new IPCPageText(mContext, xmlText, mPage, mBook);
            mPageContent.addView(pageText);
            mTextItems.add(pageText);
            pageText.setOnClickListener(this);
            pageText.setListener(this);
        }
    }

    public void setBackgroundImage(String imagePath) {


        // setBackground exists only from Jelly Bean on; older devices use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mPageContent.setBackground(FileUtils.getDrawable(imagePath));
        } else {
            mPageContent.setBackgroundDrawable(FileUtils.getDrawable(imagePath));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        IPLog.d("Tag", "onMeasure");
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private boolean mScrollable;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false lets child views receive every touch, so taps reach objects and texts
        // instead of starting a scroll.
        if (!mScrollable) return false;
        else return super.onInterceptTouchEvent(ev);
    }

    private boolean isInitScrollPosition = false;

    @Override
    protected void onDraw(Canvas canvas) {
        // On the first draw only, the page jumps to the best Y position for its content; later
        // draws keep whatever scroll the user or playback set.
        if (!isInitScrollPosition) {
            scrollTo(0, ScreenUtil.findBestYPosition(mPage));
            isInitScrollPosition = true;
        }

        super.onDraw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        super.onLayout(changed, l, t, r, b);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
    }

    @Override
    public void onClick(View view) {

        IPLog.d(TAG, "On Click " + view.getClass().getSimpleName());

        if (view instanceof IPCPageObject) {

            IPLog.d(TAG, "Object clicked");

            IPCPageObject objectView = (IPCPageObject) view;

            // Scrolls the clicked object into view, starts its sound and video, then queues its
            // image animation with arg1 as a step counter from 0.
            smoothScrollTo(0, ScreenUtil.findBestYPosition(view));

            objectView.playSound();
            objectView.playVideo();

            Message msg = new Message();
            List list = new ArrayList();
            list.add(this);
            list.add(view);
            msg.obj = list;
            msg.arg1 = 0;
            msg.what = MSG_ANIMATE_OBJECT;

            mHandler.sendMessageDelayed(msg, OBJECT_ANIMATION_DELAY_TIME);
        } else if (view instanceof IPCPageText) {

            IPLog.d(TAG, "Text clicked");

            IPCPageText pageText = (IPCPageText) view;

            // A tapped text is queued with no delay; the handler decides from the reading mode
            // whether to read the text or play the page's recording.
            Message msg = new Message();
            msg.what = MSG_PLAY_TEXT;
            List list = new ArrayList();
            list.add(this);
            list.add(pageText);
            msg.obj = list;

            mHandler.sendMessage(msg);
        }


    }

    private static final int MSG_ANIMATE_OBJECT = 1;
    private static final int MSG_PLAY_TEXT = 2;
    private static final int MSG_TO_NEXT_PAGE = 3;

    /**
     * One handler, bound to the looper of the thread that first loads this class, serves every
     * page, so messages carry the page they belong to.
     */
    private static Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {

            switch (msg.what) {
                case MSG_ANIMATE_OBJECT:
                    IPLog.d(TAG, "object animated " + msg.arg1);

                    IPCPageScreen pageView = (IPCPageScreen) ((List) msg.obj).get(0);


                    // A paused page parks a copy, since the delivered message is recycled once
                    // handleMessage returns; the copy is re-sent by resumePlayingText.
                    if (pageView.onPause) {
                        IPLog.d(TAG, "on Pause ");
                        pageView.mPausedMessages.put(msg.what, Message.obtain(msg));
                        return;
                    }

                    IPCPageObject objectItem = (IPCPageObject) ((List) msg.obj).get(1);

                    objectItem.switchImage();

                    // Steps 0 through 5 each switch the image, giving six switches 400 ms apart:
                    // arg1 0 switches and queues 1, and so on, until arg1 5 switches and queues
                    // nothing.
                    if (msg.arg1 < 5) {
                        Message nextMsg = new Message();
                        nextMsg.what = msg.what;
                        nextMsg.arg1 = msg.arg1 + 1;
                        nextMsg.obj = msg.obj;
                        sendMessageDelayed(nextMsg, OBJECT_ANIMATION_DELAY_TIME);
                    }

                    break;

                case MSG_PLAY_TEXT:
                    pageView = (IPCPageScreen) ((List) msg.obj).get(0);

                    if (pageView.onPause) {
                        pageView.mPausedMessages.put(msg.what, Message.obtain(msg));
                        return;
                    }

                    // In read-to-me mode any text still playing is stopped first, so only one text
                    // sounds at a time and the new one starts from its first word.
                    if (pageView.mContext.getReadingMode() == ReadingScreenActivity.MODE_READ_TO_ME) {
                        if (pageView.mCurrentPlayTextItem != null) {
                            pageView.mCurrentPlayTextItem.stopPlay();
                        }
                        IPCPageText textItem = (IPCPageText) ((List) msg.obj).get(1);
                        textItem.startPlay(0);
                        pageView.mCurrentPlayTextItem = textItem;
                    } else if (pageView.mContext.getReadingMode() == ReadingScreenActivity.MODE_READ_MY_VOICE) {
                        IPCPageText textItem = (IPCPageText) ((List) msg.obj).get(1);

                        // In read-my-voice mode the tapped text only sets the scroll position; the
                        // whole page's recording plays, not that text alone.
                        int newYPos = ScreenUtil.findBestYPosition(textItem);
                        pageView.smoothScrollTo(0, newYPos);

                        pageView.playRecordedVoice();
                    }

                    break;

                case MSG_TO_NEXT_PAGE:
                    // This message carries the page itself as obj, not a list, as queued by
                    // playRecordedVoice.
                    pageView = (IPCPageScreen) msg.obj;
                    if (pageView.onPause) {
                        IPLog.d(TAG, "on Pause ");
                        pageView.mPausedMessages.put(msg.what, Message.obtain(msg));
                        return;
                    }

                    pageView.mContext.onPlayAllTextOnCurrentPageDone();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    protected void playVideo() {
    }

    protected void playRecordedVoice() {
        // Any earlier player is released first so a repeated call does not leave two recordings
        // playing.
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }

        PageVoiceRecord record = mContext.getPageRecord(mPage);
        if (record == null) {
            // With no recording the page still advances, after PAGE_SWITCH_DELAY_TIME, through
            // MSG_TO_NEXT_PAGE with this page as obj.
            mHandler.sendMessageDelayed(Message.obtain(mHandler, MSG_TO_NEXT_PAGE, this), PAGE_SWITCH_DELAY_TIME);
            return;
        }

        mPlayer = MediaPlayer.create(mContext, Uri.fromFile(new File(record.getPath())));
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // The recording covers the whole page, so completion reports the first text; in
                // this mode onPlayTextCompleted then ends the page when a full play is running.
                onPlayTextCompleted(mTextItems.get(0));
            }
        });
        mPlayer.start();
    }

    public void playAllText() {
        // A page without texts starts nothing and leaves onFullPlay false.
        if (mTextItems.size() == 0) return;

        Message msg = new Message();
        msg.what = MSG_PLAY_TEXT;
        List list = new ArrayList();
        list.add(this);
        list.add(mTextItems.get(0));
        msg.obj = list;

        // The first text is queued one second out; onFullPlay makes each completion queue the next
        // text.
        mHandler.sendMessageDelayed(msg, 1000);

        onFullPlay = true;
    }

    public void stopPlayingText() {
        // Clearing onFullPlay first keeps a completion fired by the stop from chaining to another
        // text.
        onFullPlay = false;

        if (mContext.getReadingMode() == ReadingScreenActivity.MODE_READ_MY_VOICE) {
            if (mPlayer != null) {
                mPlayer.release();
                mPlayer = null;
            }
        } else {
            if (mCurrentPlayTextItem != null) {
                mCurrentPlayTextItem.stopPlay();
                mCurrentPlayTextItem = null;
            }
        }

        // Without an object this removes MSG_PLAY_TEXT queued by every page on the shared handler,
        // while MSG_TO_NEXT_PAGE is removed only where obj is this page.
        mHandler.removeMessages(MSG_PLAY_TEXT);
        mHandler.removeMessages(MSG_TO_NEXT_PAGE, this);
    }

    public void pausePlayingText() {
        // Queued messages are not removed; the handler parks them while the flag is set, and the
        // old set is cleared so only messages from this pause are replayed.
        onPause = true;

        mPausedMessages.clear();

        if (mContext.getReadingMode() == ReadingScreenActivity.MODE_READ_MY_VOICE) {
            if (mPlayer != null && mPlayer.isPlaying()) {
                mPlayer.pause();
            }
        } else {
            if (mCurrentPlayTextItem != null)
                mCurrentPlayTextItem.pausePlay();
        }
    }

    public void removeOnPause() {
        // Clears the flag without re-sending any parked message.
        onPause = false;
    }

    public void resumePlayingText() {
        onPause = false;

        if (mContext.getReadingMode() == ReadingScreenActivity.MODE_READ_MY_VOICE) {
            // A paused recording continues where it stopped; with no player the page's play starts
            // again from the beginning.
            if (mPlayer != null) {
                mPlayer.start();
            } else {
                playAllText();
            }
        } else {
            // A text that was mid-play resumes on its own, while a text queued to play next was
            // parked and is re-sent just below.
            if (mCurrentPlayTextItem != null) {
                mCurrentPlayTextItem.resumePlay();
            } else if (mPausedMessages.get(MSG_PLAY_TEXT) == null && !mHandler.hasMessages(MSG_PLAY_TEXT)) {
                // no next text is waiting: play the page from its start
                playAllText();
            }

            Message msg;
            if ((msg = mPausedMessages.get(MSG_PLAY_TEXT)) != null) {
                msg.what = MSG_PLAY_TEXT;
                mHandler.sendMessage(msg);
            }
        }


        // Parked animation and page-end messages are re-sent at once, so any delay they still had
        // left is dropped.
        Message msg;
        if ((msg = mPausedMessages.get(MSG_ANIMATE_OBJECT)) != null) {
            IPLog.d(TAG, "resume playing animate object " + msg.arg1);
            mHandler.sendMessage(msg);
        }

        if ((msg = mPausedMessages.get(MSG_TO_NEXT_PAGE)) != null) {
            IPLog.d(TAG, "resume playing page " + msg.arg1);
            mHandler.sendMessage(msg);
        }

        // Cleared so a later resume does not replay these messages again.
        mPausedMessages.clear();
    }

    @Override
    public void onPlayTextCompleted(IPCPageText curPageText) {
        // The position in mTextItems selects the next text; with three texts, completing index 1
        // queues index 2, and completing index 2 fails index < 2 and ends the page.
        int index = mTextItems.indexOf(curPageText);

        if (onFullPlay && (mContext.getReadingMode() == ReadingScreenActivity.MODE_READ_TO_ME || mContext.getReadingMode() == ReadingScreenActivity.MODE_READ_MY_VOICE)) {
            if (mContext.getReadingMode() == ReadingScreenActivity.MODE_READ_TO_ME && index < mTextItems.size() - 1) {
                Message msg = new Message();
                msg.what = MSG_PLAY_TEXT;
                List list = new ArrayList();
                list.add(this);
                list.add(mTextItems.get(index + 1));
                msg.obj = list;

                mHandler.sendMessageDelayed(msg, TEXT_PLAY_DELAY_TIME);
            } else {
                onFullPlay = false;
                mContext.onPlayAllTextOnCurrentPageDone();
            }
        }

        // Cleared on every completion, whether or not a full play is running.
        mCurrentPlayTextItem = null;
    }

}

/*
 * Shows one text block of a page as a flow of per-word TextViews placed at the text's bound
 * converted to screen coordinates, with a font size scaled to the screen height. startPlay plays
 * the block's sound file and drives word highlighting through a static Handler: each MSG_PLAY_TEXT
 * highlights the current word and queues the next after the difference of their word times.
 * pausePlay, resumePlay and stopPlay keep the player and the queued highlight steps in step. When
 * the sound ends, or cannot be played, highlights are cleared and the listener is told.
 */
package com.obdeto.app.control;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

import com.obdeto.app.App;
import com.obdeto.app.AppSettings;
import com.obdeto.app.R;
import com.obdeto.app.manager.FontManager;
import com.obdeto.app.model.Book;
import com.obdeto.app.model.xml.XmlPage;
import com.obdeto.app.model.xml.XmlText;
import com.obdeto.app.util.FileUtils;
import com.obdeto.app.util.IPLog;
import com.obdeto.app.util.ScreenUtil;
import com.wefika.flowlayout.FlowLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Text block laid out word by word; words are highlighted in turn while its sound plays.
 */
public class IPCPageText extends FlowLayout implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private static final String TAG = "IPCPageText";
    private XmlText mText;
    private XmlPage mPage;
    private Rect mRect;

    private Context mContext;

    /**
     * Read when the class loads, so the app context must already be available before the first
     * IPCPageText is used.
     */
    private static final int TEXT_MARGIN = App.getAppContext().getResources().getDimensionPixelSize(R.dimen.text_margin);
    private List<TextView> mWordItems;

    private int screenWidth;
    private int screenHeight;
    private float screenDensity;
    private float screenHeightDp;
    private float deviceFontScale;

    private Book mBook;

    public IPCPageText(Context context, XmlText text, XmlPage page, Book book) {
        super(context);

        mWordItems = new ArrayList<TextView>();
        mContext = context;

        DisplayMetrics metrics = new DisplayMetrics();

        WindowManager windowManager = ((Activity) context).getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        display.getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        screenDensity = getResources().getDisplayMetrics().density;
        screenHeightDp = screenHeight / screenDensity;
        // Font size is scaled by screen height in dp over 950: a 1900 px tall screen at density
        // 2.0 is 950 dp, giving 1.0, so a font size of 20 stays 20 dip.
        deviceFontScale = screenHeightDp / 950f;

        IPLog.d(TAG, "width:" + screenWidth + " height: " + screenHeight + " scale: " + deviceFontScale);
        IPLog.d(TAG, "density: " + screenDensity + " heightDP:" + screenHeightDp + " scale: " + deviceFontScale);

        setGravity(Gravity.TOP | Gravity.START);

        mText = text;
        mPage = page;
        mBook = book;

        mRect = mText.getBound();

        mRect = ScreenUtil.transformScreen(mRect);

        LayoutParams params = new LayoutParams(mRect.width(), mRect.height());
        params.leftMargin = mRect.left;
        params.topMargin = mRect.top;

        IPLog.i(TAG, "construct IPCPageText " + mRect.toString());


        setLayoutParams(params);

        for (XmlText.Word word : mText.mWords) {
            TextView wordView = new TextView(context);

            LayoutParams p = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            p.rightMargin = p.leftMargin = TEXT_MARGIN;
            // A word containing a newline is tagged with AppSettings.LINE_BREAK and shown with its
            // first newline removed.
            boolean isLineBreak = word.mText.indexOf('\n') != -1;

            wordView.setLayoutParams(p);
            wordView.setText(word.mText);
            wordView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mText.getFontSize() * deviceFontScale);
            wordView.setTextColor(mText.getTextColor());
            wordView.setTextScaleX(0.9f);
            wordView.setTypeface(FontManager.getTypeface(mText.getFontName()));
            wordView.setBackgroundResource(R.drawable.bkg_normal);

            if (isLineBreak) {
                wordView.setTag(AppSettings.LINE_BREAK);
                wordView.setText(word.mText.replaceFirst("\n", ""));
            }

            // Only word views are added, so child index and word index match, which setHighlight
            // relies on.
            addView(wordView);
            mWordItems.add(wordView);
        }
    }

    /**
     * Told when the sound finishes, errors, or its file is missing or a directory.
     */
    private OnPlayTextCompletionListenser mListener;

    public void setListener(OnPlayTextCompletionListenser l) {
        mListener = l;
    }

    @Override
    public void setBackground(Drawable background) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            super.setBackground(background);
        } else {
            super.setBackgroundDrawable(background);
        }
    }

    /**
     * Index of the word the next MSG_PLAY_TEXT will highlight; the handler advances it when it
     * queues the next step.
     */
    private int mCurrentWordIndex = 0;


    /**
     * Shared by every text block, so each message carries its block as obj, and
     * removeMessages(MSG_PLAY_TEXT) clears steps queued by all blocks.
     */
    private static Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {

            switch (msg.what) {
                case MSG_PLAY_TEXT:
                    IPCPageText pageText = (IPCPageText) msg.obj;

                    pageText.setHighlight(pageText.mCurrentWordIndex);

                    // With word times 0, 500 and 1200 ms, the handler highlights word 0 and waits
                    // 500, highlights word 1 and waits 700, then highlights word 2 and stops,
                    // because it is the last word.
                    if (pageText.mCurrentWordIndex < pageText.mText.mWords.size() - 1) {
                        XmlText.Word nextWord = pageText.mText.mWords.get(pageText.mCurrentWordIndex + 1);

                        int cur = pageText.mText.mWords.get(pageText.mCurrentWordIndex).getWordTime();
                        int next = nextWord.getWordTime();

                        int delay = next - cur;

                        Message nextMsg = new Message();
                        // The index moves ahead as soon as the next step is queued, so during a
                        // pause it names the word still waiting to be highlighted.
                        pageText.mCurrentWordIndex++;
                        nextMsg.what = msg.what;
                        nextMsg.obj = msg.obj;

                        sendMessageDelayed(nextMsg, delay);
                    }

                    break;
            }
            super.handleMessage(msg);
        }
    };

    private static final int MSG_PLAY_TEXT = 1;

    private void setHighlight(int index) {
        removeAllHighlight();
        // Every other word is reset first, so only one word shows a highlight; the style depends
        // on the highlighting setting.
        if (AppSettings.getHighlighting())
            getChildAt(index).setBackgroundResource(R.drawable.bkg_highlighted);
        else
            getChildAt(index).setBackgroundResource(R.drawable.bkg_highlighted_transparent);
    }

    private void removeAllHighlight() {
        for (int i = 0; i < getChildCount(); i++)
            getChildAt(i).setBackgroundResource(R.drawable.bkg_normal);
    }

    MediaPlayer mp;

    public void startPlay(int startIndex) {
        // An empty sound name does nothing and does not notify the listener.
        if (!"".equals(mText.getSound())) {
            String sound = FileUtils.getFilePath(mText.getSound(), mBook.getBaseDirectory());

            boolean isSoundValid = FileUtils.fileExists(sound) && !FileUtils.fileIsDir(sound);

            if (isSoundValid) {
                mp = MediaPlayer.create(mContext,
                        Uri.fromFile(FileUtils.createFileFromAssetFile(sound)));
                mp.setOnCompletionListener(this);
                mp.setOnErrorListener(this);
                mp.start();
                IPLog.d("MEDIA_PLAYER", "CREATE");

                Message msg = new Message();
                msg.what = MSG_PLAY_TEXT;
                msg.obj = this;

                mCurrentWordIndex = startIndex;
                // Word times are offsets from the start of the sound, so the first highlight waits
                // the start word's own time.
                mHandler.sendMessageDelayed(msg, mText.mWords.get(startIndex).getWordTime());
            } else {
                // A missing or directory sound file reports completion at once so a page play
                // moves on.
                if (mListener != null) {
                    mListener.onPlayTextCompleted(this);
                }
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The listener is told before the finished player is released; the parameter shadows the
        // field, which is cleared here.
        removeAllHighlight();

        if (mListener != null) {
            mListener.onPlayTextCompleted(this);
        }


        if (mp != null) {
            mp.release();
            this.mp = null;
            IPLog.d("MEDIA_PLAYER", "RELEASE AFTER COMPLETION");
        }
    }

    // Play pause option
    public void stopPlay() {
        // stop is called only while playing; the player is then released either way, and the
        // listener is not told.
        if (mp != null) {
            if (mp.isPlaying()) {
                mp.stop();
                IPLog.d("MEDIA_PLAYER", "FORCE STOP");
            }
            mp.release();
            IPLog.d("MEDIA_PLAYER", "RELEASE AFTER FORCED STOP");
        }

        mp = null;
        mHandler.removeMessages(MSG_PLAY_TEXT);
        removeAllHighlight();
    }

    public void pausePlay() {
        if (mp != null)
            mp.pause();

        // Queued highlight steps are dropped; mCurrentWordIndex still names the next word for
        // resumePlay.
        mHandler.removeMessages(MSG_PLAY_TEXT);
    }

    public void resumePlay() {
        if (mp != null) {
            if (mCurrentWordIndex < mText.mWords.size()) {
                // The delay is the time left until the pending word's start: word time 1200 at
                // position 900 gives 300 ms, and a negative result is treated by Handler as zero.
                int delay = mText.mWords.get(mCurrentWordIndex).getWordTime() - mp.getCurrentPosition();

                Message msg = new Message();
                msg.what = MSG_PLAY_TEXT;
                msg.obj = this;

                mHandler.sendMessageDelayed(msg, delay);
            }
            mp.start();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning false makes MediaPlayer call onCompletion, so an error ends the text through
        // the normal completion path.
        return false;
    }

    /**
     * Implemented by the owning page to learn when a text block is done and chain the next one.
     */
    public interface OnPlayTextCompletionListenser {
        public void onPlayTextCompleted(IPCPageText curPlaying);

    }

}

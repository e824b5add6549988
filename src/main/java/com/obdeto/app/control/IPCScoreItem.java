/*
 * Shows one book in the score list: its thumbnail, the user's score, and a play button whose
 * artwork depends on whether the book has been read. The thumbnail size comes from
 * getThumbnailSize, which derives a four-per-row size from the parent width and caches it in
 * static fields shared by all items. A tap on the play button reaches the hosting Context, when
 * that Context is an OnClickListener, with this item as the view, so the host can call getBook.
 */
package com.obdeto.app.control;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdeto.app.App;
import com.obdeto.app.R;
import com.obdeto.app.model.Book;
import com.obdeto.app.util.IPLog;
import com.squareup.picasso.Picasso;

import java.io.File;

public class IPCScoreItem extends RelativeLayout implements View.OnClickListener {

    private static final String TAG = "IPCScoreItem";
    /**
     * Cache key for the static size. It starts at 0, so a first call with width 0 returns a 0 by 0
     * rect without computing anything.
     */
    private static int mParentWidth;
    private static int mCachedItemWidth;
    private static int mCachedItemHeight;
    private Book mBook;

    private ImageView mThumbnailImage;
    private ImageView mThumbnailShadow;
    private TextView mTextScore;
    private Button mButtonPlay;

    public IPCScoreItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public IPCScoreItem(Context context) {
        super(context);
        initView(context);

    }

    public IPCScoreItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {

        LayoutInflater.from(context).inflate(R.layout.score_item, this);
        // Turns off the click sound for this item view.
        setSoundEffectsEnabled(false);
        mThumbnailImage = (ImageView) findViewById(R.id.book_shelf_item_thumbnail);
        mThumbnailShadow = (ImageView) findViewById(R.id.book_shelf_item_shadow);
        mTextScore = (TextView) findViewById(R.id.score_item_score);

        mButtonPlay = (Button) findViewById(R.id.btn_play_question_time);
        mButtonPlay.setOnClickListener(this);

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    public void setBook(Book b) {
        mBook = b;
        // Completed books show the score as a percentage and a replay button, with yellow styling
        // only at exactly 100. Other books hide the score and show a start button.
        if (mBook.isUserReadCompleted()) {
            mTextScore.setText(mBook.getUserScore() + "%");
            if (mBook.getUserScore() == 100) {
                mTextScore.setBackgroundResource(R.drawable.bkg_white_box_yellow_curve_border);
                mTextScore.setTextColor(getContext().getResources().getColor(R.color.yellow));
            }
            mButtonPlay.setBackgroundResource(R.drawable.btn_text_replay);
        } else {
            mTextScore.setVisibility(GONE);
            mButtonPlay.setBackgroundResource(R.drawable.btn_text_let_do_it);
        }

    }

    public Book getBook() {
        return mBook;
    }

    public void setThumbnailImage(String path) {
        IPLog.d(TAG, "setThumbnailImage " + path);
        // Picasso loads the file off the main thread and sets the image into the thumbnail when it
        // is ready.
        Picasso.with(getContext()).load(new File(path)).into(mThumbnailImage);
    }


    public void setThumbnailImage(Drawable thumbnail) {
        mThumbnailImage.setImageDrawable(thumbnail);
    }

    /**
     * Resizes only the thumbnail view, using the shared cached size for this parent width.
     */
    public void updateThumbnailSize(int parentWidth) {

        Rect r = IPCScoreItem.getThumbnailSize(parentWidth);
        ViewGroup.LayoutParams lp = mThumbnailImage.getLayoutParams();
        lp.width = r.width();
        lp.height = r.height();
        mThumbnailImage.setLayoutParams(lp);
    }

    public ImageView getThumbnailView() {
        return mThumbnailImage;
    }

    public static Rect getThumbnailSize(int parentWidth) {
        // Returns the cached values when the width matches the last one computed.
        if (mParentWidth == parentWidth) {
            return new Rect(0, 0, mCachedItemWidth, mCachedItemHeight);
        }

        // The usable width is the parent width minus left and right padding, the video item width
        // and the shadow width.
        int totalWidth = parentWidth;
        totalWidth -= App.getAppContext().getResources().getDimensionPixelSize(R.dimen.shelf_item_padding_left);
        totalWidth -= App.getAppContext().getResources().getDimensionPixelSize(R.dimen.shelf_item_padding_right);
        totalWidth -= App.getAppContext().getResources().getDimensionPixelSize(R.dimen.shelf_video_item_width);
        totalWidth -= App.getAppContext().getResources().getDimensionPixelSize(R.dimen.shelf_item_shadow_width);
        IPLog.d(TAG, "Usable width " + totalWidth);

        int margin = App.getAppContext().getResources().getDimensionPixelSize(R.dimen.shelf_item_original_gap);
        float scale = ((float) App.getAppContext().getResources().getDimensionPixelSize(R.dimen.shelf_item_original_height))
                / ((float) App.getAppContext().getResources().getDimensionPixelSize(R.dimen.shelf_item_original_width));

        // Four items share the usable width, each giving up one gap. Example: parent 1000,
        // paddings 20 and 20, video 160 and shadow 0 leave 800, and 800 / 4 - 10 gives 190 wide.
        // An original of 300 high by 200 wide gives scale 1.5, so the height is 285. Integer math
        // drops remainders.
        mCachedItemWidth = totalWidth / 4 - margin;
        mCachedItemHeight = (int) (scale * mCachedItemWidth);

        mParentWidth = parentWidth;

        return new Rect(0, 0, mCachedItemWidth, mCachedItemHeight);
    }

    @Override
    public void onClick(View v) {
        // Passes this item rather than the button, so the host can tell which book was chosen.
        if (getContext() instanceof OnClickListener) {
            ((OnClickListener) getContext()).onClick(this);
        }
    }
}

/*
 * Shows one book's cover with read, learning-goals and exit buttons. Every constructor inflates
 * the layout into this view and wires the buttons to the hosting context when the context is a
 * click listener. setBook switches between a locked state and an unlocked state. In the locked
 * state the overlay shows, both action buttons are disabled and the cover comes from the
 * downloaded cover file. In the unlocked state the popup image comes from the book's directory and
 * the buttons are enabled.
 */
package com.obdeto.app.control;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obdeto.app.R;
import com.obdeto.app.model.Book;
import com.obdeto.app.util.FileUtils;
import com.obdeto.app.util.IPLog;

import java.io.IOException;
import java.io.InputStream;

public class IPCBookPopup extends RelativeLayout {

    private static final String TAG = "IPCBookPopup";

    private ImageView mBookCover;
    private Button mReadButton;
    private Button mLearningButton;
    private Button mExitButton;
    private View mLockedView;

    private Book mBook;

    public IPCBookPopup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    public IPCBookPopup(Context context) {
        super(context);
        initView(context);
    }

    public IPCBookPopup(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the layout's views become children of this view, which the
        // findViewById calls below rely on.
        inflater.inflate(R.layout.book_popup, this, true);

        mBookCover = (ImageView) findViewById(R.id.book_popup_img);
        mReadButton = (Button) findViewById(R.id.btn_read);
        mLearningButton = (Button) findViewById(R.id.btn_learning_goals);
        mExitButton = (Button) findViewById(R.id.btn_exit);
        mLockedView = findViewById(R.id.locked_view);

        // Clicks go to the context only if it implements OnClickListener; otherwise the buttons
        // get no listener. All three share one listener, which must tell them apart by view id.
        if (context instanceof View.OnClickListener) {
            mExitButton.setOnClickListener((View.OnClickListener) context);
            mReadButton.setOnClickListener((View.OnClickListener) context);
            mLearningButton.setOnClickListener((View.OnClickListener) context);
        }
    }

    public void setBook(Book book) {
        // Setting the same instance again returns without reloading the cover or the button state.
        if (book == mBook) {
            return;
        }
        mBook = book;
        try {
            if (mBook.isLocked()) {
                mLockedView.setVisibility(VISIBLE);
                mReadButton.setEnabled(false);
                mLearningButton.setEnabled(false);

                // read file
                InputStream ims = FileUtils.getFileInputStream(mBook.getCoverDownloadLocation());
                Drawable d = Drawable.createFromStream(ims, null);
                ims.close();

                mBookCover.setImageDrawable(d);

            } else {

                // With no cover name the path is empty instead of being built from the base
                // directory.
                String imagePath = mBook.getCover() != null && mBook.getCover().length() > 0 ?
                        FileUtils.getImagePopup(mBook.getCover(), mBook.getBaseDirectory()) : "";

                if (FileUtils.fileExists(imagePath)) {
                    InputStream is = FileUtils.getFileInputStream(imagePath);
                    Drawable d = Drawable.createFromStream(is, null);
                    is.close();
                    mBookCover.setImageDrawable(d);
                } else {
                    mBookCover.setImageDrawable(null);
                }

                mLockedView.setVisibility(GONE);
                mReadButton.setEnabled(true);
                mLearningButton.setEnabled(true);
            }
        } catch(IOException ex) {
            // Failures are only logged, and state set before the failure stays. For example, the
            // locked overlay and disabled buttons remain while the cover is unchanged.
            IPLog.e(TAG, "Error", ex);
        }
    }

    public Book getBook() {
        return mBook;
    }
}

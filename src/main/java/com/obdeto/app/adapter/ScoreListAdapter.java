/*
 * Shows a list of books as grid rows of four slots for a list view. The constructor copies the
 * given books into the adapter's own list. getCount turns the book count into a row count, and
 * getView fills one row's slots from the matching stretch of that list. A cover comes from the
 * downloaded file when it is present and current; otherwise Picasso fetches it from the service
 * URL into the thumbnail. On success, PicassoCallback loads the same URI again into a BookManager
 * target for that book.
 */
package com.obdeto.app.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.obdeto.app.control.IPCScoreItem;
import com.obdeto.app.control.IPCScoreRowItem;
import com.obdeto.app.manager.BookManager;
import com.obdeto.app.manager.ServiceManager;
import com.obdeto.app.model.Book;
import com.obdeto.app.util.FileUtils;
import com.obdeto.app.util.IPLog;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ScoreListAdapter extends BaseAdapter {
    
    private static final String TAG = "BookShelfAdapter";

    /**
     * Books per row; getCount and getView both derive row counts and slot indices from it.
     */
    private static final int NUMBER_ITEM_PER_ROW = 4;

    private Context mContext;
    /**
     * A separate list that the constructor fills element by element, so later adds or removes on
     * the caller's list don't show here.
     */
    private List<Book> mBooks = new ArrayList<Book>();

    public ScoreListAdapter(Context context, List<Book> scoreList) {
        mContext = context;
        mBooks.clear();
        // A null list leaves the adapter empty, so getCount returns 0.
        if (scoreList == null) {
            return;
        }
        for (Book book: scoreList) {
            mBooks.add(book);
        }
    }

    @Override
    public int getCount() {
        IPLog.d(TAG, "getCount " + mBooks.size() + " " + Math.ceil(mBooks.size()/(float)NUMBER_ITEM_PER_ROW));
        // Rounds up so a partial last row is still shown: 9 books give ceil(9 / 4.0) = 3 rows.
        return (int)Math.ceil(mBooks.size()/(float)NUMBER_ITEM_PER_ROW);
    }

    @Override
    public Object getItem(int i) {
        return mBooks.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        // A recycled view that isn't a row can't be refilled, so a fresh row is built.
        if (!(v instanceof IPCScoreRowItem)) {
            v = new IPCScoreRowItem(mContext, parent);
        }
        IPLog.d(TAG, "get View " + parent.getWidth());
        IPCScoreItem itemView;
        IPCScoreRowItem rowView = (IPCScoreRowItem) v;

        // First book of this row, e.g. row 2 covers books 8 to 11.
        int bookIndex = position * NUMBER_ITEM_PER_ROW;
        for (int i = bookIndex; i < bookIndex + NUMBER_ITEM_PER_ROW; i++) {
            int itemViewIndex = i - bookIndex;
            itemView = rowView.getItem(itemViewIndex);
            // When the row has no slot at this index, it is grown by one and the slot is fetched
            // again.
            if (itemView == null) {
                rowView.addOneMoreItem();
                itemView = rowView.getItem(itemViewIndex);
            }

            // set the book data
            if (i < mBooks.size()) {
                Book book = mBooks.get(i);
                // Books that aren't downloaded or not completed keep their space as INVISIBLE, so
                // the row keeps its layout; slots past the end of the list are GONE.
                if (book.mBookDownloaded && book.isUserReadCompleted()) {
                    itemView.setVisibility(View.VISIBLE);

                    // set thumbnail image
                    File file = new File(book.getCoverDownloadLocation());
                    // The saved file is used only if no newer cover is recorded: mCoverNewVersion
                    // 0 means none is announced, and version 3 against new 3 keeps the file while
                    // new 4 downloads again.
                    if (file.exists() && (book.mCoverNewVersion == 0 ||
                            book.mCoverVersion >= book.mCoverNewVersion)) {
                        String coverPath = FileUtils.getImageFilePath("cover_download.jpg",
                                book.getBaseDirectory());
                        itemView.setThumbnailImage(coverPath);
                    } else {
                        final String urlString = ServiceManager.getInstance().getURL(book.mCoverUrl);
                        setNDownloadImage(Uri.parse(urlString), itemView, book);
                    }
                    // set book
                    itemView.setBook(book);
                } else {
                    itemView.setVisibility(View.INVISIBLE);
                }
            } else {
                itemView.setVisibility(View.GONE);
            }
        }

        return v;
    }

    /**
     * Loads the URI into the slot's thumbnail, and the callback then reloads it into
     * BookManager.SaveCoverToDiskTarget for the book.
     */
    public void setNDownloadImage(Uri uri, IPCScoreItem scoreItem, Book book) {
        Picasso.with(mContext)
                .load(uri)
                .into(scoreItem.getThumbnailView(),
                        new PicassoCallback(mContext, book, uri));
    }

    /**
     * A static nested class, so it holds no reference to the adapter, only the context, book and
     * URI it needs.
     */
    private static class PicassoCallback implements Callback {

        private Book mBook;
        private Context mContext;
        private Uri mUri;

        public PicassoCallback(Context context, Book book, Uri uri) {
            mBook = book;
            mContext = context;
            mUri = uri;
        }
        @Override
        public void onSuccess() {
            com.squareup.picasso.Target saveImableToDiskTarget =
                    new BookManager.SaveCoverToDiskTarget(mBook);
            Picasso.with(mContext).load(mUri).into(saveImableToDiskTarget);
        }

        @Override
        public void onError() {}
    }
}

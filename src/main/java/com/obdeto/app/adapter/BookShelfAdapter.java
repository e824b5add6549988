/*
 * Feeds a list of bookshelf rows: setBooks groups books by group id into a TreeMap, so each row is
 * one group and rows come in sorted group-id order. getView creates or reuses a row control, fills
 * its four item slots from the group and points the row's video item at that group.
 */
package com.obdeto.app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.obdeto.app.R;
import com.obdeto.app.control.IPCBookShelfItem;
import com.obdeto.app.control.IPCBookShelfRow;
import com.obdeto.app.model.Book;
import com.obdeto.app.util.IPLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class BookShelfAdapter extends BaseAdapter {
    private final static String TAG = "BookShelfAdapter";

    private Context mContext;
    /**
     * Keyed by group id; each list holds that group's books in input order and is never empty,
     * since a list is only created when a book is about to be added to it.
     */
    private final Map<String, List<Book>> mListBooks = new TreeMap<String, List<Book>>();

    public BookShelfAdapter(Context context, List<Book> books) {
        mContext = context;
        setBooks(books);
    }

    @Override
    public int getCount() {
        return mListBooks.size();
    }

    @Override
    public Object getItem(int position) {
        // Maps a position to a key by copying the sorted key set to an array on each call, e.g.
        // groups "a" and "c" give position 1 → "c".
        return mListBooks.get(mListBooks.keySet().toArray()[position]);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        List<Book> listBooks = mListBooks.get(mListBooks.keySet().toArray()[position]);
        if (listBooks != null && listBooks.size() > 0) {
            IPCBookShelfRow row;
            // A null or differently typed recycled view means a new row is built; a reused row is
            // simply refilled below.
            if (!(convertView instanceof IPCBookShelfRow)) {
                row = new IPCBookShelfRow(mContext, parent, listBooks.get(0).mGroupId);
                convertView = row;
            } else {
                row = (IPCBookShelfRow) convertView;
            }
            
            IPLog.d(TAG, "get View " + parent.getWidth());

            String groupId = "";
            // Four slots per row: a group of 2 books shows slots 0 and 1 and hides 2 and 3, while
            // books past the fourth are not shown.
            for (int i=0; i<4; i++) {
                IPCBookShelfItem item = row.getItem(i);
                if (i<listBooks.size()) {
                    Book book = listBooks.get(i);
                    groupId = book.mGroupId;
                    item.setVisibility(View.VISIBLE);
                    item.setBook(book);
                } else {
                    item.setVisibility(View.GONE);
                }
            }
            row.getVideoItem().setThumbnailImage(mContext.getResources().getDrawable(R.drawable.item_video));
            row.getVideoItem().setGroupId(groupId);
        }

        return convertView;
    }

    public void setBooks(List<Book> books) {
        this.mListBooks.clear();
        if (books == null) {
            return;
        }
        for (Book book : books) {
            if (!this.mListBooks.containsKey(book.mGroupId)) {
                this.mListBooks.put(book.mGroupId, new ArrayList<Book>());
            }
            mListBooks.get(book.mGroupId).add(book);
        }
    }
}

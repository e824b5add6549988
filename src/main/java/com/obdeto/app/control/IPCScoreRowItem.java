/*
 * Holds one horizontal row of score items, sized to the parent's width. The row height is the
 * height from IPCBookShelfItem.getThumbnailSize plus the top padding. Items are appended one at a
 * time, and each append resizes every item's thumbnail from the parent's current width.
 */
package com.obdeto.app.control;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.obdeto.app.R;
import com.obdeto.app.util.IPLog;

import java.util.ArrayList;
import java.util.List;

public class IPCScoreRowItem extends RelativeLayout {

    private static final String TAG = "IPCBookShelfRow";
    private Context mContext;
    private List<IPCScoreItem> mItems = new ArrayList<>();
    private ViewGroup mParent;
    private ViewGroup mContainer;

    public IPCScoreRowItem(Context context, ViewGroup parent) {
        super(context);
        mContext = context;
        LayoutInflater.from(context).inflate(R.layout.score_row_item, this);
        mParent = parent;

        mContainer = (ViewGroup) findViewById(R.id.score_row_container);
        // A view not yet added to a parent has no layout params, hence the fallback. The result is
        // applied to the inner root, not to this view.
        LayoutParams lp = (LayoutParams) getLayoutParams();
        if (lp == null)
            lp = new LayoutParams(0, 0);
        lp.width = LayoutParams.MATCH_PARENT;

        IPLog.d(TAG, "IPCScoreRowItem " + IPCBookShelfItem.getThumbnailSize(mContext, parent.getWidth()).height());
        lp.height = IPCBookShelfItem.getThumbnailSize(mContext, parent.getWidth()).height()
                + context.getResources().getDimensionPixelSize(R.dimen.score_row_padding_top);
        findViewById(R.id.row_item_root).setLayoutParams(lp);

    }

    private void updateSize() {

        for (IPCScoreItem item : mItems) {
            // Uses the parent's width at call time, which can be 0 before layout.
            item.updateThumbnailSize(mParent.getWidth());
        }
    }

    public void addOneMoreItem() {
        IPCScoreItem item = new IPCScoreItem(mContext);
        mItems.add(item);
        mContainer.addView(item);

        updateSize();
    }

    public IPCScoreItem getItem(int index) {
        // Returns null for an index past the last added item.
        if (index < mItems.size())
            return mItems.get(index);
        else
            return null;
    }
}

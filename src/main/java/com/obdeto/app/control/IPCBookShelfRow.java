/*
 * Builds one bookshelf row of four book items and a video item from a layout, sizing them all from
 * the parent's current width. The row root's height is the shared thumbnail height plus top
 * padding, so it depends on IPCBookShelfItem's static size cache.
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

public class IPCBookShelfRow extends RelativeLayout
{
	private final static String TAG = "IPCBookShelfRow";

	private List<IPCBookShelfItem> mItems = new ArrayList<IPCBookShelfItem>();
	private IPCBookShelfItem mItemVideo;

	public IPCBookShelfRow(Context context, ViewGroup parent, String id)
	{
		super(context);
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.book_shelf_row_item, this);
		mItems.add((IPCBookShelfItem) findViewById(R.id.book_shelf_row_item_1));
		mItems.add((IPCBookShelfItem) findViewById(R.id.book_shelf_row_item_2));
		mItems.add((IPCBookShelfItem) findViewById(R.id.book_shelf_row_item_3));
		mItems.add((IPCBookShelfItem) findViewById(R.id.book_shelf_row_item_4));
		mItemVideo = (IPCBookShelfItem) findViewById(R.id.book_shelf_row_item_video);
		// The parent width is read as it is now; at 0 every item gets the empty cached size.
		mItemVideo.setIsVideoItem(parent.getWidth(), id);
		for (IPCBookShelfItem item : mItems)
			item.updateThumbnailSize(parent.getWidth());

		// When the row has no layout params yet, new ones are made; they are applied to the inner
		// root view, not set on the row.
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getLayoutParams();
		if (lp == null)
			lp = new RelativeLayout.LayoutParams(0, 0);
		lp.width = RelativeLayout.LayoutParams.FILL_PARENT;
		IPLog.d(TAG, "IPCBookShelfRow " + IPCBookShelfItem.getThumbnailSize(context, parent.getWidth()).height());
		lp.height = IPCBookShelfItem.getThumbnailSize(context, parent.getWidth()).height() + context.getResources().getDimensionPixelSize(R.dimen.shelf_row_padding_top);
		findViewById(R.id.row_item_root).setLayoutParams(lp);
	}

	/**
	 * Indexes 0 to 3 follow the layout's slot order; 4 or more returns null.
	 */
	public IPCBookShelfItem getItem(int index)
	{
		if (index < mItems.size())
			return mItems.get(index);
		else
			return null;
	}

	public IPCBookShelfItem getVideoItem()
	{
		return mItemVideo;
	}
}

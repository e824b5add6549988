/*
 * Pages through a book in a ViewPager: one page view per book page plus a final end page, each
 * built once and cached by position, so removing and re-adding it keeps its state.
 */
package com.obdeto.app.adapter;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.obdeto.app.control.IPCEndPage;
import com.obdeto.app.control.IPCPageScreen;
import com.obdeto.app.model.Book;
import com.obdeto.app.screen.ReadingScreenActivity;

public class ReadingScreenAdapter extends PagerAdapter {
	private ReadingScreenActivity mContext;
	private Book mBook;
	private SparseArray<ViewGroup> mViews = new SparseArray<ViewGroup>();

	public ReadingScreenAdapter(ReadingScreenActivity screen, Book book) {
		mContext = screen;
		mBook = book;
	}

	@Override
	public int getCount() {
		// One extra slot for the end page: a 10-page book gives 11 positions, 0 to 9 for pages and
		// 10 for the end page.
		return mBook.totalPages() + 1;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(View container, int position) {
		ViewGroup view = mViews.get(position);
		if (view == null) {
			if (position < mBook.totalPages()) {
				view = new IPCPageScreen(mContext, mBook.getPage(position),
						mBook);
			} else {
				view = new IPCEndPage(mContext, mBook);
			}
			mViews.put(position, view);
		}
		((ViewPager) container).addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	/**
	 * Returns null for a position the pager has not instantiated yet.
	 */
	public ViewGroup getViewAt(int index) {
		return mViews.get(index);
	}
}

/*
 * Pages a random selection of a book's questions in a ViewPager: the constructor draws distinct
 * questions once, and each page view is built on first request and cached by position, so it keeps
 * its state when the pager removes and re-adds it.
 */
package com.obdeto.app.adapter;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.obdeto.app.AppSettings;
import com.obdeto.app.control.IPCQuestionPageView;
import com.obdeto.app.model.Book;
import com.obdeto.app.model.xml.XmlQuestion;
import com.obdeto.app.screen.QuestionTimeScreen;

import java.util.ArrayList;
import java.util.List;

public class QuestionAdapter extends PagerAdapter{

	private QuestionTimeScreen mContext;
	private List<XmlQuestion> mQuestions;
	private SparseArray<ViewGroup> mViews = new SparseArray<ViewGroup>();
	private Book mBook;

	public QuestionAdapter(QuestionTimeScreen screen, Book book) {
		mContext = screen;
		mBook = book;
		mQuestions = new ArrayList<XmlQuestion>();
		
		int totalQuestion = mBook.totalQuestions();
		// Limit to maximum questions
		while ((mQuestions.size() < totalQuestion) && (mQuestions.size() < AppSettings.MAX_QUESTIONS)) {
			// Scales the random value to 0..total-1 and rounds, e.g. 0.6 × 4 = 2.4 gives index 2.
			XmlQuestion random = mBook.getQuestion((int) Math.round(Math.random() * (totalQuestion-1)));
			if (!mQuestions.contains(random)) {
				mQuestions.add(random);
			}
		}
	}
	
	public XmlQuestion getQuestion(int index) {
		return mQuestions.get(index);
	}
	
	@Override
	public int getCount() {
		return mQuestions.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(View container, int position) {
		RelativeLayout view = (RelativeLayout)mViews.get(position);
		if (view == null) {
			view = new IPCQuestionPageView(mContext, mQuestions.get(position));
			mViews.put(position, view);
		}
		((ViewPager)container).addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);

	}
	
	public ViewGroup getViewAt(int index) {
		return mViews.get(index);
	}
	
	/**
	 * Valid only for a position already instantiated; before that the cache holds null for it.
	 */
	public void setSoundUIforIndex(int index) {
		IPCQuestionPageView ipcQuestionPageView =(IPCQuestionPageView) mViews.get(index);
		ipcQuestionPageView.setupSounds();
	}

}

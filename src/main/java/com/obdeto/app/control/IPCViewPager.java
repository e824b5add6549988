/*
 * ViewPager that notifies a listener each time it checks a touch event, before it decides whether
 * to take that event from its children.
 */
package com.obdeto.app.control;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class IPCViewPager extends ViewPager {

    private IPCViewPagerPassThroTouchListener listener;

    public IPCViewPagerPassThroTouchListener getListener() {
        return this.listener;
    }

    public void setListener(IPCViewPagerPassThroTouchListener listener) {
        this.listener = listener;
    }

    public IPCViewPager(Context context) {
        super(context);
    }

    public IPCViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // listener must be set before the first touch. The callback runs on every intercept check,
        // and the pager's own decision is returned unchanged.
        listener.PagerPassThroTouch();
        return super.onInterceptTouchEvent(event);
    }
}

/*
 * Callback the pager invokes each time it checks a touch event.
 */
package com.obdeto.app.control;

public interface IPCViewPagerPassThroTouchListener
{
	void PagerPassThroTouch();
}

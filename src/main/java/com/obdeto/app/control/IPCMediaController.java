/*
 * Media controller that closes its host activity on the back key. Each constructor keeps the
 * context so dispatchKeyEvent can call finish when that context is an Activity; the event is then
 * passed on to MediaController's own handling either way.
 */
package com.obdeto.app.control;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.MediaController;

public class IPCMediaController extends MediaController  {

	Context mContext;
	
	public IPCMediaController(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		mContext = context;
	}

	public IPCMediaController(Context context, boolean useFastForward) {
		super(context, useFastForward);
		
		mContext = context;
	}

	public IPCMediaController(Context context) {
		super(context);
		
		mContext = context;
	}
	
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // The test checks only the key code, so both the down and the up event of one back press
        // match.
        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK)
        {
            if(mContext instanceof Activity) {
            	((Activity)mContext).finish();
            }
        }
        return super.dispatchKeyEvent(event);
    }


}

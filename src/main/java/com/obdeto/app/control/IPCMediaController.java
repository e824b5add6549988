package com.obdeto.app.control;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.MediaController;

public class IPCMediaController extends MediaController  {

	Context myContext;
	
	public IPCMediaController(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		myContext = context;
	}

	public IPCMediaController(Context context, boolean useFastForward) {
		super(context, useFastForward);
		
		myContext = context;
	}

	public IPCMediaController(Context context) {
		super(context);
		
		myContext = context;
	}
	
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK)
        {
            if(myContext instanceof Activity) {
            	((Activity)myContext).finish();
            }
        }
        return super.dispatchKeyEvent(event);
    }


}

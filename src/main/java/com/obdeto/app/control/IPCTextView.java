/*
 * Text view that applies the app's own typeface, regular or bold, chosen by a style value from the
 * Fonts attributes in XML.
 */
package com.obdeto.app.control;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.obdeto.app.AppSettings;
import com.obdeto.app.R;

public class IPCTextView extends AppCompatTextView {

    private static final String TAG = "IPCTextView";
    private static final int TEXTSTYLE_NORMAL = 0;
    private static final int TEXTSTYLE_BOLD = 1;
    private int mTextStyle;

    public IPCTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initTypeFace(context, attrs);
    }

    public IPCTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTypeFace(context, attrs);
    }

    public IPCTextView(Context context) {
        super(context);
        initTypeFace(context, null);
    }

    private void initTypeFace(Context context, AttributeSet attrs) {

        // In the layout editor the typeface lookup is skipped and the default font stays.
        if (isInEditMode()) {
            return;
        }
        mTextStyle = TEXTSTYLE_NORMAL;

        if (attrs != null) {
            // Reads index 0 of the Fonts styleable. The array is recycled in finally, even if
            // reading throws.
            TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.Fonts, 0, 0);
            try {
                mTextStyle = ta.getInt(0, TEXTSTYLE_NORMAL);
            } finally {
                ta.recycle();
            }
        }

        // A value of 1 selects the bold typeface with BOLD style. Any other value, or no
        // attributes at all, gives the regular typeface.
        if (mTextStyle == TEXTSTYLE_BOLD) {
            setTypeface(AppSettings.getAppTypefaceBold(), Typeface.BOLD);
        } else {
            setTypeface(AppSettings.getAppTypeface(), Typeface.NORMAL);
        }
    }
}

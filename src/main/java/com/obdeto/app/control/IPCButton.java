package com.obdeto.app.control;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

import com.obdeto.app.AppSettings;
import com.obdeto.app.R;

/**
 * Button that draws its text in the app typeface, regular or bold as chosen by the textStyle
 * attribute.
 */
public class IPCButton extends AppCompatButton {
    private static final String TAG = "IPCButton";
    
    private static final int TEXTSTYLE_NORMAL = 0;
    private static final int TEXTSTYLE_BOLD = 1;
    
    private int mTextStyle;
    
    public IPCButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initTypeFace(context, attrs);
    }

    public IPCButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTypeFace(context, attrs);
    }

    public IPCButton(Context context) {
        super(context);
        initTypeFace(context, null);
    }
    
    /**
     * Without attrs, or with any textStyle other than 1, the button uses the regular app typeface.
     */
    private void initTypeFace(Context context, AttributeSet attrs) {
        mTextStyle = TEXTSTYLE_NORMAL;
        
        if (attrs != null) {

            // Description of an object consisting of attribute values parceled together. 
            TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.Fonts, 0, 0);
            // recycle() sits in finally so the TypedArray goes back to its pool even if reading
            // the value throws.
            try {
                // Get the style from XML
                // Note: The indices in TypedArray are hardcoded based on the flags defined in attrs.xml
                mTextStyle = a.getInt(0, TEXTSTYLE_NORMAL);
            } finally {
                a.recycle();
            }
        }

        // Apply the app typeface in the requested style
        if (mTextStyle == TEXTSTYLE_BOLD) {
            setTypeface(AppSettings.getAppTypefaceBold(), Typeface.BOLD);
        } else {
            setTypeface(AppSettings.getAppTypeface(), Typeface.NORMAL);
        }

    }

}

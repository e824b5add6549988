/*
 * Image view that scales its picture to the view's width and pins it to the top edge, so extra
 * height is cut off at the bottom. Every constructor sets ScaleType.MATRIX because setFrame builds
 * its own matrix only in that mode. setImageURI asks for a new layout, and during layout setFrame
 * rebuilds the scale from the drawable's intrinsic width before the frame is applied.
 */
package com.obdeto.app.control;

import android.content.Context;
import android.graphics.Matrix;
import android.net.Uri;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.obdeto.app.util.IPLog;

public class IPCImageViewTopCrop extends AppCompatImageView {

    public IPCImageViewTopCrop(Context context) {
        super(context);
        setScaleType(ImageView.ScaleType.MATRIX);   //required
    }


    public IPCImageViewTopCrop(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setScaleType(ImageView.ScaleType.MATRIX);   //required
    }

    public IPCImageViewTopCrop(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ImageView.ScaleType.MATRIX);   //required
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        // Requesting layout makes setFrame recompute the matrix for the new drawable's size, and
        // invalidate redraws with it.
        this.requestLayout();
	    this.invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
            IPLog.d("IPCImageViewTopCrop", "scaleFactor onLayout " + changed);
        if (changed) {
            setFrame(left, top, right, bottom);
        }

        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected boolean setFrame(int frameLeft, int frameTop, int frameRight,
                               int frameBottom) {
        // With no drawable or another scale type, the base class handles the frame without a
        // custom matrix.
        if (getDrawable() == null || getScaleType() != ScaleType.MATRIX) {
            return super.setFrame(frameLeft, frameTop, frameRight, frameBottom);
        } else {
            int intrinsicWidth = getDrawable().getIntrinsicWidth();
            int intrinsicHeight = getDrawable().getIntrinsicHeight();
            // getWidth and getHeight return the size from before super.setFrame applies the new
            // frame.
            int width = getWidth();
            int height = getHeight();
            Matrix matrix = getImageMatrix();

            // Uniform scaling to fit frame width
            float scaleFactor = ((float) width) / intrinsicWidth;
            IPLog.d("IPCImageViewTopCrop", "scaleFactor " + scaleFactor + " " + intrinsicWidth);
            // A 1024-pixel-wide image in a 512-pixel view gives 0.5, so a 1100-pixel-tall image is
            // drawn 550 tall from the top; a width of 0 gives 0, which is replaced by 1 so the
            // image draws at its intrinsic size.
            scaleFactor = (scaleFactor == 0) ? 1 : scaleFactor; //make sure we never scale by 0
            matrix.setScale(scaleFactor, scaleFactor);

            // Adjust top of image to match frame
            float offset = 0;
            // The offset is zero, so the image's top edge stays on the view's top edge and any
            // overflow falls below the bottom.
            matrix.postTranslate(offset, offset);

            setImageMatrix(matrix);

            return super.setFrame(frameLeft, frameTop, frameRight, frameBottom);
        }
    }
}

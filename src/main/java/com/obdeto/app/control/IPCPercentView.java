/*
 * Draws a circular progress indicator. A background bitmap fills a square as wide as the view, and
 * a pie wedge filled with a second bitmap through a shader grows clockwise with the percentage.
 * Both bitmaps are decoded once and shared by every instance. setPercentage stores the value and
 * queues the redraw through a shared Handler.
 */
package com.obdeto.app.control;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.obdeto.app.R;

public class IPCPercentView extends View {

    private static final int MSG_INVALIDATE = 1;
    /**
     * Static and shared: the first init call decodes it, and every later view reuses the same
     * image.
     */
    private static Bitmap mImageMask;
    private static Bitmap mImageBackground;
    /**
     * Bound to the looper of the thread that loads the class. The message carries the target view
     * in obj, so one handler serves every instance.
     */
    private static Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == MSG_INVALIDATE) {
                View v = (View) msg.obj;
                v.invalidate();
            }
        }
    };
    Paint mPaint;
    RectF rectF;
    /**
     * A fraction of a full turn, 0 to 1 for inputs of 0 to 100.
     */
    float percentage = 0;
    Rect rect;
    Matrix mMatrix;

    public IPCPercentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public IPCPercentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public IPCPercentView(Context context) {
        super(context);
        init();
    }

    private void init() {
        mPaint = new Paint();
        mPaint.setColor(getContext().getResources().getColor(R.color.light_green));
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);
        rectF = new RectF();

        if (mImageMask == null) {
            mImageMask = BitmapFactory.decodeResource(
                    getContext().getResources(), R.drawable.img_bkg_loading_green);
        }
        if (mImageBackground == null) {
            mImageBackground = BitmapFactory.decodeResource(
                    getContext().getResources(), R.drawable.img_bkg_loading);
        }

        rect = new Rect(0, 0, mImageMask.getWidth(), mImageMask.getHeight());
        mMatrix = new Matrix();

        // The wedge is filled with the mask image instead of a flat colour. With an identity local
        // matrix the image sits at its own pixel size from the view's top-left corner, and CLAMP
        // extends its edge pixels beyond that.
        BitmapShader bitmapShader = new BitmapShader(mImageMask, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        bitmapShader.setLocalMatrix(mMatrix);
        mPaint.setShader(bitmapShader);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The square's side is getWidth(), so the view's height is ignored.
        rectF.set(0, 0, getWidth(), getWidth());
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawBitmap(mImageBackground, rect, rectF, mPaint);
        if (percentage == 0) return;
        // Starts 10 degrees clockwise of twelve o'clock and sweeps clockwise. A value of 0.25 (set
        // from 25) sweeps 90 degrees. useCenter true closes the arc into a wedge.
        canvas.drawArc(rectF, -80, percentage * 360, true, mPaint);
    }

    public void setPercentage(float percentage) {
        // Callers pass 0 to 100; 50 becomes 0.5, which is half a turn.
        this.percentage = percentage / 100;
        mHandler.sendMessage(Message.obtain(mHandler, MSG_INVALIDATE, this));
    }
}

/*
 * Maps a 1024x768 design layout onto the real screen. One uniform scale ratio, fixed at class
 * load, turns design rectangles into pixels. initialize must run before findBestYPosition, because
 * it fills scaledScreenHeight, which starts at zero. The two findBestYPosition overloads choose a
 * vertical scroll position for a block of content, adjustMetric rewrites the display density from
 * the screen width, and the Drawable helpers build colored, rounded backgrounds with a translucent
 * overlay.
 */
package com.obdeto.app.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import com.obdeto.app.App;
import com.obdeto.app.model.xml.XmlPage;
import com.obdeto.app.model.xml.XmlText;

public class ScreenUtil {
	private static final String TAG = "ScreenUtil";
	/**
	 * Read once when the class loads, so a later rotation or resize is not reflected.
	 */
	public static final int SCREEN_WIDTH = App.getAppContext().getResources().getDisplayMetrics().widthPixels;
	public static final int SCREEN_HEIGHT = App.getAppContext().getResources().getDisplayMetrics().heightPixels;
	public static final int BASE_SCREEN_WIDTH = 1024;
	public static final int BASE_SCREEN_HEIGHT = 768;
	public static int scaledScreenWidth;
	public static int scaledScreenHeight;

	/**
	 * The smaller axis ratio keeps the whole design visible: on 1920x1200 it is min(1.875, 1.5625)
	 * = 1.5625, giving a 1600x1200 scaled area.
	 */
	private static float mScreenScaleRatio = Math.min((float) SCREEN_WIDTH / BASE_SCREEN_WIDTH, (float) SCREEN_HEIGHT / BASE_SCREEN_HEIGHT);
	private static int mOffsetX;
	private static int mOffsetY;


	public static void initialize() {
		// calculate visible screen area
		scaledScreenWidth = Math.round(mScreenScaleRatio * BASE_SCREEN_WIDTH);
		scaledScreenHeight = Math.round(mScreenScaleRatio * BASE_SCREEN_HEIGHT);
		
		// Offsets are reset to zero, so transformScreen applies only scaling.
		mOffsetX = 0;
		mOffsetY = 0;
	}

	// coordinates scaled to actual screen size
	public static Rect transformScreen(Rect aRect) {
		Rect transformedRect = new Rect();

		// Width and height are scaled separately from left and top. Rect(100,200,300,260) at ratio
		// 1.5625 becomes left 156, top 312, right 156 + 312 = 468, bottom 312 + 93 = 405.
		transformedRect.left = (int) (aRect.left * mScreenScaleRatio) - mOffsetX;
		transformedRect.top = (int) (aRect.top * mScreenScaleRatio) - mOffsetY;
		transformedRect.right = transformedRect.left + (int) (aRect.width() * mScreenScaleRatio);
		transformedRect.bottom = transformedRect.top + (int) (aRect.height() * mScreenScaleRatio);

		return transformedRect;
	}

	public static int findBestYPosition(View aView) {
		int xmlPageYPos = aView.getTop();
		// Adds a 30 dp margin below the view before choosing a position.
		int xmlPageBottomPos = aView.getBottom() + MiscUtils.pixelsFromDips(30);
		int bestPosition;

		// The offset that centers the scaled page on the screen. An 800x800 screen gives a ratio
		// of 0.78125, a scaled height of 600 and a middle of (600 - 800) / 2 = -100.
		int middle = (ScreenUtil.scaledScreenHeight - ScreenUtil.SCREEN_HEIGHT) / 2;
		Log.d(TAG, "findBestYPosition " + xmlPageYPos + ";" + xmlPageBottomPos + 
				" again " + middle + ";" + (middle + ScreenUtil.SCREEN_HEIGHT));

		// Case 1 keeps the block's top when the block starts above the centered window and fits
		// within one screen height from its top.
		if ((xmlPageYPos < middle) && ((ScreenUtil.SCREEN_HEIGHT + xmlPageYPos) >= xmlPageBottomPos)) {
			bestPosition = xmlPageYPos;
			Log.d(TAG, "case 1 " + bestPosition);
		} else
			// case 2:  intermediate textbox coordinates out of screen bottom
			if ((xmlPageBottomPos > middle + ScreenUtil.SCREEN_HEIGHT) && ((xmlPageBottomPos - ScreenUtil.SCREEN_HEIGHT) <= xmlPageYPos)) {
				// Aligns the block's bottom with the bottom of the screen.
				bestPosition = xmlPageBottomPos - ScreenUtil.SCREEN_HEIGHT;
				Log.d(TAG, "case 2 " + xmlPageBottomPos);
			} else if ((xmlPageBottomPos - xmlPageYPos) > ScreenUtil.SCREEN_HEIGHT) {
				// case 3: screen too small, shifting mid text to screen center
				// arithmetic mean of boundaries
				bestPosition = (xmlPageYPos + xmlPageBottomPos - ScreenUtil.SCREEN_HEIGHT) / 2;
				Log.d(TAG, "case 3 " + xmlPageYPos + " " + xmlPageBottomPos);
			} else {
				// case default: use screen center
				bestPosition = middle;
			}



		return bestPosition;
	}

	public static int findBestYPosition(XmlPage aXmlPage) {
		// Starts from inverted bounds, so with no texts the cases below all fail for positive
		// sizes and the method returns middle.
		int xmlPageYPos = ScreenUtil.scaledScreenHeight;
		int xmlPageBottomPos = 0;

		int testDelta = MiscUtils.pixelsFromDips(30);
		// Takes the union of the page's text bounds in screen pixels, each padded by 30 dp above
		// and below.
		for (XmlText xmlText : aXmlPage.mTexts) {
			Rect xmlTextBound = ScreenUtil.transformScreen(xmlText.getBound());
			IPLog.d(TAG, "findBestYPosition text " + xmlTextBound.toShortString() + " " + xmlText.getContent());
			xmlPageYPos = Math.min(xmlPageYPos, xmlTextBound.top - testDelta);
			xmlPageBottomPos = Math.max(xmlPageBottomPos, xmlTextBound.bottom + testDelta);
		}

		int bestPosition;

		int middle = (ScreenUtil.scaledScreenHeight - ScreenUtil.SCREEN_HEIGHT) / 2;
		Log.d(TAG, "findBestYPosition " + xmlPageYPos + ";" + xmlPageBottomPos + 
				" again " + middle + ";" + (middle + ScreenUtil.SCREEN_HEIGHT));

		// case 1:
		// text block fits screen - keep its top
		if ((xmlPageYPos < middle) && ((ScreenUtil.SCREEN_HEIGHT + xmlPageYPos) >= xmlPageBottomPos)) {
			bestPosition = xmlPageYPos;
			Log.d(TAG, "case 1 " + bestPosition);
		} else
		// case 2:  intermediate textbox coordinates out of screen bottom
		if ((xmlPageBottomPos > middle + ScreenUtil.SCREEN_HEIGHT) && ((xmlPageBottomPos - ScreenUtil.SCREEN_HEIGHT) <= xmlPageYPos)) {
			bestPosition = xmlPageBottomPos - ScreenUtil.SCREEN_HEIGHT;
			Log.d(TAG, "case 2 " + xmlPageBottomPos);
		} else if ((xmlPageBottomPos - xmlPageYPos) > ScreenUtil.SCREEN_HEIGHT) {
			// case 3: screen too small, shifting mid text to screen center
			// arithmetic mean of boundaries
			bestPosition = (xmlPageYPos + xmlPageBottomPos - ScreenUtil.SCREEN_HEIGHT) / 2;
			Log.d(TAG, "case 3 " + xmlPageYPos + " " + xmlPageBottomPos);
		} else {
			// case default: use screen center
			bestPosition = middle;
		}
		
		return bestPosition;
	}
	
	public static void adjustMetric(Context activity) {
		
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		IPLog.d(TAG, "adjustMetric original " + metrics.toString());

		int screenWidth = metrics.widthPixels;
		
		// Despite its name this is the screen width in dp; the override applies only when that is
		// under 1024.
		float density = screenWidth / metrics.density;
		if (density < ScreenUtil.BASE_SCREEN_WIDTH){
			// Chooses a density that makes the width close to 1024 dp. A 1280 px screen at density
			// 2.0 is 640 dp; its ratio of 1.25 selects density 1.0, so the screen becomes 1280 dp.
			float ratio = (float) screenWidth / ScreenUtil.BASE_SCREEN_WIDTH;
			IPLog.d(TAG, "adjustMetric ratio= " + ratio);
			if (ratio < 1.0f) {
				metrics.density = 0.75f;
				// scaledDensity is set equal to density, so text scales the same way as other
				// dimensions.
				metrics.scaledDensity = 0.75f;
				metrics.densityDpi = DisplayMetrics.DENSITY_LOW;				
			} else if (ratio < 1.5f) {
				metrics.density = 1.0f;
				metrics.scaledDensity = 1.0f;
				metrics.densityDpi = DisplayMetrics.DENSITY_MEDIUM;				
			} else if (ratio < 2.0f) {
				metrics.density = 1.5f;
				metrics.scaledDensity = 1.5f;
				metrics.densityDpi = DisplayMetrics.DENSITY_HIGH;
			} else if (ratio < 3.0f) {
				metrics.density = 2.0f;
				metrics.scaledDensity = 2.0f;
				metrics.densityDpi = DisplayMetrics.DENSITY_XHIGH;
			} else {
				metrics.density = 3.0f;
				metrics.scaledDensity = 3.0f;
				metrics.densityDpi = DisplayMetrics.DENSITY_XXHIGH;
			}
			
		}
		// Writes the adjusted values back into the metrics of the Resources of the given context.
		activity.getResources().getDisplayMetrics().setTo(metrics);
		IPLog.d(TAG, "adjustMetric to " + metrics.toString());
	}	
	
	public static StateListDrawable DrawableStates(int aColor) {
		StateListDrawable states = new StateListDrawable();
		// Both states use the same drawable, built without the theme insets; the empty state set
		// matches any state and acts as the fallback.
		states.addState(new int[] {android.R.attr.state_checked},
				DrawableLayers(aColor, false));
		states.addState(new int[] { },
				DrawableLayers(aColor,false));
		return states;
	}
	
	public static Drawable DrawableLayers(int aColor,boolean isThemeDrawable) {

		LayerDrawable layer = new LayerDrawable( new Drawable [] { DrawableShapeMain(aColor), DrawableShapeBlackOverlay() } );

		// setLayerInset takes the index and then the left, top, right and bottom insets in pixels;
		// the theme variant moves the color down 3 px and starts the overlay 37 px from the top
		// instead of 200.
		if (isThemeDrawable) {
			layer.setLayerInset(0, 0, 3, 0, 0);
		}
		else {
			layer.setLayerInset(0, 0, 0, 0, 0);
		}
		if (isThemeDrawable) {
			layer.setLayerInset(1, 0, 37, 0, 0);
		}
		else {
			layer.setLayerInset(1, 0, 200, 0, 0);
		}
		
		return layer;
	}
	
	public static ShapeDrawable DrawableShapeBlackOverlay() {		
		ShapeDrawable shape = new ShapeDrawable( new RectShape());
		// An alpha of 50 out of 255 gives black at about 20% opacity over the lower part of the
		// color layer.
		int alpha = 50;
	    int transBlack = Color.argb(alpha, 0, 0, 0);
		shape.getPaint().setColor(transBlack);
		
		return shape;		
	}

	public static GradientDrawable DrawableShapeMain(int aColor) {
		GradientDrawable bgShape = new GradientDrawable();
		bgShape.setColor(aColor);
		// The corner radius is in pixels, not dp.
		bgShape.setCornerRadius(10);
		return bgShape;
	}
}

/*
 * Base activity for these screens. Its constructor shrinks display density on small screens and
 * requests a landscape configuration before any subclass code runs.
 */
package com.obdeto.app.screen;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;

import com.obdeto.app.App;
import com.obdeto.app.util.IPLog;
import com.obdeto.app.util.ScreenUtil;

public class IPActivity extends Activity {

    /**
     * Thresholds in dp: a screen narrower than 568 dp or shorter than 360 dp gets its density
     * rewritten.
     */
    private static int MIN_SCREEN_WIDTH = 568;

    private static int MIN_SCREEN_HEIGHT = 360;

    /**
     * Scales the display density down on small screens and forces landscape orientation.
     */
    public IPActivity() {
        // applyOverrideConfiguration exists only from API 17, so older devices keep their metrics
        // unchanged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return;
        } else {
            DisplayMetrics metrics = App.getAppContext().getResources().getDisplayMetrics();
            // Example: 960x540 pixels at density 2.0 is 480x270 dp, below both thresholds. Density
            // is then replaced by a bucket chosen from the pixel width relative to
            // ScreenUtil.BASE_SCREEN_WIDTH: ratio 1.2 gives 1.0 with medium dpi, and ratio 0.8
            // keeps 0.8 with low dpi.
            if (metrics.widthPixels / metrics.density < MIN_SCREEN_WIDTH || metrics.heightPixels / metrics.density < MIN_SCREEN_HEIGHT) {
                float ratio = (float) metrics.widthPixels / ScreenUtil.BASE_SCREEN_WIDTH;
                IPLog.d(this.getClass().getSimpleName(), "adjustMetric original "  + metrics.toString() + " ratio " + ratio);
                if (ratio < 1.0f) {
                    metrics.density = metrics.scaledDensity = ratio;
                    metrics.densityDpi = DisplayMetrics.DENSITY_LOW;
                } else if (ratio < 1.5f) {
                    metrics.density = metrics.scaledDensity = 1.0f;
                    metrics.densityDpi = DisplayMetrics.DENSITY_MEDIUM;
                } else if (ratio < 2.0f) {
                    metrics.density = metrics.scaledDensity = 1.5f;
                    metrics.densityDpi = DisplayMetrics.DENSITY_HIGH;
                } else if (ratio < 3.0f) {
                    metrics.density = metrics.scaledDensity = 2.0f;
                    metrics.densityDpi = DisplayMetrics.DENSITY_XHIGH;
                } else {
                    metrics.density = metrics.scaledDensity = 3.0f;
                    metrics.densityDpi = DisplayMetrics.DENSITY_XXHIGH;
                }
            }
            // The override is applied on every API 17+ device even when no scaling happened, so
            // landscape is always requested. It is set this early because an override
            // configuration can no longer be applied once the activity's resources have been used.
            Configuration conf = new Configuration();
            conf.densityDpi = metrics.densityDpi;
            conf.orientation = Configuration.ORIENTATION_LANDSCAPE;
            this.applyOverrideConfiguration(conf);
            IPLog.d(this.getClass().getSimpleName(), "adjustMetric to "  + metrics.toString());
        }
    }
}

package com.obdeto.app.screen;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;

import com.obdeto.app.App;
import com.obdeto.app.util.IPLog;

public class IPActivity extends Activity {

    private static int MIN_SCREEN_WIDTH = 568;

    private static int MIN_SCREEN_HEIGHT = 360;

    /**
     * Scales the display density down on small screens and forces landscape orientation.
     */
    public IPActivity() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return;
        } else {
            DisplayMetrics metrics = App.getAppContext().getResources().getDisplayMetrics();
            if (metrics.widthPixels / metrics.density < MIN_SCREEN_WIDTH || metrics.heightPixels / metrics.density < MIN_SCREEN_HEIGHT) {
                float ratio = metrics.widthPixels / 1024.0f;
                IPLog.d(this.getClass().getSimpleName(), "adjustMetric original "  + metrics.toString() + " ratio " + ratio);
                if (ratio < 1.0f) {
                    metrics.density = metrics.scaledDensity = ratio;
                    metrics.densityDpi = 120;
                } else if (ratio < 1.5f) {
                    metrics.density = metrics.scaledDensity = 1.0f;
                    metrics.densityDpi = 160;
                } else if (ratio < 2.0f) {
                    metrics.density = metrics.scaledDensity = 1.5f;
                    metrics.densityDpi = 240;
                } else if (ratio < 3.0f) {
                    metrics.density = metrics.scaledDensity = 2.0f;
                    metrics.densityDpi = 320;
                } else {
                    metrics.density = metrics.scaledDensity = 3.0f;
                    metrics.densityDpi = 480;
                }
            }
            Configuration conf = new Configuration();
            conf.densityDpi = metrics.densityDpi;
            conf.orientation = 2;
            this.applyOverrideConfiguration(conf);
            IPLog.d(this.getClass().getSimpleName(), "adjustMetric to "  + metrics.toString());
        }
    }
}

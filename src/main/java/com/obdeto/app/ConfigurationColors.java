/*
 * Holds font asset paths and color resource ids; white is kept as the decimal text of its resource
 * id, not a color value.
 */
package com.obdeto.app;

import com.obdeto.app.R;

public class ConfigurationColors {
	public static final String HVD_Comic_Serif_Pro = "fonts/HVD_Comic_Serif_Pro.otf";
	public static final String ComicSansMS  = "fonts/ComicSansMS.ttf";
	public static final Integer red = R.color.red;
	public static final String white = Integer.toString(R.color.white);
}

/*
 * Builds the library's default TermsUIConfig by resolving fixed drawable names in the given
 * resource package to IDs and setting fixed text colours; every image lookup goes through
 * getDrawableId, which logs any name it cannot resolve.
 */
package com.velteno.libterms.ui;

import android.content.Context;
import android.content.res.Resources;

import com.velteno.libterms.TermsUIConfig;
import com.velteno.libterms.utils.TermsLog;

/**
 * The <code>DefaultThemeFactory</code> is responsible for generating the
 * default {@link TermsUIConfig}.
 */
class DefaultThemeFactory {

	private static final String TAG = "b";
	
	public static TermsUIConfig buildThemeConfig(Context context, String localePackage) {
		TermsUIConfig config = new TermsUIConfig();

		config.acceptButtonBackgroundImage = getDrawableId("def_theme_button_bg_accept", context, localePackage);
		config.activityBackgroundImage = getDrawableId("def_theme_background", context, localePackage);
		config.ageSeekBarThumbImage = getDrawableId("def_theme_seekbar_button", context, localePackage);
		config.ageSeekBarProgressImage = getDrawableId("def_theme_seekbar_progress", context, localePackage);
		config.ageSeekBarTextBackgroundImage = getDrawableId("def_theme_seekbar_box", context, localePackage);
		// Colours are ARGB ints with alpha 0xff, so each one is fully opaque.
		config.labelColor = 0xffffffff;
		config.ageSeekBarTextColor = 0xff000000;
		config.linkTextColor = 0xff2fffa7;
		config.acceptButtonTextColor = 0xffffffff;

		return config;
	}
	
	private static int getDrawableId(String drawableName, Context context, String localePackage) {
		Resources resources = context.getResources();
		// getIdentifier returns 0 when the name is absent from localePackage; the 0 is logged and
		// still returned, so the config field holds 0 rather than null.
		int resId = resources.getIdentifier(drawableName, "drawable", localePackage);
		if (resId == 0)
			TermsLog.e(TAG, "Unable to get resource ID for " + drawableName + " [package "
					+ localePackage + "]");
		return resId;
	}
}

/*
 * Builds a default terms popup configuration by resolving five drawables by name from the given
 * package and setting fixed text colors. The helper looks each name up through the Resources
 * identifier lookup and logs failures, so the config is still returned with 0 for any drawable not
 * found.
 */
package com.velteno.libterms.ui;

import android.content.Context;
import android.util.Log;

import com.velteno.libterms.TermsUIConfig;

/**
 * Provides default terms popup UI configuration.
 * 
 */
public class TermsUIConfigProvider {

  /**
   * Returns a default TermsUIConfig configuration based on the current application.
   * @param context
   * @param resourcePackageName
   * @return TermsUIConfig
   */
  public static TermsUIConfig defaultUIConfig(Context context, String resourcePackageName) {

    // Names are resolved against resourcePackageName rather than inferred from the context.
    int declineBackground = getDrawableId("def_theme_button_bg_decline", context, resourcePackageName);
    int acceptBackground = getDrawableId("def_theme_button_bg_accept", context, resourcePackageName);
    int linksBackground = getDrawableId("def_theme_button_bg_links", context, resourcePackageName);
    int inputboxBackground = getDrawableId("def_theme_input_box", context, resourcePackageName);
    int dialogBackground = getDrawableId("def_theme_background", context, resourcePackageName);

    TermsUIConfig uiConfig = new TermsUIConfig();
    uiConfig.declineButtonBackgroundImage = declineBackground;
    uiConfig.acceptButtonBackgroundImage = acceptBackground;
    uiConfig.linkButtonBackgroundImage = linksBackground;
    uiConfig.ageEditTextBackgroundImage = inputboxBackground;
    uiConfig.activityBackgroundImage = dialogBackground;
    
    // Colors are 0xAARRGGBB ints; the ff alpha makes each fully opaque, e.g. 0xff111111 is opaque
    // near-black.
    uiConfig.labelColor = 0xff111111;
    uiConfig.introTitleColor = 0xff111111;
    uiConfig.introTextColor = 0xff333333;
    uiConfig.ageEditTextColor = 0xff111111;
    uiConfig.linkButtonTextColor = 0xff2d2d2d;
    uiConfig.acceptButtonTextColor = 0xff124700;    
    uiConfig.declineButtonTextColor = 0xff2d2d2d;
    
    return uiConfig;
  }
  
  private static int getDrawableId(String resource, Context context, String resourcePackageName){
    int id = context.getResources().getIdentifier(resource, "drawable", resourcePackageName);
    // getIdentifier returns 0 when no such resource exists, and 0 is never a valid resource ID.
    if (id == 0) {
      Log.e("Terms", "Unable to get resource ID for " + resource + " [package " + resourcePackageName + "]");
    }
    return id;
  }
}

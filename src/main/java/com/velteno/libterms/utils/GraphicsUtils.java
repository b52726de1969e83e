package com.velteno.libterms.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.StateSet;
import android.view.View;

/**
 * The <code>GraphicsUtils</code> represents a utility class for graphics related stuff
 */
public class GraphicsUtils {

	private GraphicsUtils() {
		//Do nothing
	}
	
	/**
	 * Creates a {@link StateListDrawable} for a button.
	 * 
	 * The created {@link StateListDrawable} will have two states:
	 * <ol>
	 * <li>Focused (and/or pressed) - uses a {@link LayerDrawable} to lighten an image from the supplied resource</li>
	 * <li>Default - just uses the image from the supplied resource</li>
	 * </ol>
	 * 
	 * @param context The {@link Context}
	 * @param imageResourceId The resource ID of the image.
	 * @return A <code>StateListDrawable</code>.
	 */
	static public StateListDrawable createStateListDrawableForButtonUsingResource(Context context, int imageResourceId) {
		StateListDrawable drawable = new StateListDrawable();
		Resources res = context.getResources();
		
		// getDrawable throws Resources.NotFoundException for an id that does not exist, such as 0.
		Drawable acceptImageFocusedOrPressed = res.getDrawable(imageResourceId);
		Drawable acceptImageDefault = acceptImageFocusedOrPressed;
		
		// Composite focused and pressed images
		ColorDrawable highlight = new ColorDrawable(Color.argb(128, 255, 255, 255));
		// A white layer at alpha 128 of 255, about 50%, sits over the image to lighten it. The
		// same image instance is used under both highlights and for the default state.
		LayerDrawable setFocused = new LayerDrawable (new Drawable[]{
				acceptImageFocusedOrPressed, 
				highlight
			});
		LayerDrawable setPressed = new LayerDrawable (new Drawable[]{
				acceptImageFocusedOrPressed, 
				highlight
			});
		
		int[] focused = new int[] { android.R.attr.state_focused };
		int[] pressed = new int[] { android.R.attr.state_pressed };
		// StateListDrawable uses the first entry whose state set matches. A button that is both
		// focused and pressed shows setFocused. The wildcard must be added last, or it would match
		// every state.
		drawable.addState(focused, setFocused);
		drawable.addState(pressed, setPressed);
		drawable.addState(StateSet.WILD_CARD, acceptImageDefault);
		
		return drawable;
	}
	
	/**
	 * Given the version of the Android the device is running, set a view's background accordingly.
	 * 
	 * In Android 4.1 (API 16) the <code>setBackgroundDrawable()</code> method became deprecated
	 * in favour of <code>setBackground()</code>.
	 * 
	 * @param view The {@link View} to which to set the background.
	 * @param drawable The {@link Drawable} to set to the view background.
	 */
	@SuppressLint("NewApi")
	public static void setBackground(View view, Drawable drawable) {
		// Android 4.1 (API 16) setBackgroundDrawable has become deprecated in 
		// favour of setBackground()
		if (DeviceUtils.getInstance().isRunningOnDeviceWithMinimumAPILevel(Build.VERSION_CODES.JELLY_BEAN)) {
			// setBackground exists only from API 16. The runtime check keeps older devices on
			// setBackgroundDrawable, which is why the lint warning is suppressed.
			view.setBackground(drawable);
		} else {
			view.setBackgroundDrawable(drawable);
		}
	}
}

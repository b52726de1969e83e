/*
 * Renders one line of text into a bitmap of the given size and shows it through the sprite image
 * view it extends. The paint takes its size, colour, alignment and typeface from the arguments.
 * The bitmap is filled with the background colour before the text is drawn at its horizontal
 * middle.
 */
package com.velteno.liboffers.gui.renderer.imageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.view.ViewGroup;

import com.velteno.liboffers.utils.OffersLog;

public class SpriteTextImageViewImpl extends SpriteImageViewImpl {

	public SpriteTextImageViewImpl(Context context, String identifier, String text, ViewGroup parentView, Point dimensions, Paint.Align alignment, Typeface typeface, float textSize, int textColor, int bgColor) throws IllegalArgumentException {
		// The bare constructor runs first, so the checks below finish before the parent view is
		// touched.
		super(context);
		if (identifier == null || identifier.isEmpty()) {
			throw new IllegalArgumentException("Invalid identifier specified for Sprite");
		}
		if (text == null || text.isEmpty()) {
			throw new IllegalArgumentException("Invalid text specified for Sprite");
		}
		if (parentView == null) {
			throw new IllegalArgumentException("Invalid view group specified for Sprite");
		}
		if (textSize <= 0) {
			throw new IllegalArgumentException("Invalid font size specified for Sprite");
		}
		// Rejects only dimensions where both sides are zero or less; if just one side is, no
		// bitmap is made and the sprite is added without an image.
		if (dimensions.x <= 0 && dimensions.y <= 0) {
			throw new IllegalArgumentException("Invalid text dimensions specified for Sprite");
		}
		
		try {
		    // Prepare the text
		    Paint paint = new Paint();
		    paint.setTextSize(textSize);
		    paint.setColor(textColor);
		    paint.setAntiAlias(true);
		    paint.setTextAlign(alignment);
	        paint.setTypeface(typeface);
	        // ascent() lies above the baseline and is negative, so baseline here is ascent plus
	        // descent, negative for ordinary fonts.
	        final int pmetricsAscent = (int) (paint.ascent() + 0.5f);
	        int baseline = (int) (pmetricsAscent + paint.descent() + 0.5f);
		    
		    int textAreaWidth = dimensions.x;
		    int textAreaHeight = dimensions.y;
			
			if (textAreaWidth > 0 && textAreaHeight > 0) {
				Bitmap bitmap = Bitmap.createBitmap(textAreaWidth, textAreaHeight, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmap);
				canvas.drawColor(bgColor);
				
				// TODO - what if the text is too long for the text area?
				
				/* Android positions the y value on the baseline (*sigh*) so we fix this by passing in half the height
				 * and adding half the size of the text.
				 */
				int y = (textAreaHeight + baseline) / 2;
				// With height 40, ascent -15 and descent 4, baseline is -9 and y is 15, so the
				// text's baseline is drawn at 24.
				canvas.drawText(text, textAreaWidth / 2, Math.abs(baseline) + y, paint);
				
				if (bitmap != null) {
					this.setImageBitmap(bitmap);
				}
			}
		} catch (Throwable t) {
			// Any failure while building the bitmap is logged, and the sprite is still added to
			// the parent, possibly with no image.
			OffersLog.e("OffersSoriteText", "Error creating text for Sprite");
		}
		parentView.addView(this);
	}
	
}

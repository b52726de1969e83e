/*
 * Draws one line of text into an ARGB_8888 bitmap of the given size and passes it to the base
 * Texture through createTextureWithDictionary, marked for recycling. Bad arguments throw
 * IllegalArgumentException. Any failure while drawing or building the texture is caught and only
 * logged, and the constructor then returns normally.
 */
package com.velteno.liboffers.gui.renderer.opengl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;

import com.velteno.liboffers.utils.OffersLog;

import java.util.HashMap;

/**
 * Implementation of the TextureText class for OpenGL rendering.
 * <p/>
 * Creates a texture for text rendering by drawing the text into a bitmap.
 */
public class TextTexture extends Texture {


    public TextTexture(String id,
                                 String text,
                                 Point fontDimensions,
                                 Paint.Align align,
                                 Typeface font,
                                 float fontSize,
                                 int colorFont,
                                 int colorFontBackground) throws IllegalArgumentException {

        if (id == null || id.isEmpty()) {

            throw new IllegalArgumentException("Invalid identifier specified for TextureText");
        }
        if (text == null || text.isEmpty()) {
            throw new IllegalArgumentException("Invalid text specified for TextureText");
        }
        if (fontSize <= 0.0f) {
            throw new IllegalArgumentException("Invalid font size specified for TextureText");
        }
        // This rejects only when both sizes are non-positive. A single non-positive size passes
        // here and is stopped by the check below, whose exception is then only logged.
        if (fontDimensions.x <= 0 && fontDimensions.y <= 0) {
            throw new IllegalArgumentException("Invalid text dimensions specified for TextureText");
        }

        int width;
        int height;
        int descent;

        Paint paint;
        try {
            paint = new Paint();
            paint.setTextSize(fontSize);
            paint.setColor(colorFont);
            paint.setAntiAlias(true);
            paint.setTextAlign(align);
            paint.setTypeface(font);

            // Rounds the negative ascent, adds the descent and truncates toward zero. With ascent
            // -37.1 and descent 9.8, that is -36 + 9.8 + 0.5 = -25.7, giving -25.
            descent = (int) ((int) (paint.ascent() + 0.5f) + paint.descent() + 0.5f);

            width = fontDimensions.x;
            height = fontDimensions.y;

            if (width <= 0 || height <= 0) {
                throw new IllegalStateException("SpriteText dimensions are invalid");
            }

            Bitmap textImage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas textCanvas = new Canvas(textImage);
            textCanvas.drawColor(colorFontBackground);
            // The x is the bitmap's middle. For height 64 and descent -25, the baseline is (64 -
            // 25) / 2 = 19 (integer division), plus 25, which is 44.
            textCanvas.drawText(text, (width / 2), ((height + descent) / 2) + Math.abs(descent), paint);

            if (textImage == null) {
                throw new IllegalStateException("Failed to generate sprite text image");
            }
            // Use base Texture
            HashMap<String, Object> imageData = new HashMap<String, Object>(2);
            imageData.put("image", textImage);
            imageData.put("recycle", true);
            createTextureWithDictionary(imageData, multiThreadingEnabled);
        } catch (Throwable t) {
            // Catching Throwable means even an OutOfMemoryError from a large bitmap ends here.
            OffersLog.e("OffersTextureText", "Error creating text for Sprite");
        }
    }


}

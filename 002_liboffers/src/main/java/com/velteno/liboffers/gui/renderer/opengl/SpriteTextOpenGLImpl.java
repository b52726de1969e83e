/*
 * Builds a sprite whose texture is made from text rather than from an image file or bitmap. It
 * uses the parent's client-side constructor, validates its own arguments, then creates the GL
 * buffers and shader and fetches or creates a text texture cached under the identifier.
 */
package com.velteno.liboffers.gui.renderer.opengl;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;

public class SpriteTextOpenGLImpl extends SpriteOpenGLImpl {


    public SpriteTextOpenGLImpl(Context context,
                                String id,
                                String text,
                                Point fontDimensions,
                                Paint.Align align,
                                Typeface font,
                                float fontSize,
                                int colorFont,
                                int colorFontBackground) throws IllegalArgumentException {

        super(context);
        // These checks run after super(context), which must come first and already rejects a null
        // context; a throw here happens before any GL buffer is created.
        if (id == null || id.isEmpty()) {

            throw new IllegalArgumentException("Invalid identifier specified for Sprite");
        }
        if (text == null || text.isEmpty()) {
            throw new IllegalArgumentException("Invalid text specified for Sprite");
        }
        if (fontSize <= 0.0f) {
            throw new IllegalArgumentException("Invalid font size specified for Sprite");
        }
        // This rejects when either side is non-positive, since the texture constructor would
        // otherwise log an error and leave its texture unloaded.
        if (fontDimensions.x <= 0 || fontDimensions.y <= 0) {
            throw new IllegalArgumentException("Invalid text dimensions specified for Sprite");
        }
        // The parent's client-side constructor sets neither field, so they are set here; 1.0 draws
        // at full alpha.
        this.identifier = id;
        this.alphaMultiplier = 1.0F;
        setupVertexBuffer();
        setupIndexBuffer();
        setupShaderWithId(id);   //THIS USES 'id' TO GENERATE THE SHADER
        setupTextTexture(id, text, fontDimensions, align, font, fontSize, colorFont, colorFontBackground);

    }

    private void setupTextTexture(String id,
                                  String text,
                                  Point fontDimensions,
                                  Paint.Align align,
                                  Typeface font,
                                  float fontSize,
                                  int colorFont,
                                  int colorFontBackground) {

        // Create Texture.
        Texture texture = TextureManager.getInstance().textureForKey(id);
        // The texture is cached by id alone, so a second sprite with the same id but different
        // text reuses the first texture and shows the first text.
        if (texture == null) {
            texture = new TextureTextOpenGLImpl(id, text, fontDimensions, align, font, fontSize, colorFont, colorFontBackground);
            TextureManager.getInstance().addTextureForKey(texture, id);
        }

        this.texture = texture;
    }
}

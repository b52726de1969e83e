package com.velteno.liboffers.gui.renderer.opengl;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.opengl.GLES20;

import java.util.HashMap;

/**
 * A sprite whose texture is rendered text. It uses the bare superclass constructor and repeats the
 * rest of the setup itself.
 */
public class SpriteTextOpenGLImpl extends SpriteOpenGLImpl{

    public SpriteTextOpenGLImpl(final Context context, final String identifier, final String text, Point padding, Paint.Align align,
                                Typeface typeface, float fontSize, int width, int height, HashMap<String, Object> shaderData) throws IllegalArgumentException {
        // Rejects a null context before the checks below.
        super(context);

        if (identifier == null || identifier.isEmpty()) {
            throw new IllegalArgumentException("Invalid identifier specified for Sprite");
        }

        if (text == null || text.isEmpty()) {
            throw new IllegalArgumentException("Invalid text specified for Sprite");
        }

        if (fontSize <= 0) {
            throw new IllegalArgumentException("Invalid font size specified for Sprite");
        }

        // Rejected only when both components are at most 0, e.g. (0, 5) passes. A null padding
        // throws NullPointerException.
        if (padding.x <= 0 && padding.y <= 0) {
            throw new IllegalArgumentException("Invalid text dimensions specified for Sprite");
        }

        // SpriteOpenGL variables
        this.identifier = identifier;
        // Required here because the bare constructor leaves these unset; alpha 0 would draw
        // nothing.
        this.alphaMultiplier = 1.f;
        this.projectionDirty = true;
        this.blendFactorSource = GLES20.GL_SRC_ALPHA;
        this.blendFactorDestination = GLES20.GL_ONE_MINUS_SRC_ALPHA;
        this.customBlendingEnabled = false;


        // Perform the buffer creation steps of the superclass.
        createVertexBuffer();
        createIndexBuffer();
        createVertexArrayObject();

        // Create a shaderProgram using the provided data, and build a texture from the provided text.
        setupShaderProgram(shaderData);
        loadTextTexture(identifier, text, padding, align, typeface, fontSize, width, height);

    }

    /**
     * Attempts to load an existing texture from the TextureManager using the specified textureKey.
     * If an existing texture cannot be found, a new texture is created using the specified text
     * and added to the TextureManager with the given textureKey.
     *
     * @param textureKey The key to attempt to access the texture from / store the
     *                   texture with in the {@link TextureManager}
     *
     * @param text The text to be used in the creation of a new texture,
     *               if an existing texture cannot be retrieved
     */
    private void loadTextTexture(final String textureKey, final String text, final Point padding, final Paint.Align align,
                                 final Typeface typeface, final float fontSize, int width, int height) {
        // Cached by identifier, so a later sprite with the same identifier but different text
        // shows the first text.
        Texture localTexture = TextureManager.getInstance().textureForKey(textureKey);

        if (localTexture == null) {
            // Build the text texture
            localTexture = new TextTexture(textureKey, text, padding, align, typeface, fontSize, width, height);

            TextureManager.getInstance().addTextureForKey(localTexture, textureKey);
        }

        // Setup the texture to be used by this sprite
        this.texture = localTexture;

    }
}

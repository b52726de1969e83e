package com.velteno.liboffers.gui.renderer.opengl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;

import com.velteno.liboffers.gui.renderer.Sprite;
import com.velteno.liboffers.utils.OffersLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A Sprite made of single-image sprites, one per attached image, drawn in attach order. Draw,
 * alpha, blending, matrix, recreate and shutdown go to every attached sprite; frame, size,
 * position, rotation and scale setters are ignored.
 */
public class SpriteArrayOpenGLImpl implements Sprite {
    private final Context context;
    private final String identifier;
    private List<Bitmap> bitmapImages;

    private final List<Sprite> sprites;
    private HashMap<String, Object> shaderData;

    public SpriteArrayOpenGLImpl(final Context context, final String identifier, final List<Bitmap> bitmapImages, HashMap<String, Object> shaderData) {
        if (context == null) {
            throw new IllegalArgumentException("Invalid context specified for SpriteArray");
        }

        if (identifier == null || identifier.length() == 0) {
            throw new IllegalArgumentException("Invalid identifier specified for SpriteArray");
        }

        if (bitmapImages == null || bitmapImages.size() == 0) {
            throw new IllegalArgumentException("Invalid list of images specified for SpriteArray");
        }

        // Setup instance variables
        this.context = context;

        this.identifier = identifier;

        // Only the initial capacity; the list grows as more sprites are attached.
        this.sprites = new ArrayList<>(2);

        this.shaderData = shaderData;

        // Update the bitmap image property
        updateWithBitmapImages(bitmapImages);

        // Attach the first sprite immediately
        attachSpriteFromImagesWithIndex(0, 1.f);
    }

    /**
     * An index at or beyond imageCount() is ignored without an error. The child identifier, which
     * is also its texture cache key, is the array identifier followed by the index, e.g. "badge"
     * and 2 give "badge2". Bitmaps are passed with recycleBitmap false, so they stay usable for
     * later attaches.
     */
    public void attachSpriteFromImagesWithIndex(final Integer index, final float alpha) {
        if (index < bitmapImages.size()) {
            final String spriteIdentifier = identifier + index.toString();
            final Bitmap bitmap = bitmapImages.get(index);

            final Sprite sprite = new SpriteOpenGLImpl(context, spriteIdentifier, bitmap, shaderData, false);
            sprite.setAlphaMultiplier(alpha);

            sprites.add(sprite);
        }
    }

    /**
     * An index at or beyond spriteCount() is ignored. GL buffers are freed before the sprite
     * leaves the list. Later sprites then shift down by one index.
     */
    public void dettachSpriteAtIndex(final Integer index) {
        if (index < sprites.size()) {
            final Sprite sprite = sprites.get(index);
            sprite.shutdown();

            sprites.remove(sprite);
        }
    }

    @Override
    public void drawWithProjectionMatrix(float[] projection, boolean force) {
        for (Sprite sprite : sprites) {
            sprite.drawWithProjectionMatrix(projection, force);
        }
    }

    @Override
    public float getAlphaMultiplier() {
        // Always 1, whatever setAlphaMultiplier was given; alpha is held by each child sprite.
        return 1.f;
    }

    @Override
    public String getIdentifier() {
        return identifier;
    }

    /**
     * Counts stored images, not attached sprites; see spriteCount().
     */
    public Integer imageCount() {
        return bitmapImages.size();
    }

    @Override
    public void recreate() {
        // Pass message to our list of sprites
        for (Sprite sprite : sprites) {
            sprite.recreate();
        }
    }

    // Not supported on sprite arrays.
    @Override
    public void recreate(Bitmap bitmap, HashMap<String, Object> shaderData, boolean recycleBitmap) {
        // Do nothing.
    }

    @Override
    public void setAlphaMultiplier(float alpha) {
        // Pass message to our list of sprites
        for (Sprite sprite : sprites) {
            // Reaches only the sprites attached now; later attaches use their own alpha argument.
            sprite.setAlphaMultiplier(alpha);
        }
    }

    @Override
    public void setBlendFactorDestination(int blendFactor) {
        // Pass message to our list of sprites
        for (Sprite sprite : sprites) {
            sprite.setBlendFactorDestination(blendFactor);
        }
    }

    @Override
    public void setBlendFactorSource(int blendFactor) {
        // Pass message to our list of sprites
        for (Sprite sprite : sprites) {
            sprite.setBlendFactorSource(blendFactor);
        }
    }

    @Override
    public void setEnableCustomBlending(boolean enable) {
        // Pass message to our list of sprites
        for (Sprite sprite : sprites) {
            sprite.setEnableCustomBlending(enable);
        }
    }

    // This operation is not supported on sprite arrays.
    @Override
    public void setFrame(RectF frame) {}

    // This operation is not supported on sprite arrays.
    @Override
    public void setHeight(int height) {}

    @Override
    public void setMatrix(final float[] matrix) {
        // Pass message to our list of sprites
        for (Sprite sprite : sprites) {
            sprite.setMatrix(matrix);
        }
    }

    // This operation is not supported on sprite arrays.
    @Override
    public void setPosition(PointF position) {}

    // This operation is not supported on sprite arrays.
    @Override
    public void setRotation(PointF rotation) {}

    // This operation is not supported on sprite arrays.
    @Override
    public void setScale(float scaleX, float scaleY) {}

    // This operation is not supported on sprite arrays.
    @Override
    public void setWidth(int width) {}

    @Override
    public void shutdown() {
        // Pass message to our list of sprites
        for (Sprite sprite : sprites) {
            sprite.shutdown();
        }

        // The image list is kept, so sprites can be attached again after shutdown.
        sprites.clear();
    }

    public Integer spriteCount() {
        return sprites.size();
    }

    /**
     * Out of range only logs; the get below still throws IndexOutOfBoundsException.
     */
    public Sprite spriteObjectAtIndex(final Integer index){
        if(index >= sprites.size()){
            OffersLog.w("Offers","Index "+index+" out of bounds when accessing sprites array (size "+sprites.size()+")");
        }
        return sprites.get(index);
    }

    /**
     * Copies into a new list, so later changes to the caller's list have no effect here. Sprites
     * already attached keep their old images.
     */
    public void updateWithBitmapImages(final List<Bitmap> bitmapImages) {
        this.bitmapImages = new ArrayList<>();
        this.bitmapImages.addAll(bitmapImages);
    }
}

/*
 * Wraps one GL texture made from an ARGB_8888 bitmap. The public constructor packs the bitmap and
 * its recycle flag into a map and hands it to the creation path; both the synchronous and the
 * background branch upload on the calling thread, which needs a current GL context. After a
 * successful upload, use binds the texture on texture unit 0 and shutdown deletes it. Both do
 * nothing unless the upload completed.
 */
package com.velteno.liboffers.gui.renderer.opengl;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.velteno.liboffers.utils.OffersLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.HashMap;

public class Texture {


    /**
     * Static, so it is shared by every instance and read at construction time.
     */
    protected static boolean multiThreadingEnabled = false;
    /**
     * Keeps the copied pixel data for as long as this object lives.
     */
    private ByteBuffer pixelBuffer;
    private int textureId;
    /**
     * Set to true only after a successful upload; it gates use and deleteTexture, so textureId is
     * meaningful only while this is true.
     */
    private boolean loaded;
    private int pixelFormat;
    private int width;
    private int height;

    // For subclasses that create the texture themselves
    protected Texture() {
        // Leaves loaded false, so use and shutdown of this class do nothing for such a subclass
        // unless it overrides them.
        loaded = false;
    }


    public Texture(Bitmap _image, boolean recycleBitmap) throws IllegalArgumentException {
        if (_image == null) {
            throw new IllegalArgumentException("Tried to create texture with invalid image data");
        }

        loaded = false;
        // The keys "image" and "recycle" are the ones createTextureSynchronously reads.
        HashMap<String, Object> imageData = new HashMap<String, Object>(2);
        imageData.put("image", _image);
        imageData.put("recycle", recycleBitmap);
        createTextureWithDictionary(imageData, multiThreadingEnabled);
    }


    ///////////////////////////////////////////////////////////////////////////
    // Texture Life Cycle Methods
    ///////////////////////////////////////////////////////////////////////////
    public void shutdown() {
        deleteTexture();
    }


    ///////////////////////////////////////////////////////////////////////////
    // Texture Render Methods
    ///////////////////////////////////////////////////////////////////////////
    public void use() {
        if (loaded) {
            IntBuffer textureBufferId = IntBuffer.allocate(1);
            GLES20.glGetIntegerv(GLES20.GL_ACTIVE_TEXTURE, textureBufferId);
            // Switches to unit 0 only when another unit is active; either way, the binding below
            // goes to unit 0.
            if (textureBufferId.get(0) != GLES20.GL_TEXTURE0) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            }
            GLES20.glBindTexture(0x0DE1, textureId);
        }
    }


    ///////////////////////////////////////////////////////////////////////////
    // OpenGL Texture Creation Methods
    ///////////////////////////////////////////////////////////////////////////


    protected void createTextureWithDictionary(HashMap<String, Object> imageData, boolean background) {
        if (background) {
            createTextureInBackgroundWithDictionary(imageData);
        } else {
            createTextureSynchronously(imageData);
        }
    }


    // Background creation currently uploads the texture on the calling thread as well
    protected void createTextureInBackgroundWithDictionary(HashMap<String, Object> imageData) {
        createTextureSynchronously(imageData);
    }


    private void createTextureSynchronously(HashMap<String, Object> imageData) {
        OffersLog.d("OffersTexture", "Creating texture in the background", false);
        boolean success = true;
        Bitmap image = (Bitmap) imageData.get("image");
        // A null or already recycled bitmap throws IllegalStateException, leaving loaded false.
        if (image != null && !image.isRecycled()) {
            textureId = uploadBitmapToGL(image);
            OffersLog.d("OffersTexture", "Created texture with Id: " + textureId, false);
            // Recycle the bitmap if requested
            if (imageData.containsKey("recycle") && (Boolean) imageData.get("recycle")) {
                // Free the backing store for the bitmap.
                OffersLog.d("OffersTexture", "Recycling image data", false);
                // A recycled bitmap can no longer be drawn or read, so callers should pass recycle
                // only for bitmaps nothing else uses.
                image.recycle();
            }
        } else {

            throw new IllegalStateException("Invalid image data for texture creation");
        }
        // Any exception above skips this line, so loaded becomes true only once a texture id has
        // been generated and filled.
        loaded = success;
    }

    private int uploadBitmapToGL(Bitmap bitmap) {

        Bitmap.Config bitmapConfig = bitmap.getConfig();
        // Only ARGB_8888 is accepted, at 4 bytes per pixel; any other config throws
        // IllegalStateException.
        if (bitmapConfig == Bitmap.Config.ARGB_8888) {
            pixelFormat = GLES20.GL_RGBA; // Internal format
            width = bitmap.getWidth();
            height = bitmap.getHeight();
            // For example, a 64×32 bitmap needs 64 × 32 × 4 = 8192 bytes.
            ByteBuffer imageBuffer = ByteBuffer.allocate(width * height * (32 / 8)).order(ByteOrder.nativeOrder());
            bitmap.copyPixelsToBuffer(imageBuffer);
            // copyPixelsToBuffer advances the position; rewinding it lets glTexImage2D read from
            // the first pixel.
            imageBuffer.position(0);
            pixelBuffer = imageBuffer;
            // Create empty texture
            IntBuffer textureBufferId = IntBuffer.allocate(1);
            GLES20.glGenTextures(1, textureBufferId);
            // Bind texture
            GLES20.glBindTexture(0x0DE1, textureBufferId.get(0));
            // Texture params
            GLES20.glTexParameteri(0x0DE1, 0x2801, 0x2601);
            GLES20.glTexParameteri(0x0DE1, 0x2800, 0x2601);
            GLES20.glTexParameteri(0x0DE1, 0x2802, 0x812F);
            GLES20.glTexParameteri(0x0DE1, 0x2803, 0x812F);
            // Uploads width×height pixels, with RGBA as both the internal and the source format
            // and one unsigned byte per channel. The new texture is still bound after this method
            // returns.
            GLES20.glTexImage2D(0x0DE1, 0, pixelFormat, width, height, 0, pixelFormat, GLES20.GL_UNSIGNED_BYTE, pixelBuffer);
            return textureBufferId.get(0);
        } else {
            throw new IllegalStateException("Invalid bitmap image format (" + bitmapConfig.toString() + ") when trying to create texture");
        }
    }


    private void deleteTexture() {
        if (loaded) {
            OffersLog.d("OffersTexture", "Deleting texture with Id: " + textureId, false);
            IntBuffer textureBufferId = IntBuffer.allocate(1);
            // put advances the position, so it is reset to 0 for glDeleteTextures to read the id.
            textureBufferId.put(textureId).position(0);
            GLES20.glDeleteTextures(1, textureBufferId);
        }
    }

}

/*
 * Draws a textured, tinted quad with OpenGL ES 2.0. The full constructors copy a fixed four-vertex
 * quad and its strip indices into native buffers and upload them to GL buffer objects. They then
 * fetch or build a shader program and a texture, both cached in shared managers under the sprite
 * identifier. Each draw binds those buffers, multiplies the caller's projection by the sprite
 * matrix, sets the alpha uniform and issues one strip draw; setMatrix and updateAlpha change what
 * the next draw uses. shutdown deletes only the buffer objects, and every GL call here needs a
 * current GL context on the calling thread.
 */
package com.velteno.liboffers.gui.renderer.opengl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.velteno.liboffers.gui.renderer.Sprite;
import com.velteno.liboffers.gui.theme.ThemeManager;
import com.velteno.liboffers.utils.OffersLog;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

public class SpriteOpenGLImpl implements Sprite {

    class CONSTANTS {

        public static final String TAG = "OffersSprite";
    }


    /**
     * Java floats are 32 bits, so this is 4; every byte size, stride and offset below is built
     * from it.
     */
    static private int bytesPerFloat = Float.SIZE / 8;
    /**
     * Four vertices of nine floats each, 36 floats in all: (1,-1) with texcoord (1,1), (1,1) with
     * (1,0), (-1,1) with (0,0) and (-1,-1) with (0,1), all white and opaque. The quad therefore
     * spans -1..1 on both axes, with t running from 0 at the top edge to 1 at the bottom.
     */
    static private final float vertexData[] = {
            // Interleaved XYZ position, RGBA colour and 2D texture coordinates
            1.0f, -1.0f, 0.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 0.0f, 1.0f,
            1.0f, 1.0f, 1.0f, 1.0f, 0.0f, -1.0f, 1.0f, 0.0f, 1.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, -1.0f, -1.0f, 0.0f,
            1.0f, 1.0f, 1.0f, 1.0f, 0.0f, 1.0f
    };
    /**
     * As a triangle strip, the order v1, v0, v2, v3 gives the triangles (v1,v0,v2) and (v0,v2,v3),
     * which together cover the whole square; the draw uses all 4 indices.
     */
    static private final short[] indexData = {
            1, 0, 2, 3
    };
    /**
     * Key under which the shader and texture are shared; sprites built with the same identifier
     * reuse the first one's shader and texture.
     */
    protected String identifier;


    private Context context;
    private IntBuffer vertexBufferId;
    private FloatBuffer vertexBuffer;
    private IntBuffer indexBufferId;
    private ShortBuffer indexBuffer;
    /**
     * Model transform multiplied on the right of the projection at draw time; it is the identity
     * until setMatrix replaces it.
     */
    private float matrix[] = new float[16];
    private FloatBuffer matrixBuffer;
    private ShaderProgram shaderProgram;
    /**
     * Stays null when the image could not be loaded; drawing then binds texture name 0 instead.
     */
    protected Texture texture;
    /**
     * Scales the vertex colour in the shader; the client-side constructor leaves it at 0, so
     * subclasses must set it before drawing.
     */
    protected float alphaMultiplier;


    //Subclass constructor
    public SpriteOpenGLImpl(Context context) throws IllegalArgumentException {
        // Builds only the client-side vertex and index data. No GL objects, shader or texture are
        // created, so a subclass must call the setup methods itself after its own checks.
        if (context == null) {

            throw new IllegalArgumentException("Invalid context specified for Sprite");
        }
        this.context = context;
        Matrix.setIdentityM(matrix, 0);
        matrixBuffer = FloatBuffer.wrap(matrix);
        // Vertex buffer
        vertexBuffer = ByteBuffer.allocateDirect(vertexData.length * bytesPerFloat)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        // put leaves the position at the end; rewinding to 0 lets glBufferData read all 36 floats
        // instead of none. The same applies to the index buffer below.
        vertexBuffer.put(vertexData).position(0);
        // Index buffer
        indexBuffer = ByteBuffer.allocateDirect(indexData.length * 2)
                .order(ByteOrder.nativeOrder())
                .asShortBuffer();
        indexBuffer.put(indexData).position(0);
    }


    //Designated constructor
    public SpriteOpenGLImpl(Context context, String id, String imageFile) throws IllegalArgumentException {
        // All arguments are checked before any GL call, so a bad argument leaves no buffer objects
        // behind.
        if (context == null) {
            throw new IllegalArgumentException("Invalid context specified for Sprite");
        }
        if (id == null || id.length() == 0) {
            throw new IllegalArgumentException("Invalid identifier specified for Sprite");
        }
        if (imageFile == null || imageFile.length() == 0) {
            throw new IllegalArgumentException("Invalid image file specified for Sprite");
        }
        this.context = context;
        this.identifier = id;
        this.alphaMultiplier = 1.0F;
        Matrix.setIdentityM(matrix, 0);
        matrixBuffer = FloatBuffer.wrap(matrix);
        // Vertex buffer
        vertexBuffer = ByteBuffer.allocateDirect(vertexData.length * bytesPerFloat)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        vertexBuffer.put(vertexData).position(0);
        // Index buffer
        indexBuffer = ByteBuffer.allocateDirect(indexData.length * 2)
                .order(ByteOrder.nativeOrder())
                .asShortBuffer();
        indexBuffer.put(indexData).position(0);
        // The buffers must be filled above before these uploads. If a texture is already cached
        // under id, imageFile is never read.
        setupVertexBuffer();
        setupIndexBuffer();
        setupShaderWithId(id);
        setupTextureWithId(id, imageFile);
    }


    //Designated constructor
    public SpriteOpenGLImpl(Context context, String id, Bitmap imageData, boolean recycle) throws IllegalArgumentException {
        // Works like the asset-based constructor but with a caller-supplied bitmap. recycle is
        // honoured only when a new texture is made, so with a texture already cached under id the
        // bitmap is neither uploaded nor recycled.
        if (context == null) {
            throw new IllegalArgumentException("Invalid context specified for Sprite");
        }
        if (id == null || id.length() == 0) {
            throw new IllegalArgumentException("Invalid identifier specified for Sprite");
        }
        if (imageData == null) {
            throw new IllegalArgumentException("Trying to create sprite with invalid image data");
        }
        this.context = context;
        this.identifier = id;
        this.alphaMultiplier = 1.0F;
        Matrix.setIdentityM(matrix, 0);
        matrixBuffer = FloatBuffer.wrap(matrix);
        // Vertex buffer
        vertexBuffer = ByteBuffer.allocateDirect(vertexData.length * bytesPerFloat)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        vertexBuffer.put(vertexData).position(0);
        // Index buffer
        indexBuffer = ByteBuffer.allocateDirect(indexData.length * 2)
                .order(ByteOrder.nativeOrder())
                .asShortBuffer();
        indexBuffer.put(indexData).position(0);
        setupVertexBuffer();
        setupIndexBuffer();
        setupShaderWithId(id);
        setupTextureWithId(id, imageData, recycle);
    }


    ///////////////////////////////////////////////////////////////////////////
    // Sprite Interface Methods
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public String getIdentifier() {
        return identifier;
    }


    ///////////////////////////////////////////////////////////////////////////
    // Sprite Life Cycle Interface Methods
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public void shutdown() {
        // Shader and texture stay in their managers for other sprites with the same id.
        // drawWithProjectionMatrix must not be called afterwards, because it reads the buffer ids
        // that deleteBuffers sets to null.
        deleteBuffers();
    }


    ///////////////////////////////////////////////////////////////////////////
    // Sprite Attribute Set Methods
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public void setPosition(PointF pos) {
    }


    @Override
    public void setScale(float scaleWidth, float scaleHeight) {
    }


    @Override
    public void setFrame(RectF rect) {

    }


    @Override
    public void setWidth(int width) {

    }


    @Override
    public void setHeight(int height) {

    }


    @Override
    public void setRotation(PointF rotation) {
    }


    @Override
    public void setMatrix(float[] m) {
        // Copies exactly 16 floats into the sprite's own array, so later changes to m have no
        // effect until setMatrix is called again; m must hold at least 16 values.
        for (int i = 0; i < 16; i++) {
            matrix[i] = m[i];
        }
    }


    @Override
    public void updateAlpha(float alpha) {
        // The shader multiplies the vertex colour by this value. With the white vertices and 0.5,
        // the colour becomes (0.5,0.5,0.5,0.5) before it is multiplied by the texel.
        alphaMultiplier = alpha;
    }


    ///////////////////////////////////////////////////////////////////////////
    // Sprite Render Interface Methods
    ///////////////////////////////////////////////////////////////////////////
    public void drawWithProjectionMatrix(float[] projectionMatrix) {
        // Opened here and closed by popGroupMarker as the last call of this method.
        OpenGLExtensions.pushGroupMarker("Offers Render - Sprite");
        // Bind buffers
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferId.get(0));
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBufferId.get(0));
        // Set shader values
        shaderProgram.use();
        // The result is projection × sprite matrix in column-major order. With the identity matrix
        // set at construction, the projection passes through unchanged.
        float newProjectionMatrix[] = new float[16];
        Matrix.multiplyMM(newProjectionMatrix, 0, projectionMatrix, 0, matrix, 0);
        // This slot is registered to the shader's Projection uniform in setupShaderWithId, which
        // is the only matrix gl_Position uses.
        shaderProgram.setUniformForModelViewProjectionMatrix(newProjectionMatrix);
        shaderProgram.setUniformForAlphaMultiplier(alphaMultiplier);
        // Position
        int offset = 0;
        // Each vertex is 9 floats, a stride of 9 × 4 = 36 bytes; the position is the first 3
        // floats, at byte 0.
        GLES20.glVertexAttribPointer(
                ShaderProgram.ATTRIBUTES.ATTRIB_POSITION.ordinal(),
                3,
                GLES20.GL_FLOAT,
                false,
                9 * bytesPerFloat,
                offset);
        GLES20.glEnableVertexAttribArray(ShaderProgram.ATTRIBUTES.ATTRIB_POSITION.ordinal());
        // Color
        offset += 12;
        GLES20.glVertexAttribPointer(
                ShaderProgram.ATTRIBUTES.ATTRIB_COLOR.ordinal(),
                4,
                GLES20.GL_FLOAT,
                false,
                9 * bytesPerFloat,
                offset);
        GLES20.glEnableVertexAttribArray(ShaderProgram.ATTRIBUTES.ATTRIB_COLOR.ordinal());
        // Texture coords
        offset += 16;
        GLES20.glVertexAttribPointer(
                ShaderProgram.ATTRIBUTES.ATTRIB_TEXCOORD.ordinal(),
                2,
                GLES20.GL_FLOAT,
                false,
                9 * bytesPerFloat,
                offset);
        GLES20.glEnableVertexAttribArray(ShaderProgram.ATTRIBUTES.ATTRIB_TEXCOORD.ordinal());
        // Bind texture
        if (texture != null) {
            texture.use();
        } else {
            // With no texture, name 0 is bound so that a texture left bound by an earlier draw is
            // not sampled.
            GLES20.glBindTexture(0x0DE1, 0);
        }
        // Draw
        GLES20.glDrawElements(GLES20.GL_TRIANGLE_STRIP, indexData.length, GLES20.GL_UNSIGNED_SHORT, 0);
        OpenGLExtensions.popGroupMarker();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Utility Methods
    ///////////////////////////////////////////////////////////////////////////

    protected void setupVertexBuffer() {
        // Creates one buffer object, uploads the 36 floats (144 bytes) as static data, and leaves
        // that buffer bound to the array target.
        OffersLog.d(CONSTANTS.TAG, "Generating vertex buffer", false);
        vertexBufferId = IntBuffer.allocate(1);
        GLES20.glGenBuffers(1, vertexBufferId);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferId.get(0));
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertexData.length * bytesPerFloat, vertexBuffer, GLES20.GL_STATIC_DRAW);
        OffersLog.d(CONSTANTS.TAG, "Generated vertex buffer with Id: " + vertexBufferId.get(0), false);
    }


    /**
     * Does the same for the 4 indices at 2 bytes each, 8 bytes in all; indexBufferId keeps the
     * generated name for binding at draw time and for deletion.
     */
    protected void setupIndexBuffer() {
        OffersLog.d(CONSTANTS.TAG, "Generating index buffer", false);
        indexBufferId = IntBuffer.allocate(1);
        GLES20.glGenBuffers(1, indexBufferId);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBufferId.get(0));
        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexData.length * 2, indexBuffer, GLES20.GL_STATIC_DRAW);
        OffersLog.d(CONSTANTS.TAG, "Generated index buffer with Id: " + indexBufferId.get(0), false);
    }


    /**
     * The vertex shader scales the colour by alphaMultiplier and transforms the position by
     * Projection alone. The fragment shader multiplies that colour by the sampled texel.
     */
    protected void setupShaderWithId(String id) {
        String vertexShader =
                "" +
                        "attribute vec4 Position;" +
                        "attribute vec4 SourceColor;" +

                        "varying vec4 DestinationColor;" +

                        "uniform mat4 Projection;" +
                        "uniform mat4 Modelview;" +
                        "uniform float alphaMultiplier;" +

                        "attribute vec2 TexCoordIn;" +
                        "varying vec2 TexCoordOut;" +

                        "void main(void) {" +
                        "   DestinationColor = SourceColor * alphaMultiplier;" +
                        "   gl_Position = Projection * Position;" +
                        "   TexCoordOut = TexCoordIn;" +
                        "}";

        String fragmentShader =
                "" +
                        "varying lowp vec4 DestinationColor; " +
                        "varying lowp vec2 TexCoordOut;" +
                        "uniform sampler2D Texture;" +
                        "void main(void) {" +
                        "   gl_FragColor = DestinationColor * texture2D(Texture, TexCoordOut);" +
                        "}";

        // Programs are cached per sprite identifier, so this build runs only when the shared
        // manager has nothing under id; later sprites with the same id get the same program.
        ShaderProgram shaderProgram = ShaderProgramManager.getInstance().programForKey(id);
        if (shaderProgram == null) {
            shaderProgram = new ShaderProgram(vertexShader, fragmentShader);
            // These slot numbers are the ones drawWithProjectionMatrix passes to
            // glVertexAttribPointer and the uniform setters, so both places must stay in step.
            // Attributes are registered before link() and uniforms after it.
            shaderProgram.addAttributeAtIndex(ShaderProgram.ATTRIBUTES.ATTRIB_POSITION.ordinal(), "Position");
            shaderProgram.addAttributeAtIndex(ShaderProgram.ATTRIBUTES.ATTRIB_COLOR.ordinal(), "SourceColor");
            shaderProgram.addAttributeAtIndex(ShaderProgram.ATTRIBUTES.ATTRIB_TEXCOORD.ordinal(), "TexCoordIn");
            shaderProgram.link();
            shaderProgram.addUniformAtIndex(ShaderProgram.UNIFORMS.UNIFORM_MODELVIEWPROJECTION_MATRIX.ordinal(), "Projection");
            shaderProgram.addUniformAtIndex(ShaderProgram.UNIFORMS.UNIFORM_MODELVIEW_MATRIX.ordinal(), "Modelview");
            // This class gives the Texture sampler no value, so it keeps the GLSL default of unit
            // 0, which is the unit Texture.use selects.
            shaderProgram.addUniformAtIndex(ShaderProgram.UNIFORMS.UNIFORM_TEXTURE.ordinal(), "Texture");
            shaderProgram.addUniformAtIndex(ShaderProgram.UNIFORMS.UNIFORM_ALPHA_MULT.ordinal(), "alphaMultiplier");

            ShaderProgramManager.getInstance().addProgramForKey(shaderProgram, id);
        }
        this.shaderProgram = shaderProgram;
    }


    protected void deleteBuffers() {
        OffersLog.d(CONSTANTS.TAG, "Deleting vertex and index buffers", false);

        // Each id is set to null after deletion, so calling this a second time deletes nothing.
        if (vertexBufferId != null) {
            OffersLog.d(CONSTANTS.TAG, "Deleting vertex buffer with Id: " + vertexBufferId.get(0), false);
            GLES20.glDeleteBuffers(1, vertexBufferId);
            vertexBufferId = null;
        }

        if (indexBufferId != null) {
            OffersLog.d(CONSTANTS.TAG, "Deleting index buffer with Id: " + indexBufferId.get(0), false);
            GLES20.glDeleteBuffers(1, indexBufferId);
            indexBufferId = null;
        }
    }


    protected void setupTextureWithId(String id, String imageFile) {

        // A texture already cached under id is reused and imageFile is ignored. For example, two
        // sprites with id "close" but different files both show the first file's image.
        Texture texture = TextureManager.getInstance().textureForKey(id);
        if (texture == null) {
            Bitmap image = null;
            try {
                InputStream imageStream = ThemeManager.getInstance().activeTheme().openAsset(imageFile, context, "images");
                try {
                    // decodeStream returns null for data it cannot decode; image then stays null
                    // and the sprite gets no texture, with nothing logged.
                    image = BitmapFactory.decodeStream(imageStream);
                } finally {
                    try {
                        // Sits in finally, so the stream is closed even when decoding throws.
                        imageStream.close();
                    } catch (IOException e) {
                        // Ignore.
                    }
                }
            } catch (NullPointerException e) {
                // Only NullPointerException and IOException are caught. Either one is logged and
                // leaves image null, so texture stays null and drawing binds texture 0.
                OffersLog.e(CONSTANTS.TAG, "Failed to create sprite " + imageFile);
                OffersLog.e(CONSTANTS.TAG, "Error: " + e.getLocalizedMessage());
            } catch (IOException e) {
                OffersLog.e(CONSTANTS.TAG, "Failed to create sprite " + imageFile);
                OffersLog.e(CONSTANTS.TAG, "Error: " + e.getLocalizedMessage());
            }

            if (image != null) {
                // The decoded bitmap is local to this method, so it is recycled once uploaded.
                texture = new Texture(image, true);
                TextureManager.getInstance().addTextureForKey(texture, id);
            }
        }
        this.texture = texture;
    }


    protected void setupTextureWithId(String id, Bitmap imageData, boolean recycle) {

        Texture texture = TextureManager.getInstance().textureForKey(id);
        if (texture == null) {
            texture = new Texture(imageData, recycle);
            TextureManager.getInstance().addTextureForKey(texture, id);
        }
        this.texture = texture;
    }
}

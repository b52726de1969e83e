package com.velteno.liboffers.gui.renderer.opengl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.GLES30;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * One textured quad drawn as a four-vertex triangle strip. GL buffers, plus a vertex array object
 * on GLES 3, are made at construction and freed by shutdown(). Textures and shader programs come
 * from shared managers and are not freed here.
 */
public class SpriteOpenGLImpl implements Sprite
{
    /**
     * Must equal indexData.length (4), the element count given to glDrawElements.
     */
    private static int indexCount = 4;
    /**
     * Nine floats per vertex (3 position, 4 colour, 2 texture), so the stride is 36 bytes. Colour
     * starts at byte 12 and texture at byte 28. Texture v is 1 at y = -1, so the top bitmap row
     * maps to the top of the quad.
     */
    private static final float vertexData[] = {
            // Position, RGBA, Texture
            1.f, -1.f, 0.f,  1.f, 1.f, 1.f, 1.f,  1.f, 1.f,
            1.f, 1.f, 0.f,   1.f, 1.f, 1.f, 1.f,  1.f, 0.f,
            -1.f, 1.f, 0.f,  1.f, 1.f, 1.f, 1.f,  0.f, 0.f,
            -1.f, -1.f, 0.f, 1.f, 1.f, 1.f, 1.f,  0.f, 1.f,
    };
    /**
     * The strip gives triangles (1,0,2) and (0,2,3): top-right, bottom-right, top-left, then
     * bottom-right, top-left, bottom-left. Together they cover the whole square.
     */
    private static final short indexData[] = {
            1, 0,  2, 3,
    };

    private Context context;

    private final float modelviewMatrix[] = new float[16];

    Texture texture;
    private ShaderProgram shaderProgram;
    private IntBuffer vertexBufferIds;
    private IntBuffer indexBufferIds;
    private IntBuffer vertexArrayIds;
    private FloatBuffer vertexBuffer;
    private ShortBuffer indexBuffer;
    String identifier;
    float alphaMultiplier;
    boolean projectionDirty;
    int blendFactorSource;
    int blendFactorDestination;
    boolean customBlendingEnabled;
    private String imageFile;

    /**
     * Used by subclasses. It only sets the matrix and client-side buffers, leaving identifier,
     * alpha (0), blending and all GL objects unset. The subclass must set these and call the
     * create and setup methods itself.
     */
    SpriteOpenGLImpl(final Context context) throws IllegalArgumentException {
        if (context == null) {
            throw new IllegalArgumentException("Invalid context specified for Sprite");
        }

        this.context = context;

        // Setup default modelview matrix
        Matrix.setIdentityM(modelviewMatrix, 0);

        // Setup buffers for storing data to be interpreted by OpenGL
        vertexBuffer = ByteBuffer.allocateDirect(vertexData.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // put() leaves the position at the end; rewinding makes glBufferData read from the first
        // float. The direct, native-order buffer holds 36 floats, or 144 bytes.
        vertexBuffer.put(vertexData).position(0);

        // Four shorts, or 8 bytes.
        indexBuffer = ByteBuffer.allocateDirect(indexData.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
        indexBuffer.put(indexData).position(0);
    }

    /**
     * rebuild() issues GL calls, so this must run on a thread with a current GL context. The
     * bitmap is only used, and only recycled, when no texture is cached under the identifier.
     */
    public SpriteOpenGLImpl(final Context context, final String identifier, final Bitmap bitmap, HashMap<String, Object> shaderData, boolean recycleBitmap) throws IllegalArgumentException {
        if (context == null) {
            throw new IllegalArgumentException("Invalid context specified for Sprite");
        }

        if (identifier == null || identifier.length() == 0) {
            throw new IllegalArgumentException("Invalid identifier specified for Sprite");
        }

        if (bitmap == null) {
            throw new IllegalArgumentException("Trying to create sprite with invalid image data");
        }

        this.context = context;

        this.identifier = identifier;

        alphaMultiplier = 1.f;
        projectionDirty = true;
        blendFactorSource = GLES20.GL_SRC_ALPHA;
        blendFactorDestination = GLES20.GL_ONE_MINUS_SRC_ALPHA;
        customBlendingEnabled = false;

        // Setup default modelview matrix
        Matrix.setIdentityM(modelviewMatrix, 0);

        // Setup buffers for storing data to be interpreted by OpenGL
        vertexBuffer = ByteBuffer.allocateDirect(vertexData.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertexBuffer.put(vertexData).position(0);

        indexBuffer = ByteBuffer.allocateDirect(indexData.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
        indexBuffer.put(indexData).position(0);

        // Create a new buffer so OpenGL can draw the sprite, and create a texture using the bitmap
        rebuild(bitmap, shaderData, recycleBitmap);
    }

    /**
     * imageFile is stored before rebuild because rebuild falls back on it when no bitmap is given.
     * recreate() also reloads from it later.
     */
    public SpriteOpenGLImpl(Context context, final String identifier, final String imageFile, HashMap<String, Object> shaderData) throws IllegalArgumentException {
        if (context == null) {
            throw new IllegalArgumentException("Invalid context specified for Sprite");
        }

        if (identifier == null || identifier.length() == 0) {
            throw new IllegalArgumentException("Invalid identifier specified for Sprite");
        }

        if (imageFile == null || imageFile.length() == 0) {
            throw new IllegalArgumentException("Invalid image file specified for Sprite");
        }

        this.context = context;

        this.identifier = identifier;

        alphaMultiplier = 1.f;
        projectionDirty = true;
        blendFactorSource = GLES20.GL_SRC_ALPHA;
        blendFactorDestination = GLES20.GL_ONE_MINUS_SRC_ALPHA;
        customBlendingEnabled = false;

        // Setup default modelview matrix
        Matrix.setIdentityM(modelviewMatrix, 0);

        // Setup buffers for storing data to be interpreted by OpenGL
        vertexBuffer = ByteBuffer.allocateDirect(vertexData.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertexBuffer.put(vertexData).position(0);

        indexBuffer = ByteBuffer.allocateDirect(indexData.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
        indexBuffer.put(indexData).position(0);

        // Store image file name
        this.imageFile = imageFile;

        // Create a new buffer so OpenGL can draw the sprite, and create a texture from the image file
        rebuild(null, shaderData, false);
    }

    /**
     * Buffers must exist before the vertex array object, which records their ids. With neither a
     * bitmap nor an image file, the current texture is left in place.
     */
    private void rebuild(Bitmap bitmap, HashMap<String, Object> shaderData, boolean recycleBitmap) {
        // Create buffers for storing vertex and index data to be interpreted by OpenGL
        createVertexBuffer();
        createIndexBuffer();
        createVertexArrayObject();

        // Create the shader program to use for this sprite.
        setupShaderProgram(shaderData);

        // We prefer bitmaps
        if(bitmap != null){
            // The identifier is the texture cache key, so sprites sharing it share the first
            // texture made under it.
            loadTextureFromBitmap(identifier, bitmap, recycleBitmap);
        } else if(imageFile != null){
            loadTextureFromAsset(identifier, imageFile);
        } else {
            OffersLog.w("OffersSprite","No assets with which to recreate sprite");
        }
    }

    /**
     * Attempts to load an existing texture from the TextureManager using the specified textureKey.
     * If an existing texture cannot be found, a new texture is created using the specified bitmap
     * and added to the TextureManager with the given textureKey.
     *
     * @param textureKey The key to attempt to access the texture from / store the
     *                   texture with in the {@link TextureManager}
     *
     * @param bitmap The bitmap to be used in the creation of a new texture,
     *               if an existing texture cannot be retrieved
     */
    private void loadTextureFromBitmap(String textureKey, Bitmap bitmap, boolean recycleBitmap){
        Texture localTexture = TextureManager.getInstance().textureForKey(textureKey);

        // When a cached texture is found, the given bitmap is neither used nor recycled here.
        if (localTexture == null) {

            localTexture = new Texture(bitmap, recycleBitmap);

            TextureManager.getInstance().addTextureForKey(localTexture, textureKey);
        }

        // Setup the sprite
        this.texture = localTexture;

    }

    /**
     * Attempts to load an existing texture from the TextureManager using the specified textureKey.
     * If an existing texture cannot be found, a new texture is created using the bitmap
     * obtained from the provided assetName, which is subsequently added to the TextureManager
     * with the given textureKey.
     *
     * @param textureKey The key to attempt to access the texture from / store the
     *                   texture with in the {@link TextureManager}
     *
     * @param assetName The name of the bitmap asset to be used in the creation of a new texture,
     *                  if an existing texture cannot be retrieved
     */
    private void loadTextureFromAsset(String textureKey, String assetName){
        Texture localTexture = TextureManager.getInstance().textureForKey(textureKey);

        if (localTexture == null) {

            Bitmap bitmap = null;
            try {
                // A null stream or theme is caught below as a NullPointerException and only
                // logged, leaving texture null.
                InputStream stream = ThemeManager.getInstance().activeTheme().openAsset(assetName, context, "images");
                try {
                    // decodeStream returns null for undecodable data; then nothing is cached and
                    // texture becomes null.
                    bitmap = BitmapFactory.decodeStream(stream);
                } finally {
                    try {
                        stream.close();
                    } catch (IOException ignored) {}
                }

            } catch (IOException | NullPointerException ex) {
                OffersLog.e("OffersSprite", "Failed to create sprite " + assetName);
                OffersLog.e("OffersSprite","Error: "+ex.getLocalizedMessage());
            }

            if(bitmap != null){
                // This bitmap was decoded here and has no other owner, so the Texture may recycle
                // it.
                localTexture = new Texture(bitmap, true);

                TextureManager.getInstance().addTextureForKey(localTexture, textureKey);
            }

        }

        // Setup the sprite
        this.texture = localTexture;
    }

    /**
     * GLES 3 path. The vertex array object already holds the attribute layout and element buffer,
     * so binding it is enough. A custom blend function is not restored afterwards and stays in
     * effect for later draws.
     */
    private void drawWithVertexArray(float[] projection, boolean force) {
        if (customBlendingEnabled) {
            GLES20.glBlendFunc(blendFactorSource, blendFactorDestination);
        }

        // Start using our shader program
        shaderProgram.use();

        // Pass matrices to shaderProgram
        if (force || projectionDirty) {
            // A changed projection is only uploaded when force is true or on the first draw.
            shaderProgram.setUniform4FloatVectorValue(projection, "Projection");
            projectionDirty = false;
        }
        // The modelview is uploaded on every draw, so setMatrix takes effect without force.
        shaderProgram.setUniform4FloatVectorValue(modelviewMatrix, "Modelview");

        // Set the opacity in the shader
        shaderProgram.setUniformFloatValue(alphaMultiplier, "alphaMultiplier");

        // Bind the texture so OpenGL knows which one we're using
        if (texture != null) {
            texture.use();
        } else {
            // Clears the binding so a texture left bound by another sprite is not drawn on this
            // quad.
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }

        GLES30.glBindVertexArray(vertexArrayIds.get(0));

        // Offset 0 into the element buffer bound through the vertex array object.
        GLES20.glDrawElements(GLES20.GL_TRIANGLE_STRIP, indexCount, GLES20.GL_UNSIGNED_SHORT, 0);

        // Unbinding keeps later buffer binds by other code from changing this object's recorded
        // state.
        GLES30.glBindVertexArray(0);
    }

    /**
     * GLES 2 path. Without a vertex array object, buffers and attribute pointers are set again on
     * every draw.
     */
    private void drawWithBuffers(float[] projection, boolean force) {
        if (customBlendingEnabled) {
            GLES20.glBlendFunc(blendFactorSource, blendFactorDestination);
        }

        // Bind the buffers so OpenGL knows which ones we're using
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferIds.get(0));
        // Both bindings must be in place before the attribute pointers and the draw; their offsets
        // are read relative to these buffers.
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBufferIds.get(0));

        // Start using our shader program
        shaderProgram.use();

        // Pass matrices to shaderProgram
        if (force || projectionDirty) {
            shaderProgram.setUniform4FloatVectorValue(projection, "Projection");
            projectionDirty = false;
        }
        shaderProgram.setUniform4FloatVectorValue(modelviewMatrix, "Modelview");

        // Set the opacity in the shader
        shaderProgram.setUniformFloatValue(alphaMultiplier, "alphaMultiplier");

        // Set the position for this object
        GLES20.glVertexAttribPointer(ShaderProgram.ATTRIBUTES.ATTRIB_POSITION.ordinal(), 3, GLES20.GL_FLOAT, false, 36, 0);
        GLES20.glEnableVertexAttribArray(ShaderProgram.ATTRIBUTES.ATTRIB_POSITION.ordinal());

        // Set the color for this object
        GLES20.glVertexAttribPointer(ShaderProgram.ATTRIBUTES.ATTRIB_COLOR.ordinal(), 4, GLES20.GL_FLOAT, false, 36, 12);
        GLES20.glEnableVertexAttribArray(ShaderProgram.ATTRIBUTES.ATTRIB_COLOR.ordinal());

        // Set the texture for this object
        GLES20.glVertexAttribPointer(ShaderProgram.ATTRIBUTES.ATTRIB_TEXCOORD.ordinal(), 2, GLES20.GL_FLOAT, false, 36, 28);
        GLES20.glEnableVertexAttribArray(ShaderProgram.ATTRIBUTES.ATTRIB_TEXCOORD.ordinal());

        // Bind the texture so OpenGL knows which one we're using
        if (texture != null) {
            texture.use();
        } else {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }

        // Use the configured vertex and index buffers to draw to the current frame buffer
        GLES20.glDrawElements(GLES20.GL_TRIANGLE_STRIP, indexCount, GLES20.GL_UNSIGNED_SHORT, 0);
    }

    /**
     * Attribute indices are the ATTRIBUTES ordinals, the same locations the attribute pointers
     * use. "simple" is the cache key for the built-in shader below.
     */
    private HashMap<String, Object> defaultShaderData() {
        HashMap<String, Object> defaultAttributes = new HashMap<>(3);
        defaultAttributes.put("Position", ShaderProgram.ATTRIBUTES.ATTRIB_POSITION.ordinal());
        defaultAttributes.put("SourceColor", ShaderProgram.ATTRIBUTES.ATTRIB_COLOR.ordinal());
        defaultAttributes.put("TexCoordIn", ShaderProgram.ATTRIBUTES.ATTRIB_TEXCOORD.ordinal());

        ArrayList<String> defaultUniforms = new ArrayList<>(4);
        defaultUniforms.add("Projection");
        defaultUniforms.add("Modelview");
        defaultUniforms.add("Texture");
        defaultUniforms.add("alphaMultiplier");

        HashMap<String, Object> result = new HashMap<>(3);
        result.put("identifier", "simple");
        result.put("attributes", defaultAttributes);
        result.put("uniforms", defaultUniforms);

        return result;
    }

    /**
     * Ids are nulled so a second shutdown does not delete the buffers again.
     */
    private void deleteBuffers(){
        OffersLog.d("OffersSprite","Deleting vertex and index buffers",false);
        if (vertexBufferIds != null) {
            OffersLog.d("OffersSprite", "Deleting vertex buffer with Id: " + vertexBufferIds.get(0), false);
            GLES20.glDeleteBuffers(1, vertexBufferIds);
            vertexBufferIds = null;
        }

        if (indexBufferIds != null) {
            OffersLog.d("OffersSprite", "Deleting index buffer with Id: " + indexBufferIds.get(0), false);
            GLES20.glDeleteBuffers(1, indexBufferIds);
            indexBufferIds = null;
        }
    }

    private void deleteVertexArrayObject(){
        // Checks the same capability as createVertexArrayObject, the only place vertexArrayIds is
        // allocated. The id is nulled so a second shutdown does not delete it again.
        if(GlCapabilities.isGles3Supported() && vertexArrayIds != null){
            OffersLog.d("OffersSprite", "Deleting vertex array object with Id: " + vertexArrayIds.get(0), false);
            GLES30.glDeleteVertexArrays(1, vertexArrayIds);
            vertexArrayIds = null;
        }
    }

    // Setup the buffers so OpenGL knows how to draw this sprite
    void createVertexBuffer() {
        OffersLog.d("OffersSprite","Generating vertex buffer",false);
        vertexBufferIds = IntBuffer.allocate(1);
        GLES20.glGenBuffers(1, vertexBufferIds);

        // Bind the buffer so that changes following refer to it (GL_ARRAY_BUFFER = vertices)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferIds.get(0));
        // 36 floats at 4 bytes give 144 bytes. The quad never changes, so it is static; placement
        // comes from the modelview matrix.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertexData.length * 4, vertexBuffer, GLES20.GL_STATIC_DRAW);

        OffersLog.d("OffersSprite", "Generated vertex buffer with Id: " + vertexBufferIds.get(0), false);

        // Unbind the vertex buffer so future changes don't effect it
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    /**
     * shaderData must hold "identifier", an "attributes" map and a "uniforms" list; a missing map
     * or list throws when iterated. If a program is already cached under the identifier, the rest
     * of shaderData is ignored.
     */
    void setupShaderProgram(HashMap<String, Object> shaderData) {
        // If the shader data is not yet available, use defaults
        if (shaderData == null) {
            shaderData = defaultShaderData();
        }

        // Load shader from cache if it's previously been used, or create a new one
        ShaderProgram localShader;
        String identifier = (String)shaderData.get("identifier");

        localShader = ShaderProgramManager.getInstance().programForKey(identifier);

        if (localShader == null) {
            String vertexFile = (String)shaderData.get("vertexShaderFile");

            // We prefer to construct the shader from the shader files, otherwise the built-in simple shader is used
            if (vertexFile != null) {
                // Both values are read as given and may be null.
                String fragmentFile = (String) shaderData.get("fragmentShaderFile");
                String fileType = (String) shaderData.get("fileType");

                // Create a shader from the passed in shader files
                localShader = new ShaderProgram(vertexFile, fragmentFile, fileType);
            } else {
                // All vertex colours are 1, so each pixel is the texel scaled by alphaMultiplier.
                String vertexShaderSourceSimple =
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
                                "   gl_Position = Projection * Modelview * Position;" +
                                "   TexCoordOut = TexCoordIn;" +
                                "}";

                String fragmentShaderSourceST =
                        "varying lowp vec4 DestinationColor; " +
                                "varying lowp vec2 TexCoordOut;" +
                                "uniform sampler2D Texture;" +
                                "void main(void) {" +
                                "   gl_FragColor = DestinationColor * texture2D(Texture, TexCoordOut);" +
                                "}";
                localShader = new ShaderProgram(vertexShaderSourceSimple, fragmentShaderSourceST);
            }

            // Get attributes
            HashMap<String, Integer> attributes = (HashMap<String, Integer>) shaderData.get("attributes");
            // Attribute locations only take effect at link, so binding must precede link().
            for (Map.Entry<String, Integer> attrib : attributes.entrySet()) {
                String key = attrib.getKey();
                Integer value = attrib.getValue();
                // Bind the attribute name to its index
                localShader.addAttributeAtIndex(value, key);
            }

            // Link the program before registering uniforms
            localShader.link();

            // Set uniforms in the shader
            ArrayList<String> uniforms = (ArrayList<String>) shaderData.get("uniforms");
            // Names must match the shader; the draw methods set Projection, Modelview and
            // alphaMultiplier by name.
            for (String uniform : uniforms) {
                localShader.addUniformForKey(uniform);
            }

            // Add the shader to the cache so it can be reused later
            ShaderProgramManager.getInstance().addProgramForKey(localShader, identifier);
        }

        this.shaderProgram = localShader;
    }

    /**
     * Four shorts give 8 bytes.
     */
    void createIndexBuffer() {
        OffersLog.d("OffersSprite","Generating index buffer",false);
        indexBufferIds = IntBuffer.allocate(1);
        GLES20.glGenBuffers(1, indexBufferIds);

        // Bind the buffer so that changes following refer to it (GL_ELEMENT_ARRAY_BUFFER = indices)
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBufferIds.get(0));
        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexData.length * 2, indexBuffer, GLES20.GL_STATIC_DRAW);

        OffersLog.d("OffersSprite","Generated index buffer with Id: "+indexBufferIds.get(0),false);

        // Unbind the index buffer so future changes don't effect it
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
    }

    /**
     * Only on GLES 3. Must run after createVertexBuffer and createIndexBuffer, since it binds
     * their ids.
     */
    void createVertexArrayObject(){
        if(GlCapabilities.isGles3Supported()) {
            OffersLog.d("OffersSprite", "Generating vertex array object",false);
            vertexArrayIds = IntBuffer.allocate(1);
            GLES30.glGenVertexArrays(1, vertexArrayIds);

            // Bind the VAO so that changes following refer to it
            GLES30.glBindVertexArray(vertexArrayIds.get(0));

            // Bind our vertex buffer
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferIds.get(0));

            // Set the position for this object
            GLES20.glVertexAttribPointer(ShaderProgram.ATTRIBUTES.ATTRIB_POSITION.ordinal(), 3, GLES20.GL_FLOAT, false, 36, 0);
            // Stride 36 is 9 floats; offset 12 skips 3 position floats and offset 28 skips 7.
            GLES20.glEnableVertexAttribArray(ShaderProgram.ATTRIBUTES.ATTRIB_POSITION.ordinal());

            // Set the color for this object
            GLES20.glVertexAttribPointer(ShaderProgram.ATTRIBUTES.ATTRIB_COLOR.ordinal(), 4, GLES20.GL_FLOAT, false, 36, 12);
            GLES20.glEnableVertexAttribArray(ShaderProgram.ATTRIBUTES.ATTRIB_COLOR.ordinal());

            // Set the texture for this object
            GLES20.glVertexAttribPointer(ShaderProgram.ATTRIBUTES.ATTRIB_TEXCOORD.ordinal(), 2, GLES20.GL_FLOAT, false, 36, 28);
            GLES20.glEnableVertexAttribArray(ShaderProgram.ATTRIBUTES.ATTRIB_TEXCOORD.ordinal());

            // Bind our index buffer
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBufferIds.get(0));

            // Unbind the VAO
            GLES30.glBindVertexArray(0);

            // Unbind the buffers
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
            // These unbinds come after the vertex array object is unbound. Unbinding the element
            // buffer while it is bound would remove that buffer from the object.
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);

            OffersLog.d("OffersSprite", "Generated vertex array object with Id: " + vertexArrayIds.get(0),false);
        }
    }

    // Every sprite has a matrix which can be set externally, use it in the draw matrix here.
    @Override
    public void drawWithProjectionMatrix(float[] projection, boolean force) {
        GlCapabilities.beginMarker("Offers Render - Sprite");

        // Must pick the same path as createVertexArrayObject; vertexArrayIds is only set when GLES
        // 3 is supported.
        if(GlCapabilities.isGles3Supported()) {
            drawWithVertexArray(projection, force);
        } else {
            drawWithBuffers(projection, force);

        }

        GlCapabilities.endMarker();
    }

    @Override
    public float getAlphaMultiplier() {
        return alphaMultiplier;
    }

    public int getBlendFactorDestination() {
        return blendFactorDestination;
    }

    public int getBlendFactorSource() {
        return blendFactorSource;
    }

    @Override
    public String getIdentifier() {
        return identifier;
    }

    public boolean isCustomBlendingEnabled() {
        return customBlendingEnabled;
    }

    @Override
    public void recreate() {
        // Null shaderData selects the default "simple" shader, not the one given at construction.
        // Texture rules are as in rebuild; a texture still cached under the identifier is reused.
        rebuild(null, null, false);
    }

    @Override
    public void recreate(Bitmap bitmap, HashMap<String, Object> shaderData, boolean recycleBitmap) {
        rebuild(bitmap, shaderData, recycleBitmap);
    }

    @Override
    public void setAlphaMultiplier(float alpha) {
        this.alphaMultiplier = alpha;
    }

    @Override
    public void setBlendFactorDestination(int blendFactorDestination) {
        this.blendFactorDestination = blendFactorDestination;
    }

    @Override
    public void setBlendFactorSource(int blendFactorSource) {
        this.blendFactorSource = blendFactorSource;
    }

    @Override
    public void setEnableCustomBlending(boolean enable) {
        this.customBlendingEnabled = enable;
    }

    // This operation is not supported on single-image sprites.
    @Override
    public void setFrame(RectF frame) {
    }

    // This operation is not supported on single-image sprites.
    @Override
    public void setHeight(int height) {
    }

    @Override
    public void setMatrix(final float[] matrix) {
        // Copies exactly 16 floats; a shorter array throws, and later changes to the caller's
        // array have no effect.
        System.arraycopy(matrix, 0, this.modelviewMatrix, 0, 16);
    }

    // This operation is not supported on single-image sprites.
    @Override
    public void setPosition(PointF position) {
    }

    // This operation is not supported on single-image sprites.
    @Override
    public void setRotation(PointF rotation) {
    }

    // This operation is not supported on single-image sprites.
    @Override
    public void setScale(float scaleX, float scaleY) {
    }

    // This operation is not supported on single-image sprites.
    @Override
    public void setWidth(int width) {
    }

    @Override
    public void shutdown(){
        // Texture and shader program stay in their managers, shared by key with other sprites.
        deleteBuffers();

        deleteVertexArrayObject();
    }
}

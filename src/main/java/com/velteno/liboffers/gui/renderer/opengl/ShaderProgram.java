/*
 * Builds an OpenGL ES 2 program from vertex and fragment source strings, with both shaders
 * compiled and attached in the constructor. Callers then bind attribute locations, call link,
 * register uniform symbols, call use and set uniform values, in that order, because attribute
 * bindings take effect at link time and uniform locations exist only after it. A cache keyed by
 * uniform symbol holds each location and, for float and int uniforms, the last uploaded value, so
 * repeated identical uploads are skipped. cleanUp detaches and deletes the shaders once they are
 * linked, and shutdown also deletes the program. Every call needs a current GL context on the
 * calling thread.
 */
package com.velteno.liboffers.gui.renderer.opengl;

import android.opengl.GLES20;

import com.velteno.liboffers.utils.OffersLog;

import java.nio.IntBuffer;
import java.util.HashMap;

public class ShaderProgram {
    /**
     * The last constant's ordinal equals the number of entries before it, here 3.
     */
    public enum ATTRIBUTES {
        ATTRIB_POSITION, ATTRIB_COLOR, ATTRIB_TEXCOORD, NUM_ATTRIBUTES
    }

    /**
     * Likewise, NUM_UNIFORMS has ordinal 4, the count of the real uniforms.
     */
    public enum UNIFORMS {
        UNIFORM_MODELVIEWPROJECTION_MATRIX, UNIFORM_MODELVIEW_MATRIX, UNIFORM_TEXTURE, UNIFORM_ALPHA_MULT, NUM_UNIFORMS
    }

    private static final String LOG_TAG = "OffersShaderProgram";

    /**
     * A reusable one-slot buffer that use() reads GL_CURRENT_PROGRAM into.
     */
    private final IntBuffer currentProgramBuffer = IntBuffer.allocate(1);
    /**
     * 0 means no program: compile failure and deleteProgram both leave it there, and the attribute
     * and link methods then do nothing.
     */
    private int programId;
    /**
     * Maps each uniform symbol to a small map with an Integer "index" location and, once uploaded,
     * a Float or Integer "value".
     */
    private HashMap<String, HashMap> uniformCache;
    private IntBuffer vertexShaderBuffer;
    private IntBuffer fragmentShaderBuffer;

    /**
     * Creates a ShaderProgram with the given information
     *
     * @param vertexShaderSource   The vertexshader source
     * @param fragmentShaderSource The fragmentshader source
     */
    public ShaderProgram(String vertexShaderSource, String fragmentShaderSource) {
        compileShaders(vertexShaderSource, fragmentShaderSource);
    }

    /**
     * Creates a ShaderProgram with the given information
     *
     * @param vertexShaderFile   The vertexshader file name
     * @param fragmentShaderFile The fragmentshader file name
     * @param extension          The extension [ like 'glsl' ]
     */
    public ShaderProgram(String vertexShaderFile, String fragmentShaderFile, String extension) throws IllegalArgumentException {
        // The names are checked in order (vertex, fragment, extension), and the first invalid one
        // is reported.
        if (vertexShaderFile == null || vertexShaderFile.length() == 0) {
            throw new IllegalArgumentException("Trying to create shader program with invalid vertex shader name");
        } else if (fragmentShaderFile == null || fragmentShaderFile.length() == 0) {
            throw new IllegalArgumentException("Trying to create shader program with invalid fragment shader name");
        } else if (extension == null || extension.length() == 0) {
            throw new IllegalArgumentException("Trying to create shader program with invalid shader type");
        }

        // Loading from files is not supported, so no shader data is available here
        String vertexShaderSource = null;
        String fragmetShaderSource = null;
        compileShaders(vertexShaderSource, fragmetShaderSource);
    }

    /**
     * Returns a one-slot buffer holding the shader id, or null when GL_COMPILE_STATUS is 0; a
     * failed shader is deleted before returning.
     */
    private IntBuffer compileShader(int type, String shaderSource) {
        IntBuffer result = null;

        int shaderId = GLES20.glCreateShader(type);
        OffersLog.d(LOG_TAG, "Created shader with Id: " + shaderId, false);

        GLES20.glShaderSource(shaderId, shaderSource);
        GLES20.glCompileShader(shaderId);

        IntBuffer status = IntBuffer.allocate(1);
        GLES20.glGetShaderiv(shaderId, GLES20.GL_COMPILE_STATUS, status);
        if (status.get(0) == 0) {
            // Shader compilation error
            GLES20.glDeleteShader(shaderId);
        } else {
            result = IntBuffer.allocate(1);
            result.put(shaderId);
        }
        return result;
    }

    private void deleteShaders() {
        OffersLog.d(LOG_TAG, "deleteShaders", false);

        if (vertexShaderBuffer != null) {
            OffersLog.d(LOG_TAG, "Deleting vertex shader with with Id: " + vertexShaderBuffer.get(0), false);
            GLES20.glDeleteShader(vertexShaderBuffer.get(0));
            vertexShaderBuffer = null;
        }

        if (fragmentShaderBuffer != null) {
            OffersLog.d(LOG_TAG, "Deleting fragment shader with with Id: " + fragmentShaderBuffer.get(0), false);
            GLES20.glDeleteShader(fragmentShaderBuffer.get(0));
            fragmentShaderBuffer = null;
        }
    }

    private boolean linkProgram(int shaderProgramId) {
        GLES20.glLinkProgram(shaderProgramId);

        IntBuffer status = IntBuffer.allocate(1);
        GLES20.glGetProgramiv(shaderProgramId, GLES20.GL_LINK_STATUS, status);

        // return true if the status is set to true (1)
        return status.get(0) != 0;
    }

    /**
     * A shader that fails to compile makes deleteProgram reset programId to 0, and the method then
     * returns false. The uniform cache is created either way, so addUniformForKey does not hit a
     * null map.
     */
    private boolean compileShaders(String vertextShaderSource, String fragmentShaderSource) {
        boolean result = false;

        if (vertextShaderSource == null || vertextShaderSource.length() == 0) {
            throw new IllegalArgumentException("Trying to create shader program with invalid vertex shader data");
        } else if (fragmentShaderSource == null || fragmentShaderSource.length() == 0) {
            throw new IllegalArgumentException("Trying to create shader program with invalid fragment shader data");
        }

        programId = GLES20.glCreateProgram();
        OffersLog.d(LOG_TAG, "Created shader program with Id: " + programId, false);

        try {
            vertexShaderBuffer = compileShader(GLES20.GL_VERTEX_SHADER, vertextShaderSource);
            if (vertexShaderBuffer == null) {
                throw new IllegalStateException("Failed to compile vertex shader");
            }
            GLES20.glAttachShader(programId, vertexShaderBuffer.get(0));
        } catch (Throwable t) {
            OffersLog.e(LOG_TAG, "Failed to compile vertex shader");
            deleteProgram();
        }

        try {
            fragmentShaderBuffer = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderSource);
            if (fragmentShaderBuffer == null) {
                throw new IllegalStateException("Failed to compile fragment shader");
            }
            GLES20.glAttachShader(programId, fragmentShaderBuffer.get(0));
        } catch (Throwable t) {
            OffersLog.e(LOG_TAG, "Failed to compile fragment shader");
            deleteProgram();
        }

        // Initialise the cache for uniforms
        uniformCache = new HashMap<String, HashMap>(4);

        if (programId != 0) {
            result = true;
        }
        return result;
    }

    /**
     * Clearing programId makes a second call a no-op and marks the program as gone for the other
     * methods.
     */
    private void deleteProgram() {
        OffersLog.d(LOG_TAG, "deleteProgram", false);

        if (programId != 0) {
            OffersLog.d(LOG_TAG, "Deleting program with with Id: " + programId, false);
            GLES20.glDeleteProgram(programId);
            programId = 0;
        }
    }

    public void addAttributeAtIndex(int index, String attributeSymbol) {
        if (programId != 0) {
            GLES20.glBindAttribLocation(programId, index, attributeSymbol);
        }
    }

    /**
     * Any earlier entry for the symbol is replaced, which also drops its cached value. A symbol
     * the linked program lacks is stored with GL's location -1.
     */
    public void addUniformForKey(String uniformSymbol) {
        int location = GLES20.glGetUniformLocation(programId, uniformSymbol);
        HashMap uniformInfo = new HashMap(1);
        uniformInfo.put("index", location);
        uniformCache.put(uniformSymbol, uniformInfo);
    }

    /**
     * Detaching from the program before deleting lets GL free the shader objects at once while the
     * linked program keeps working.
     */
    public void cleanUp() {
        OffersLog.d(LOG_TAG, "cleanUp", false);

        if (vertexShaderBuffer != null) {
            GLES20.glDetachShader(programId, vertexShaderBuffer.get(0));
        }
        if (fragmentShaderBuffer != null) {
            GLES20.glDetachShader(programId, fragmentShaderBuffer.get(0));
        }

        deleteShaders();
    }

    /**
     * Returns false without calling GL when programId is 0, e.g. after a failed compile.
     */
    public boolean link() {
        boolean result = false;

        if (programId != 0) {
            try {
                result = linkProgram(programId);
            } catch (IllegalArgumentException e) {
                OffersLog.e(LOG_TAG, "Failed to link program: %d" + programId);
                e.printStackTrace();

                deleteShaders();
                deleteProgram();
            }
        }
        return result;
    }

    /**
     * Uploads value as one non-transposed 4x4 matrix starting at index 0, so the array needs at
     * least 16 floats. Unlike the scalar setters, nothing is cached, so every call uploads.
     */
    public void setUniform4FloatVectorValue(float[] value, String uniformSymbol) {

        HashMap uniformInfo = uniformCache.get(uniformSymbol);

        if (uniformInfo == null) {
            OffersLog.d(LOG_TAG, "Failed to get shader uniform (4fv) " + uniformSymbol);

        } else {
            GLES20.glUniformMatrix4fv((Integer) uniformInfo.get("index"), 1, false, value, 0);
        }
    }

    public void setUniformFloatValue(float value, String uniformSymbol) {
        HashMap uniformInfo = uniformCache.get(uniformSymbol);

        if (uniformInfo == null) {
            OffersLog.d(LOG_TAG, "Failed to get shader uniform (float) " + uniformSymbol);

        } else {
            Float oldValue = (Float) uniformInfo.get("value");
            // An unset value compares against Float.MAX_VALUE, so a first call with any ordinary
            // value uploads. After that, changes of 0.001 or less are skipped.
            if (Math.abs(value - (oldValue != null ? oldValue : Float.MAX_VALUE)) > 0.001f) {
                GLES20.glUniform1f((Integer) uniformInfo.get("index"), value);
                uniformInfo.put("value", value);
            }
        }
    }

    public void setUniformIntValue(int value, String uniformSymbol) {
        HashMap uniformInfo = uniformCache.get(uniformSymbol);
        if (uniformInfo == null) {
            OffersLog.d(LOG_TAG, "Failed to get shader uniform (int) " + uniformSymbol);
        } else {
            Integer oldValue = (Integer) uniformInfo.get("value");
            // An unset value counts as 0, so 0 is not uploaded until a different value has been
            // set first.
            if (value != (oldValue != null ? oldValue : 0)) {
                GLES20.glUniform1i((Integer) uniformInfo.get("index"), value);
                uniformInfo.put("value", value);
            }
        }
    }

    public void shutdown() {
        OffersLog.d(LOG_TAG, "shutdown", false);

        deleteShaders();
        deleteProgram();
    }

    /**
     * Checks the bound program first so that glUseProgram runs only when another program is
     * active.
     */
    public void use() {
        GLES20.glGetIntegerv(GLES20.GL_CURRENT_PROGRAM, currentProgramBuffer);
        if (currentProgramBuffer.get(0) != programId) {
            GLES20.glUseProgram(programId);
        }
    }
}

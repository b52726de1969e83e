package com.velteno.liboffers.gui.renderer.opengl;

import android.opengl.GLES20;

/**
 * What the GL context offers, read once on the GL thread: the GLES version and extensions; and
 * debug markers around draws where the driver has them.
 */
public final class GlCapabilities {
    private static volatile boolean gles3;
    private static volatile boolean debugMarkers;

    private GlCapabilities() {
    }

    public static void cacheVersion() {
        String version = GLES20.glGetString(GLES20.GL_VERSION);
        gles3 = version != null && version.matches("OpenGL ES [3-9].*");
    }

    public static void cacheExtensions() {
        String extensions = GLES20.glGetString(GLES20.GL_EXTENSIONS);
        debugMarkers = gles3 && extensions != null && extensions.contains("GL_KHR_debug");
    }

    public static boolean isGles3Supported() {
        return gles3;
    }

    public static void beginMarker(String name) {
        if (debugMarkers) {
            android.opengl.GLES32.glPushDebugGroup(android.opengl.GLES32.GL_DEBUG_SOURCE_APPLICATION, 0, -1, name);
        }
    }

    public static void endMarker() {
        if (debugMarkers) {
            android.opengl.GLES32.glPopDebugGroup();
        }
    }
}

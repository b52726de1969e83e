package com.velteno.liboffers.gui.renderer.opengl;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * What the GL renderer calls on the GL thread: each frame updates, then draws.
 */
public interface RenderCallbacks {
    void onSurfaceCreated(GL10 gl, EGLConfig config);

    void onSurfaceChanged(GL10 gl, int width, int height);

    void doUIUpdate();

    void doUIDraw();
}

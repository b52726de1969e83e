package com.velteno.liboffers.gui.renderer.opengl;

import android.graphics.Rect;

/**
 * What an OpenGLView tells its controller.
 */
public interface OpenGLViewCallbacks extends RenderCallbacks {
    void onSetupView();

    void openGLViewDrawInRect(OpenGLView view, Rect bounds);
}

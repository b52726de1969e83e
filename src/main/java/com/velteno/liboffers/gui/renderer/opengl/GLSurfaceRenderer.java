/*
 * Runs on the GLSurfaceView's render thread and passes surface creation, resizes and frames on to
 * a RenderCallbacks delegate that can be swapped. With no delegate, each callback only logs. A
 * resize also calls DeviceUtils.clearScreenBoundsCache.
 */
package com.velteno.liboffers.gui.renderer.opengl;

import android.opengl.GLSurfaceView;

import com.velteno.liboffers.utils.DeviceUtils;
import com.velteno.liboffers.utils.OffersLog;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer which forwards the GLSurfaceView callbacks to its view's RenderCallbacks.
 */
class GLSurfaceRenderer implements GLSurfaceView.Renderer {
    /**
     * May be null; each callback checks it before use.
     */
    private RenderCallbacks delegate;



    ///////////////////////////////////////////////////////////////////////////
    // Renderer Life Cycle
    ///////////////////////////////////////////////////////////////////////////


    public GLSurfaceRenderer(RenderCallbacks mDelegate) {
        this.delegate = mDelegate;
    }


	///////////////////////////////////////////////////////////////////////////
    // Renderer Callbacks
    ///////////////////////////////////////////////////////////////////////////


    /**
     * Main rendering callback: lets the delegate update and then draw the UI.
     */
    @Override
    public void onDrawFrame(GL10 gl) {
        if (delegate != null) {
            // The update runs before the draw, so each frame draws the state it has just computed.
            delegate.doUIUpdate();
            delegate.doUIDraw();
        } else {
            OffersLog.d("OffersOpenGLRenderer", "No delegate for onDrawFrame");
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        if (delegate != null) {
            delegate.onSurfaceChanged(gl, width, height);
        } else {
            OffersLog.d("OffersOpenGLRenderer", "No delegate for onSurfaceChanged");
        }
        // Runs whether or not there is a delegate, after any delegate has handled the new size.
        DeviceUtils.clearScreenBoundsCache();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        if (delegate != null) {
            delegate.onSurfaceCreated(gl, config);
        } else {
            OffersLog.d("OffersOpenGLRenderer", "No delegate for onSurfaceCreated");
        }
    }
    
    /**
     * Later callbacks go to the new delegate. Null is accepted and makes each callback log
     * instead.
     */
    public void setView(RenderCallbacks newDelegate) {
        OffersLog.d("OffersOpenGLRenderer", "Updating delegate");
        this.delegate = newDelegate;
    }


}

/*
 * A GLSurfaceView set up for OpenGL ES 2 with an RGBA surface drawn above the window, which passes
 * surface and draw events to a weakly held OpenGLViewCallbacks delegate. A GLSurfaceRenderer built
 * around this view drives onSurfaceCreated, onSurfaceChanged, doUIUpdate and doUIDraw.
 * onSurfaceChanged runs setupView before anything else, which sets the viewport and bounds that
 * display later hands to the delegate. The background clear colour moves toward a target in steps:
 * updateWithTimestep advances clearColour and raises backgroundColourChanged, and display pushes
 * the new colour to GL while that flag is set.
 */
package com.velteno.liboffers.gui.renderer.opengl;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.velteno.liboffers.utils.OffersLog;

import java.lang.ref.WeakReference;
import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

/**
 * Provides an opengl view implementation {@link GLSurfaceView}.
 */
public class OpenGLView extends GLSurfaceView implements RenderCallbacks {
    private static final String LOG_TAG = "OffersOpenGLView";

    private IntBuffer frameBufferHandle;
    private IntBuffer colourBufferHandle;
    protected boolean backgroundLayerActive;
    /**
     * Gates the background colour animation: with it false, updateWithTimestep and
     * setTargetBackgroundColour leave the colour and the change flag alone.
     */
    protected boolean backgroundLayerEnabled;
    private IntBuffer depthBufferHandle;
    private IntBuffer stencilBufferHandle;
    private Rect bounds;
    /**
     * Filled in setupView from the EGL context current on the render thread.
     */
    private EGLContext renderContext;
    private EGLContext savedContext;
    private EGLContext unusedContext;
    private PointF centre;
    /**
     * Packed ARGB colour that glClearColor is set to; it starts at 0, which is fully transparent,
     * and moves toward targetColour.
     */
    private int clearColour;
    private ContextFactory contextFactory;
    /**
     * Held weakly so the view does not keep its delegate alive; every forward checks for a cleared
     * reference and then does nothing.
     */
    private WeakReference<OpenGLViewCallbacks> delegate = new WeakReference<OpenGLViewCallbacks>(null);
    private GLSurfaceRenderer renderer;
    private int targetColour;
    private boolean backgroundColourChanged;

    public OpenGLView(Context context) {
        super(context);
        initialise();
    }

    public OpenGLView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialise();
    }

    /**
     * Unpacks the ARGB int into 0..1 floats, e.g. 0x80FF0000 gives red 1, green 0, blue 0 and
     * alpha 128/255 ≈ 0.502. It must run on the render thread with a context current.
     */
    private void applyClearColour() {
        float red = Color.red(clearColour) / 255.0f;
        float green = Color.green(clearColour) / 255.0f;
        float blue = Color.blue(clearColour) / 255.0f;
        float alpha = Color.alpha(clearColour) / 255.0f;

        GLES20.glClearColor(red, green, blue, alpha);
    }

    /**
     * Returns true while any channel still differs from the target. This includes the step that
     * lands exactly on it, so display applies the final colour once, and the next call returns
     * false.
     */
    private boolean interpolateBackgroundColour(double time, double frameInterval) {
        boolean result = false;
        float targetRedComp = Color.red(targetColour) / 255.0f;
        float targetGreenComp = Color.green(targetColour) / 255.0f;
        float targetBlueComp = Color.blue(targetColour) / 255.0f;
        float targetAlphaComp = Color.alpha(targetColour) / 255.0f;
        float currentRedComp = Color.red(clearColour) / 255.0f;
        float currentGreenComp = Color.green(clearColour) / 255.0f;
        float currentBlueComp = Color.blue(clearColour) / 255.0f;
        float currentAlphaComp = Color.alpha(clearColour) / 255.0f;

        float redComp = targetRedComp - currentRedComp;
        float greenComp = targetGreenComp - currentGreenComp;
        float blueComp = targetBlueComp - currentBlueComp;
        float alphaComp = targetAlphaComp - currentAlphaComp;

        // The 0.001 threshold is below one 8-bit step (1/255 ≈ 0.0039), so any channel that
        // differs by at least 1 keeps the animation going.
        if (Math.abs(alphaComp) > 0.001f || Math.abs(redComp) > 0.001f || Math.abs(greenComp) > 0.001f || Math.abs(blueComp) > 0.001f) {
            // Move a fraction of the remaining distance towards the target colour
            float scale = 0.20f * (float) frameInterval;
            int red = stepChannel(Color.red(clearColour), Color.red(targetColour), scale);
            int green = stepChannel(Color.green(clearColour), Color.green(targetColour), scale);
            int blue = stepChannel(Color.blue(clearColour), Color.blue(targetColour), scale);
            int alpha = stepChannel(Color.alpha(clearColour), Color.alpha(targetColour), scale);

            clearColour = Color.argb(alpha, red, green, blue);
            result = true;
        }
        return result;
    }

    /**
     * Moves one 0..255 channel by the fraction scale of its remaining distance, rounded to the
     * nearest integer.
     */
    private static int stepChannel(int current, int target, float scale) {
        int next = Math.round(current + (target - current) * scale);
        // Near the target, rounding can leave the value unchanged, e.g. 254 toward 255 at scale
        // 0.2 gives round(254.2) = 254. The forced one-unit step makes sure the channel still
        // reaches the target.
        if (next == current && target != current) {
            next += target > current ? 1 : -1;
        }
        return next;
    }

    private EGLContext currentEglContext() {
        EGL10 egl10 = (EGL10) EGLContext.getEGL();
        return egl10.eglGetCurrentContext();
    }

    /**
     * Runs on the render thread when the surface size changes. It stores the bounds, sets the
     * viewport to cover them and reapplies the clear colour in the context that is current now.
     */
    private void setupView(Rect bounds) {
        OffersLog.d(LOG_TAG, "setupView");

        renderContext = currentEglContext();
        if (renderContext.equals(EGL10.EGL_NO_CONTEXT)) {
            throw new IllegalStateException("Render thread OpenGL context is invalid");
        }

        this.bounds = bounds;
        int width = this.bounds.width();
        int height = this.bounds.height();
        // For a 1080x1920 surface the centre is (540, 960).
        this.centre = new PointF((float) width * 0.5f, (float) height * 0.5f);

        OffersLog.d(LOG_TAG, "Setting viewport size (0,0," + width + "," + height);
        GLES20.glViewport(0, 0, width, height);
        GLES20.glEnable(GLES20.GL_BLEND);

        applyClearColour();

        // Pre-cache OpenGLES version and extensions
        GlCapabilities.cacheVersion();
        // The GL version and extensions are cached here, where a context is known to be current.
        GlCapabilities.cacheExtensions();
    }

    public boolean bindContext() {
        return true;
    }

    /**
     * Drops the context references, the factory and the renderer, and tells the renderer to let go
     * of this view.
     */
    public void cleanup() {
        OffersLog.d(LOG_TAG, "cleanup");

        savedContext = null;
        unusedContext = null;
        renderer.setView(null);
        renderer = null;
        contextFactory = null;
    }

    /**
     * Called for each frame drawn. The colour is reapplied only while a change is pending, then
     * the delegate draws into the bounds from the last setupView, which are null before the first
     * surface change.
     */
    public void display() {
        // Do any background drawing that only needs to be done when the colour changes
        if (backgroundLayerEnabled && backgroundColourChanged) {
            applyClearColour();
        }

        // Provide an opportunity for subclasses to perform draw actions
        OpenGLViewCallbacks callbacks = this.delegate.get();
        if (callbacks != null) {
            callbacks.openGLViewDrawInRect(this, bounds);
        }
    }

    @Override
    public void doUIDraw() {
        OpenGLViewCallbacks callbacks = this.delegate.get();
        if (callbacks != null) {
            callbacks.doUIDraw();
        }
    }

    @Override
    public void doUIUpdate() {
        OpenGLViewCallbacks callbacks = this.delegate.get();
        if (callbacks != null) {
            callbacks.doUIUpdate();
        }
    }

    public Rect getBounds() {
        return bounds;
    }

    public boolean hasBackgroundColourChanged() {
        return backgroundColourChanged;
    }

    /**
     * Everything is skipped in the layout editor, where isInEditMode is true, so no GL setup
     * happens there.
     */
    protected void initialise() {
        OffersLog.d(LOG_TAG, "initialise");
        if (!isInEditMode()) {
            targetColour = 0;
            clearColour = 0;
            backgroundColourChanged = false;
            backgroundLayerEnabled = false;

            frameBufferHandle = IntBuffer.allocate(1);
            colourBufferHandle = IntBuffer.allocate(1);
            depthBufferHandle = IntBuffer.allocate(1);
            stencilBufferHandle = IntBuffer.allocate(1);

            contextFactory = new ContextFactory();
            // The context factory, client version and config chooser must be set before
            // setRenderer, which GLSurfaceView enforces.
            setEGLContextFactory(contextFactory);
            setEGLContextClientVersion(2);
            // Picks 8 bits each of red, green, blue and alpha, a 16-bit depth buffer and no
            // stencil; the alpha channel lets the translucent holder format show through.
            setEGLConfigChooser(8, 8, 8, 8, 16, 0);

            getHolder().setFormat(PixelFormat.TRANSLUCENT);
            setZOrderOnTop(true);

            renderer = new GLSurfaceRenderer(this);
            setRenderer(renderer);
            // This has to come after setRenderer. In this mode a frame is drawn only when
            // requestRender is called.
            setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        }
    }

    public boolean isBackgroundLayerActive() {
        return backgroundLayerActive;
    }

    public boolean isBackgroundLayerEnabled() {
        return backgroundLayerEnabled;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        OffersLog.d(LOG_TAG, "onAttachedToWindow");
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        OffersLog.d(LOG_TAG, "onDetachedFromWindow");
    }

    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        OffersLog.d(LOG_TAG, "onSurfaceChanged - " + width + ", " + height);
        // setupView runs first so the delegate sees a configured viewport and current bounds.
        setupView(new Rect(0, 0, width, height));

        // Delegate surface changed message to any observers
        OpenGLViewCallbacks callbacks = this.delegate.get();
        if (callbacks != null) {
            callbacks.onSurfaceChanged(gl, width, height);
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        OffersLog.d(LOG_TAG, "onSurfaceCreated");

        OpenGLViewCallbacks callbacks = this.delegate.get();
        if (callbacks != null) {
            callbacks.onSurfaceCreated(gl, config);
        }
    }

    public void openGLViewDrawInRect(OpenGLView view, Rect bounds) {
        OpenGLViewCallbacks callbacks = this.delegate.get();
        if (callbacks != null) {
            callbacks.openGLViewDrawInRect(view, bounds);
        }
    }

    public void setBackgroundColourChanged(boolean backgroundColourChanged) {
        this.backgroundColourChanged = backgroundColourChanged;
    }

    public void setBackgroundLayerActive(boolean backgroundLayerActive) {
        this.backgroundLayerActive = backgroundLayerActive;
    }

    public void setBackgroundLayerEnabled(boolean backgroundLayerEnabled) {
        this.backgroundLayerEnabled = backgroundLayerEnabled;
    }

    public void setDelegate(OpenGLViewCallbacks delegate) {
        OffersLog.d(LOG_TAG, "setting OpenGLView delegate: " + delegate);
        // Replaces the reference, so passing null stops all forwarding.
        this.delegate = new WeakReference<OpenGLViewCallbacks>(delegate);
    }

    /**
     * The change flag is raised only when the background layer is enabled; otherwise only the
     * target is stored.
     */
    public void setTargetBackgroundColour(int colour) {
        targetColour = colour;
        if (backgroundLayerEnabled) {
            backgroundColourChanged = true;
        }
    }

    public int targetBackgroundColour() {
        return targetColour;
    }

    public boolean unbindContext() {
        return true;
    }

    /**
     * The flag takes the interpolation result, so it falls back to false on the call after the
     * colour has reached the target.
     */
    public void updateWithTimestep(double time, double frameInterval) {
        if (backgroundLayerEnabled) {
            backgroundColourChanged = interpolateBackgroundColour(time, frameInterval);
        }
    }
}

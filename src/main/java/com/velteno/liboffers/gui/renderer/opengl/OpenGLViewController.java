package com.velteno.liboffers.gui.renderer.opengl;

import android.content.Context;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.velteno.liboffers.OfferSession.OffersFrameInterval;
import com.velteno.liboffers.OfferSession.OffersUpdateMethod;
import com.velteno.liboffers.gui.misc.UpdateProxy;
import com.velteno.liboffers.gui.misc.UpdateProxyDelegate;
import com.velteno.liboffers.gui.renderer.ViewController;
import com.velteno.liboffers.gui.ui.scenegraph.Scenegraph;
import com.velteno.liboffers.utils.OffersLog;

import java.lang.reflect.Constructor;
import java.lang.ref.WeakReference;
import java.util.Date;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * <p>
 * Base controller for a view which manages an {@link OpenGLView}. This controller handles
 * updating and drawing, it can either link updates to the draw phase of the {@link OpenGLView}
 * or have them fired independently by an {@link UpdateProxy}.
 * </p>
 *
 * <p>
 * The render mode of the {@link OpenGLView} is chosen to match the update method. Please see
 * <link href="https://developer.android.com/reference/android/opengl/GLSurfaceView.html#RENDERMODE_CONTINUOUSLY">
 * GLSurfaceView.RENDERMODE_CONTINUOUSLY</link>
 * and
 * <link href="https://developer.android.com/reference/android/opengl/GLSurfaceView.html#RENDERMODE_WHEN_DIRTY">
 * GLSurfaceView.RENDERMODE_WHEN_DIRTY</link>
 * for more information.
 * </p>
 */
public class OpenGLViewController extends FrameLayout implements UpdateProxyDelegate,
        ViewController, OpenGLViewCallbacks {
    private static final String LOG_TAG = "OffersOpenGLViewController";

    /**
     * Weak so the controller does not keep the view alive; every use checks for null except the
     * touch and pause/resume paths.
     */
    private WeakReference<OpenGLView> openGLView = new WeakReference<OpenGLView>(null);

    private double lastUpdateTimestep;
    private OffersFrameInterval frameInterval;
    private OffersUpdateMethod updateMethod;
    private boolean paused;
    private UpdateProxy updateProxy;
    private Date currentFrameDate;
    private Date previousFrameDate;

    public OpenGLViewController(Context context) {
        super(context);
        initialise();
    }

    public OpenGLViewController(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialise();
    }

    /**
     * The proxy is shut down and nulled, so a second call, or one before any view was added,
     * finds no proxy to shut down.
     */
    private void releaseOpenGLView() {
        OpenGLView view = this.openGLView.get();
        if (view != null) {
            view.setDelegate(null);
        }
        if (updateProxy != null) {
            updateProxy.shutdown();
            updateProxy = null;
        }
    }

    private void drawOpenGLView() {
        OpenGLView view = this.openGLView.get();
        if (view != null) {
            view.display();
        }
    }

    /**
     * With TIMER the view draws only when doUpdate requests a render; any other method renders
     * continuously and drives updates from the draw phase.
     */
    private void applyRenderMode() {
        if (updateMethod == OffersUpdateMethod.TIMER) {
            OpenGLView view = this.openGLView.get();
            if (view != null) {
                view.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
            }
        } else {
            OpenGLView view = this.openGLView.get();
            if (view != null) {
                view.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
            }
        }
    }

    private void restartUpdating() {
        recordFrameTime();
        if (updateProxy != null) {
            updateProxy.startUpdating(frameInterval);
        }
    }

    private void stopUpdating() {
        if (updateProxy != null) {
            updateProxy.stopUpdating();
        }
    }

    /**
     * previousFrameDate is null until this has run twice; checkUpdateTiming needs both dates.
     */
    private void recordFrameTime() {
        previousFrameDate = currentFrameDate;
        currentFrameDate = new Date();
    }

    /**
     * Perform check on timings for update frequency
     */
    private void checkUpdateTiming() {
        // The expected step is frameInterval.getValue() / 60 seconds. For a value of 2: 1/30 ≈
        // 0.0333 s, threshold 0.333 s. It only logs and changes no state.
        double timestep = ((double) (currentFrameDate.getTime() - previousFrameDate.getTime())) / 1000.0;
        double interval = 1.0 / (60.0 / frameInterval.getValue());
        double upperLimit = interval * 10.0;
        if (timestep >= upperLimit) {
            OffersLog.publicAPI("Offers", "WARNING: Update excessively longer than expected. [Timestep = " + timestep + ", Expected = " + interval + ", Threshold = " + upperLimit + ", FrameInterval = " + frameInterval + "]");
        }
    }

    private void setOpenGLView(OpenGLView view) {
        this.openGLView = new WeakReference<OpenGLView>(view);
    }

    /**
     * The class must be an OpenGLView with a public (Context) constructor. Any failure, including
     * one in onOpenGLViewAdded, is rethrown as IllegalStateException; null throws
     * IllegalArgumentException.
     */
    protected void addOpenGLViewFromClass(Class<?> viewClass) {
        OffersLog.d(LOG_TAG, "addOpenGLViewFromClass: " + viewClass);

        if (viewClass != null) {
            try {
                Constructor<?> constructor = viewClass.getConstructor(Context.class);
                OpenGLView viewInstance = (OpenGLView) constructor.newInstance(getContext());
                addView(viewInstance);
                onOpenGLViewAdded(viewInstance);

            } catch (Throwable t) {
                t.printStackTrace();
                throw new IllegalStateException("Failed to create OpenGL view");
            }
        } else {
            throw new IllegalArgumentException("Invalid view class specified for OpenGLViewController");
        }
    }

    protected void doCleanup() {
        releaseOpenGLView();
    }

    @Override
    public void doUIDraw() {
        OffersLog.d(LOG_TAG, "Render start", false);
        drawOpenGLView();
        OffersLog.d(LOG_TAG, "Render end", false);
    }


    /**
     * Frame time is recorded even while paused, so the first update after resuming measures from
     * the last call, not from the pause.
     */
    @Override
    public void doUIUpdate() {
        recordFrameTime();
        checkUpdateTiming();
        if (!paused) {
            OffersLog.d(LOG_TAG, "Update start", false);
            update();
            OffersLog.d(LOG_TAG, "Update end", false);
        }
    }

    /**
     * Call when update is required by this controller
     */
    @Override
    public void doUpdate() {
        // Called by the proxy in TIMER mode; requestRender queues one frame, which is needed with
        // RENDERMODE_WHEN_DIRTY.
        OpenGLView view = this.openGLView.get();
        if (view != null) {
            view.requestRender();
        }
    }

    @Override
    public OffersFrameInterval frameInterval() {
        return frameInterval;
    }

    protected OpenGLView getOpenGLView() {
        return this.openGLView.get();
    }

    protected void initialise() {
        OffersLog.d(LOG_TAG, "initialise");
        // Interval and method are set before the proxy exists, so their stop/restart calls are
        // no-ops here and the proxy is built with the final values.
        setFrameInterval(OffersFrameInterval.OFFERS_FRAME_INTERVAL_LOW);
        setUpdateMethod(OffersUpdateMethod.TIMER);
        paused = false;

        // the update proxy manages the call to do update
        updateProxy = new UpdateProxy(this, updateMethod, frameInterval);

        // clickable to catch touches
        setClickable(true);

        // By now both frame dates are non-null, since the setters above already recorded once
        // each.
        recordFrameTime();
    }

    @Override
    public boolean isPaused() {
        return paused;
    }

    /**
     * This is called by the Android system to determine if this view wishes to intercept motion
     * events and prevent them from being handled by subviews of this view.
     *
     * @param ev the motion event
     * @return {@code true} to intercept
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Requires an added view; a null view throws NullPointerException.
        boolean touchIntercepted = getOpenGLView().onInterceptTouchEvent(ev);
        OffersLog.d(LOG_TAG, "onInterceptTouchEvent returning " + touchIntercepted, false);
        return touchIntercepted;
    }

    protected void onOpenGLViewAdded(OpenGLView view) {
        OffersLog.d(LOG_TAG, "onOpenGLViewAdded: " + view);
        // The reference must be stored before applyRenderMode, which reads it.
        view.setDelegate(this);
        setOpenGLView(view);
        applyRenderMode();
    }

    @Override
    public void onPause() {
        OffersLog.d(LOG_TAG, "onPause");
        getOpenGLView().onPause();
    }

    @Override
    public void onResume() {
        OffersLog.d(LOG_TAG, "onResume");
        getOpenGLView().onResume();
    }

    @Override
    public void onSetupView() {
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // Reached on the render thread via OpenGLView.onSurfaceChanged after setupView, so the GL
        // deletes below run with the context current.
        OffersLog.d(LOG_TAG, "onSurfaceChanged - " + width + ", " + height);

        // Drop and recreate the GL resources for the new surface
        TextureManager.getInstance().removeAllTextures();
        ShaderProgramManager.getInstance().removeAllPrograms();
        Scenegraph.getInstance().recreateAssetsForAllNodes();

        onSetupView();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        OffersLog.d(LOG_TAG, "onSurfaceCreated");
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean eventHandled = getOpenGLView().onTouchEvent(event);
        OffersLog.d(LOG_TAG, "onTouchEvent returning " + eventHandled, false);
        return eventHandled;
    }

    @Override
    public void openGLViewDrawInRect(OpenGLView view, Rect bounds) {
    }

    /**
     * LINKED_TO_DRAW forces LOW. Updates restart, and lastUpdateTimestep is recomputed, only when
     * the interval actually changes.
     */
    @Override
    public void setFrameInterval(OffersFrameInterval frameInterval) {
        if (updateMethod == OffersUpdateMethod.LINKED_TO_DRAW) {
            frameInterval = OffersFrameInterval.OFFERS_FRAME_INTERVAL_LOW;
            OffersLog.d(LOG_TAG, "Limiting the frame interval to LOW because the update method is currently set to be linked to the draw phase");
        }

        if (frameInterval != this.frameInterval) {
            this.frameInterval = frameInterval;
            lastUpdateTimestep = 1.0 / (60.0 / frameInterval.getValue());

            // restart the update loop with the new framerate
            stopUpdating();
            restartUpdating();
        }
    }

    @Override
    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    /**
     * Specifies the method of update that will be used.
     * <ul>
     * <li>
     * <i>LINKED_TO_DRAW</i> Update is linked to the draw phase and the view renders continuously.
     * </li>
     * <li>
     * <i>TIMER</i> Updates are fired independently by the {@link UpdateProxy} and the view renders
     * only when requested.
     * </li>
     * </ul>
     *
     * @param updateMethod update mechanism
     */
    @Override
    public void setUpdateMethod(OffersUpdateMethod updateMethod) {
        // The proxy is switched and restarted before the field is assigned. Render mode is applied
        // even when unchanged, so a view added later still matches.
        if (this.updateMethod != updateMethod) {
            stopUpdating();
            if (updateProxy != null) {
                updateProxy.setUpdateMethod(updateMethod);
            }
            restartUpdating();
            this.updateMethod = updateMethod;
        }

        applyRenderMode();
    }

    /**
     * Returns the nominal step computed in setFrameInterval, not a measured time.
     */
    protected double timeSinceLastUpdate() {
        return lastUpdateTimestep;
    }

    /**
     * Performs view update logic
     */
    protected void update() {
    }

    @Override
    public OffersUpdateMethod updateMethod() {
        return this.updateMethod;
    }
}

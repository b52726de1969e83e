/*
 * Drives the bubble offer scene on an OpenGL view. Offer release and removal, bubble and badge
 * updates, and cleanup are queued onto the GL thread with queueEvent, where the Scenegraph
 * singleton is changed. floatingOfferCount turns the view's background layer on when the first
 * offer floats and off when the count returns to zero, and each switch is announced with an
 * "offerBackgroundLayerActive" local broadcast. Each update() rebuilds an orthographic projection
 * from the view bounds and advances the scenegraph and view, and openGLViewDrawInRect clears the
 * screen and draws with that matrix. Cleanup releases the singletons on the GL thread and then
 * posts the delegate's completion callback.
 */
package com.velteno.liboffers.gui.bubblegui.ui.opengl;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;

import com.velteno.liboffers.gui.bubblegui.badgenode.opengl.BadgeNodeOpenGLImpl;
import com.velteno.liboffers.gui.bubblegui.bubblenode.opengl.BubbleNodeOpenGLImpl;
import com.velteno.liboffers.gui.bubblegui.ui.BubbleView;
import com.velteno.liboffers.gui.bubblegui.ui.BubbleViewController;
import com.velteno.liboffers.gui.bubblegui.ui.BubbleViewControllerBroadcastReceiver;
import com.velteno.liboffers.gui.renderer.ViewControllerDelegate;
import com.velteno.liboffers.gui.renderer.opengl.OpenGLView;
import com.velteno.liboffers.gui.renderer.opengl.OpenGLViewController;
import com.velteno.liboffers.gui.renderer.opengl.ShaderProgramManager;
import com.velteno.liboffers.gui.renderer.opengl.TextureManager;
import com.velteno.liboffers.gui.theme.ThemeManager;
import com.velteno.liboffers.gui.ui.scenegraph.Scenegraph;
import com.velteno.liboffers.gui.ui.scenenodes.emitternode.opengl.EmitterNodeOpenGLImpl;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.partnerapi.OfferGuiTelemetryHandler;
import com.velteno.liboffers.utils.OffersLog;

import java.util.HashMap;

public class BubbleViewControllerOpenGLImpl extends OpenGLViewController implements BubbleViewController {

    private BubbleViewControllerBroadcastReceiver broadcastReceiver;

    private ViewControllerDelegate viewControllerDelegate;
    /**
     * Counts released offers minus removed ones. It changes only inside the GL-thread runnables,
     * and its transitions (0 to 1, back to 0) toggle the background layer.
     */
    private int floatingOfferCount;
    /**
     * 4x4 projection written by Matrix.orthoM in update() and read by openGLViewDrawInRect.
     */
    private float[] projectionMatrix = new float[16];
    /**
     * Controls only whether the dimming colour is applied. The view's active flag is toggled
     * either way.
     */
    private boolean backgroundLayerOn;
    /**
     * Starts at 0 and goes up by one per created bubble. It gives each bubble node and its
     * telemetry record the same sequential index.
     */
    private int offerIndex;
    private OfferGuiTelemetryHandler telemetryHandler;

    public BubbleViewControllerOpenGLImpl(Context context) {
        super(context);
    }

    public BubbleViewControllerOpenGLImpl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void initialise() {
        super.initialise();
        floatingOfferCount = 0;
        backgroundLayerOn = false;
        offerIndex = 0;

        // Built with this controller as target and unregistered in doCleanupOnGLThread.
        broadcastReceiver = new BubbleViewControllerBroadcastReceiver(this, getContext());
    }

    @Override
    public void addBubbleViewFromClass(Class<?> viewClass) {
        OffersLog.d("OffersBubbleViewController", "addBubbleViewFromClass: " + viewClass);
        super.addOpenGLViewFromClass(viewClass);
    }

    @Override
    public void onBubbleViewAdded(BubbleView view) {
        OffersLog.d("OffersBubbleViewController", "onBubbleViewAdded: " + view);
        super.onOpenGLViewAdded((OpenGLView) view);
    }

    @Override
    public void initialise(HashMap<String, Object> data) {
        parseProperties(data);
    }

    @Override
    public void parseProperties(HashMap<String, Object> data) {
        Boolean useBackgroundLayer = (Boolean) data.get("backgroundLayerEnabled");
        // Only a present value that differs from the current setting changes state; a missing key
        // leaves it unchanged. A non-Boolean value under this key throws ClassCastException at the
        // cast.
        if (useBackgroundLayer != null && useBackgroundLayer != backgroundLayerOn) {
            backgroundLayerOn = useBackgroundLayer;
            // If no view is attached yet, only the field is updated here.
            if (getOpenGLView() != null) {
                getOpenGLView().setBackgroundLayerEnabled(backgroundLayerOn);
            }
        }
    }

    @Override
    public void cleanup() {
        OffersLog.d("OffersBubbleViewController", "cleanup");
        // The delegate callback is posted from inside the GL runnable, so it fires only after the
        // singletons and the view have been released.
        getOpenGLView().queueEvent(new Runnable() {
            @Override
            public void run() {
                doCleanupOnGLThread();
                post(new Runnable() {
                    @Override
                    public void run() {
                        viewControllerDelegate.onViewControllerCleanupComplete();
                    }
                });
            }
        });
    }

    protected void doCleanupOnGLThread() {
        OffersLog.d("OffersBubbleViewController", "doCleanupOnGLThread");

        OpenGLView view = getOpenGLView();
        // Release happens between bindContext and unbindContext, so any GL calls the singletons
        // make while releasing run against this view's context. The view's own cleanup and the
        // receiver unregistering follow after unbinding.
        view.bindContext();

        ThemeManager.releaseInstance();
        Scenegraph.releaseInstance();
        TextureManager.releaseInstance();
        ShaderProgramManager.releaseInstance();

        view.unbindContext();
        view.cleanup();
        broadcastReceiver.unregister();

        super.doCleanup();
    }

    @Override
    public void offerReleased(Intent intent) {
        OffersLog.d("OffersBubbleViewController", "offerReleased");
        getOpenGLView().queueEvent(new Runnable() {
            @Override
            public void run() {
                offerReleasedOnGLThread();
            }
        });
    }

    private void offerReleasedOnGLThread() {
        OffersLog.d("OffersBubbleViewController", "doOfferReleasedOnGLThread");
        floatingOfferCount++;
        OffersLog.d("OffersBubbleViewController", "Number of offers floating =  " + floatingOfferCount);

        // For example, the first release moves the count from 0 to 1 with the layer inactive, so
        // it dims to half-opaque black (alpha 128) and activates. A second release moves it from 1
        // to 2 with the layer already active, so nothing happens.
        if (floatingOfferCount > 0 && !getOpenGLView().isBackgroundLayerActive()) {
            if (backgroundLayerOn) {
                getOpenGLView().setTargetBackgroundColour(Color.argb(128, 0, 0, 0));
            }
            getOpenGLView().setBackgroundLayerActive(true);

            Intent broadcastIntent = new Intent("offerBackgroundLayerActive");
            // The extra reads the flag back from the view just after it was set.
            broadcastIntent.putExtra("active", getOpenGLView().isBackgroundLayerActive());
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(broadcastIntent);
        }
    }

    @Override
    public void offerRemoved(Intent intent) {
        OffersLog.d("OffersBubbleViewController", "offerRemoved");
        getOpenGLView().queueEvent(new Runnable() {
            @Override
            public void run() {
                offerRemovedOnGLThread();
            }
        });
    }

    private void offerRemovedOnGLThread() {
        OffersLog.d("OffersBubbleViewController", "doOfferRemovedOnGLThread");
        floatingOfferCount--;
        OffersLog.d("OffersBubbleViewController", "Number of offers floating =  " + floatingOfferCount);
        // For example, with two offers floating, the first removal (2 to 1) does nothing. The
        // second (1 to 0) fades to transparent and deactivates the layer.
        if (floatingOfferCount == 0 && getOpenGLView().isBackgroundLayerActive()) {
            if (backgroundLayerOn) {
                getOpenGLView().setTargetBackgroundColour(Color.TRANSPARENT);
            }
            getOpenGLView().setBackgroundLayerActive(false);

            Intent broadcastIntent = new Intent("offerBackgroundLayerActive");
            broadcastIntent.putExtra("active", getOpenGLView().isBackgroundLayerActive());
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(broadcastIntent);
        }
    }

    @Override
    public int numberOfBubblesActive() {
        Class type = BubbleNodeOpenGLImpl.class;
        // Bubbles are counted at every stage: in the scene, waiting to be created and waiting to
        // be added. A bubble queued but not yet drawn still counts.
        return Scenegraph.getInstance().numberOfNodesInSceneOfType(type)
                + Scenegraph.getInstance().numberOfNodesToBeCreatedOfType(type)
                + Scenegraph.getInstance().numberOfNodesToBeAddedToSceneOfType(type);
    }

    /**
     * Captures the offer, the data map and the controller at call time so they can be applied
     * later on the GL thread.
     */
    private static class UpdateBubbleViewRunnable implements Runnable {

        private final Offer offer;
        private final HashMap<String, Object> initialisationData;
        private final BubbleViewControllerOpenGLImpl owner;

        UpdateBubbleViewRunnable(Offer offer, HashMap<String, Object> initialisationData, BubbleViewControllerOpenGLImpl owner) {
            this.offer = offer;
            this.initialisationData = initialisationData;
            this.owner = owner;
        }

        @Override
        public void run() {
            owner.updateBubbleViewForOfferOnGLThread(offer, initialisationData);
        }
    }

    @Override
    public void updateBubbleViewForOffer(Offer offer, HashMap<String, Object> initialisationData) {
        OffersLog.d("OffersBubbleViewController", "updateBubbleViewForOffer");
        getOpenGLView().queueEvent(new UpdateBubbleViewRunnable(offer, initialisationData, this));
    }

    private void updateBubbleViewForOfferOnGLThread(Offer offer, HashMap<String, Object> initialisationData) {
        OffersLog.d("OffersBubbleViewController", "updateBubbleViewForOfferOnGLThread");
        // The caller's map is modified in place: offerData, index and emitterClassName are added
        // before it is passed to createNode.
        initialisationData.put("offerData", offer);
        initialisationData.put("index", offerIndex);
        initialisationData.put("emitterClassName", EmitterNodeOpenGLImpl.class.getName());
        String subNodeName = BubbleNodeOpenGLImpl.class.getName();
        Scenegraph.getInstance().createNode(subNodeName, false, initialisationData, getContext());

        HashMap<String, Object> displayData = new HashMap<>(2);
        displayData.put("index", offerIndex);
        displayData.put("iconIndex", 0);
        // telemetryHandler must be set before the first bubble update, or this call fails with a
        // null reference.
        telemetryHandler.offerWasDisplayedWithData(offer, displayData);
        // The increment comes after both uses, so the node and telemetry share one index; the
        // first offer gets 0, the next 1.
        ++offerIndex;
    }

    @Override
    public void setBackgroundLayerEnabled(boolean enabled) {
        // Unlike parseProperties, this only stores the flag and does not push it to the view.
        backgroundLayerOn = enabled;
    }

    @Override
    public boolean backgroundLayerEnabled() {
        return backgroundLayerOn;
    }

    private static class UpdateBadgeNotificationRunnable implements Runnable {

        private final HashMap<String, Object> initialisationData;
        private final BubbleViewControllerOpenGLImpl owner;

        UpdateBadgeNotificationRunnable(HashMap<String, Object> initialisationData, BubbleViewControllerOpenGLImpl owner) {
            this.initialisationData = initialisationData;
            this.owner = owner;
        }

        @Override
        public void run() {
            owner.updateBadgeNotificationOnGLThread(initialisationData);
        }
    }

    @Override
    public void updateBadgeNotification(HashMap<String, Object> initialisationData) {
        OffersLog.d("OffersBubbleViewController", "updateBadgeNotification");
        getOpenGLView().queueEvent(new UpdateBadgeNotificationRunnable(initialisationData, this));
    }

    private void updateBadgeNotificationOnGLThread(HashMap<String, Object> initialisationData) {
        OffersLog.d("OffersBubbleViewController", "updateBadgeNotificationOnGLThread");
        // Adds a "parentview" entry to the caller's map, referring to this controller.
        initialisationData.put("parentview", this);
        String subNodeName = BadgeNodeOpenGLImpl.class.getName();
        Scenegraph.getInstance().createNode(subNodeName, true, initialisationData, getContext());
    }

    @Override
    public void removeBadgeNotification() {
        OffersLog.d("OffersBubbleViewController", "removeBadgeNotification");
        getOpenGLView().queueEvent(new Runnable() {
            @Override
            public void run() {
                removeBadgeNotificationOnGlThread();
            }
        });
    }

    @Override
    public void removeBadgeNotificationOnGlThread() {
        OffersLog.d("OffersBubbleViewController", "removeBadgeNotificationOnGlThread");
        // The shutdown message is sent only when a badge node is already in the scene. Badges
        // still waiting to be created or added are not counted here.
        if (Scenegraph.getInstance().numberOfNodesInSceneOfType(BadgeNodeOpenGLImpl.class) != 0) {
            HashMap<String, Object> data = new HashMap<>(1);
            data.put("identifier", "shutdown");
            Scenegraph.getInstance().sendMessageToNodesOfType(BadgeNodeOpenGLImpl.class, data);
        }
    }

    @Override
    public void update() {
        // For example, 0.05 s since the last update gives timeSteps of about 1.5.
        double timeSinceLastUpdate = timeSinceLastUpdate();
        // number of 30 fps frames that have elapsed
        double timeSteps = timeSinceLastUpdate / 0.0333333333;

        OpenGLView view = getOpenGLView();
        Rect bounds = view.getBounds();

        // Rebuilt every frame from the current bounds: x runs 0 to width and y 0 to height from
        // the bottom-left, z runs -1 to 1. Size changes take effect on the next update.
        Matrix.orthoM(projectionMatrix, 0, 0, bounds.width(), 0, bounds.height(), -1F, 1F);

        view.bindContext();
        // Any Throwable from the scenegraph is logged and swallowed, so the view's timestep update
        // and unbindContext still run.
        try {
            Scenegraph.getInstance().update(timeSinceLastUpdate, timeSteps);
        } catch (Throwable e) {
            OffersLog.e("BubbleViewControllerViewImpl", "Failed to update scenegraph");
            e.printStackTrace();
        }

        view.updateWithTimestep(timeSinceLastUpdate, timeSteps);
        view.unbindContext();
    }

    @Override
    public void openGLViewDrawInRect(OpenGLView view, Rect bounds) {
        // set up
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        // render view
        Scenegraph.getInstance().drawWithProjectionMatrix(projectionMatrix);
    }

    /**
     * Must be set before cleanup(), whose posted callback calls it.
     */
    public void setViewControllerDelegate(ViewControllerDelegate vcDelegate) {
        viewControllerDelegate = vcDelegate;
    }

    @Override
    public void setTelemetryHandler(OfferGuiTelemetryHandler handler) {
        telemetryHandler = handler;
    }
}

/*
 * Routes touch input on this OpenGL view to the scene node under the finger. On a down event,
 * onInterceptTouchEvent hit-tests the Scenegraph singleton and keeps the hit node in a weak
 * reference; later events are intercepted only while that reference still yields a node.
 * onTouchEvent passes every event to a GestureDetector, whose tap and scroll callbacks hand
 * gesture recognizers to nodes implementing GestureEvents, and then sends raw began, moved,
 * cancelled and ended calls to nodes implementing TouchEvents. An up or cancel clears the held
 * node. When nothing is hit and both inherited background layer flags are set, touches are
 * consumed, and a down sends a local "dismissoffers" broadcast.
 */
package com.velteno.liboffers.gui.bubblegui.ui.opengl;

import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.velteno.liboffers.gui.bubblegui.ui.BubbleView;
import com.velteno.liboffers.gui.interaction.TouchEvents;
import com.velteno.liboffers.gui.interaction.gestures.GestureEvents;
import com.velteno.liboffers.gui.interaction.gestures.GestureRecognizer;
import com.velteno.liboffers.gui.interaction.gestures.PanGestureRecognizer;
import com.velteno.liboffers.gui.interaction.gestures.TapGestureRecognizer;
import com.velteno.liboffers.gui.renderer.opengl.OpenGLView;
import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;
import com.velteno.liboffers.gui.ui.scenegraph.Scenegraph;
import com.velteno.liboffers.utils.OffersLog;

import java.lang.ref.WeakReference;

@SuppressWarnings("deprecation")
public class BubbleViewOpenGLImpl extends OpenGLView implements GestureDetector.OnGestureListener, BubbleView {

    private GestureDetector gestureDetector;
    /**
     * Held weakly so this view does not keep a node alive; get() returns null once the node is
     * collected, and every reader treats null as no node being interacted with.
     */
    private WeakReference<SceneNode> hitNodeRef = new WeakReference<>(null);

    public BubbleViewOpenGLImpl(Context context) {
        super(context);
    }

    public BubbleViewOpenGLImpl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Runs only for a down event from onInterceptTouchEvent, and picks the node that receives the
     * rest of the gesture. It returns false only when nothing is hit and the background layer is
     * not both enabled and active.
     */
    private boolean shouldProcessEvent(MotionEvent event) {
        boolean processEvent = true;

        OffersLog.d("BubbleView", "shouldProcessEvent: " + event, false);

        PointF point = new PointF(event.getX(), event.getY());
        SceneNode nodeHit = Scenegraph.getInstance().pointCollision(point);

        if (nodeHit != null) {
            SceneNode currentNodeHit = getCurrentNodeHit();

            // With no held node the new hit is taken. If a different node is still held, the new
            // hit replaces it only when the held node also contains the point. For example, with A
            // held and B hit, A.hitTest(point) returning false keeps A.
            if (currentNodeHit == null) {
                hitNodeRef = new WeakReference<>(nodeHit);
            } else if (currentNodeHit != nodeHit) {
                if (currentNodeHit.hitTest(point)) {
                    hitNodeRef = new WeakReference<>(nodeHit);
                }
            }
        } else {
            // processEvent stays true here, so the view consumes the touch even though no node
            // receives it.
            if (backgroundLayerEnabled && backgroundLayerActive) {
                // No nodes being interacted with but the background layer is active
                final Intent intent = new Intent("dismissoffers");
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
            } else {
                processEvent = false;
            }
        }

        return processEvent;
    }

    private void dispatchTouchesBegan(MotionEvent event) {
        OffersLog.d("BubbleView", "touchesBegan: " + event.toString(), false);

        SceneNode node = getCurrentNodeHit();

        if ((node != null) && (node instanceof TouchEvents)) {
            TouchEvents touchNode = (TouchEvents) node;
            touchNode.touchesBegan(event, this);
        }
    }

    private void dispatchTouchesMoved(MotionEvent event) {
        OffersLog.d("BubbleView", "touchesMoved: " + event.toString(), false);

        SceneNode node = getCurrentNodeHit();

        if ((node != null) && (node instanceof TouchEvents)) {
            TouchEvents touchNode = (TouchEvents) node;
            touchNode.touchesMoved(event, this);
        }
    }

    private void dispatchTouchesCancelled(MotionEvent event) {
        OffersLog.d("BubbleView", "touchesCancelled: " + event.toString(), false);

        SceneNode node = getCurrentNodeHit();

        if (node != null) {
            if (node instanceof TouchEvents) {
                TouchEvents touchNode = (TouchEvents) node;
                touchNode.touchesCancelled(event, this);
            }

            // Cleared even when the node does not implement TouchEvents, so the next gesture must
            // start with a fresh hit test on its down event.
            hitNodeRef = new WeakReference<>(null);
        }
    }

    private void dispatchTouchesEnded(MotionEvent event) {
        OffersLog.d("BubbleView", "touchesEnded: " + event.toString(), false);

        SceneNode node = getCurrentNodeHit();

        if (node != null) {
            if (node instanceof TouchEvents) {
                TouchEvents touchNode = (TouchEvents) node;
                touchNode.touchesEnded(event, this);
            }

            // On an up event this runs after the GestureDetector callbacks in onTouchEvent, so
            // onSingleTapUp still sees the held node before it is cleared here.
            hitNodeRef = new WeakReference<>(null);
        }
    }

    private SceneNode getCurrentNodeHit() {
        return hitNodeRef.get();
    }

    @Override
    protected void initialise() {
        super.initialise();

        // onTouchEvent dereferences this detector, so initialise must run before any touch reaches
        // the view.
        gestureDetector = new GestureDetector(getContext(), this);
    }

    /**
     * Notified when a tap occurs with the down MotionEvent
     * that triggered it. This will be triggered immediately for
     * every down event. All other events should be preceded by this.
     *
     * @param event The down motion event.
     */
    @Override
    public boolean onDown(MotionEvent event) {
        OffersLog.d("BubbleView", "onDown: " + event.toString(), false);
        // Returning true reports the down as handled, but onTouchEvent ignores the detector's
        // result, so this does not change what the view returns.
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        OffersLog.d("BubbleView", "onFling: " + e1.toString() + e2.toString(), false);

        SceneNode node = getCurrentNodeHit();

        if ((node != null) && (node instanceof GestureEvents)) {
        }

        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean processEvent;
        final int action = event.getAction();

        // Only a down runs the hit test. Move, up and cancel events are intercepted only while a
        // node from that down is still held.
        if (action == MotionEvent.ACTION_DOWN) {
            processEvent = shouldProcessEvent(event);
        } else {
            processEvent = getCurrentNodeHit() != null;
        }

        OffersLog.d("BubbleView", "onInterceptTouchEvent: " + processEvent, false);

        return processEvent;
    }

    /**
     * Notified of a long press occurring. This is triggered when a
     * a long press occurs.
     *
     * @param event The initial on down motion event that started the longpress.
     */
    @Override
    public void onLongPress(MotionEvent event) {
        OffersLog.d("BubbleView", "onLongPress: " + event.toString(), false);
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        boolean eventHandled = true;

        OffersLog.d("BubbleView", "onScroll: " + e1.toString() + e2.toString(), false);

        SceneNode node = getCurrentNodeHit();

        if ((node != null) && (node instanceof GestureEvents)) {
            final GestureEvents gestureNode = (GestureEvents) node;
            // distanceX and distanceY come from GestureDetector as the scroll since the previous
            // onScroll call, not the distance between e1 and e2.
            final GestureRecognizer gestureRecognizer = new PanGestureRecognizer(e1, e2, distanceX, distanceY);
            gestureNode.gestureRecognized(gestureRecognizer);
        }

        return eventHandled;
    }

    /**
     * Notified of a tap event that occurred with the down MotionEvent
     * that triggered it.
     *
     * @param event the down event that started the show press.
     */
    @Override
    public void onShowPress(MotionEvent event) {
        OffersLog.d("BubbleView", "onShowPress: " + event.toString(), false);
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        boolean eventHandled = true;

        OffersLog.d("BubbleView", "onSingleTapUp: " + event.toString(), false);

        SceneNode node = getCurrentNodeHit();

        if ((node != null) && (node instanceof GestureEvents)) {
            final GestureEvents gestureNode = (GestureEvents) node;
            final GestureRecognizer gestureRecognizer = new TapGestureRecognizer(event);
            gestureNode.gestureRecognized(gestureRecognizer);
        }

        return eventHandled;
    }

    /**
     * Implement this method in conjunction
     * with the gesture detector so the
     * gestures are recognised properly.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean eventHandled;

        OffersLog.d("BubbleView", "onTouchEvent: " + event, false);

        // Every event, including those with no held node, goes to the detector first, so gesture
        // callbacks fire before the raw touch dispatch below.
        gestureDetector.onTouchEvent(event);

        if (getCurrentNodeHit() == null) {

            // Returning true consumes the touch, so the background layer keeps receiving the
            // gesture. Returning false lets the touch go elsewhere.
            if (backgroundLayerEnabled && backgroundLayerActive) {
                OffersLog.d("BubbleView", "onTouchEvent - no nodes being interacted with but background active", false);
                eventHandled = true;
            } else {
                OffersLog.d("BubbleView", "no nodes being interacted with and background inactive");
                eventHandled = false;
            }
        } else {
            eventHandled = true;

            final int action = event.getAction();

            OffersLog.d("BubbleView", "processing action: " + action, false);

            // getAction() is compared whole, so actions not listed here, such as secondary-pointer
            // values, reach no dispatch but are still reported as handled.
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    dispatchTouchesBegan(event);

                    break;

                case MotionEvent.ACTION_MOVE:
                    dispatchTouchesMoved(event);

                    break;

                case MotionEvent.ACTION_CANCEL:
                    dispatchTouchesCancelled(event);

                    break;

                case MotionEvent.ACTION_UP:
                    dispatchTouchesEnded(event);

                    break;

            }
        }

        return eventHandled;
    }

}

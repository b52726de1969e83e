/*
 * Routes touches on an OpenGL view to the one scene node being touched. On a down event the view
 * claims the touch only if the scenegraph reports a node under the finger, or if the background
 * layer is both enabled and active; in the background case it also sends a "dismissoffers" local
 * broadcast. Later raw events go to the captured node as touchesBegan/Moved/Ended/Cancelled. A
 * GestureDetector fed from onTouchEvent turns scrolls and single taps into pan and tap recognizers
 * for nodes implementing GestureEvents. touchedNode is the shared state, and clearing it on up or
 * cancel ends the interaction.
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
import com.velteno.liboffers.gui.interaction.gestures.PanGestureRecognizer;
import com.velteno.liboffers.gui.interaction.gestures.TapGestureRecognizer;
import com.velteno.liboffers.gui.renderer.opengl.OpenGLView;
import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;
import com.velteno.liboffers.gui.ui.scenegraph.Scenegraph;
import com.velteno.liboffers.utils.OffersLog;

public class BubbleViewOpenGLImpl extends OpenGLView implements GestureDetector.OnGestureListener, BubbleView {
    /**
     * Set by shouldProcessEvent on a down event and cleared by dispatchTouchesEnded or
     * dispatchTouchesCancelled. While it is non-null, onInterceptTouchEvent claims every non-down
     * event.
     */
    private SceneNode touchedNode;
    private GestureDetector gestureDetector;

    public BubbleViewOpenGLImpl(Context context) {
        super(context);
    }

    public BubbleViewOpenGLImpl(Context context, AttributeSet attrs)  {
        super(context, attrs);
    }

    @Override
    protected void initialise() {
        super.initialise();

        // Created after super.initialise() with this view as listener, so the detector's callbacks
        // below act on touchedNode.
        gestureDetector = new GestureDetector(getContext(), this);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Hit testing runs only for a down event. For moves and ups the answer is whether a node
        // is already captured, so a drag that leaves the node's area still reaches it.
        boolean shouldProcess = (event.getAction() == MotionEvent.ACTION_DOWN ?
                shouldProcessEvent(event) :
                touchedNode != null);
        OffersLog.d("BubbleView", "onInterceptTouchEvent: " + shouldProcess, false);
        return shouldProcess;
    }

    private boolean shouldProcessEvent(MotionEvent event) {
        OffersLog.d("BubbleView", "shouldProcessEvent: " + event, false);
        boolean ret = false;
        PointF eventPoint = new PointF(event.getX(), event.getY());

        SceneNode node = Scenegraph.getInstance().pointCollision(eventPoint);
        if(node != null) {
            // A fresh sequence captures the hit node. If a node is still held from an unfinished
            // sequence, it is replaced only under the condition below; otherwise it is kept even
            // though a different node was hit.
            if(touchedNode == null) {
                touchedNode = node;
            } else {
                // switch to the new node if the current one is also under the point
                if(touchedNode != node && touchedNode.hitTest(eventPoint)) {
                    touchedNode = node;
                }
            }

            // Any node hit claims the event, whether or not the held node changed.
            ret = true;
        } else if (backgroundLayerEnabled && backgroundLayerActive) {
            // touch event in empty space
            Intent intent = new Intent("dismissoffers");
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
            ret = true;
        }

        return ret;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        OffersLog.d("BubbleView", "onTouchEvent: " + event, false);
        // The detector is fed before dispatch, so on an up event onSingleTapUp still sees
        // touchedNode before dispatchTouchesEnded clears it.
        gestureDetector.onTouchEvent(event);

        // With nothing captured, returning true while the background layer is on and active keeps
        // taps on the backdrop from reaching views below.
        if(touchedNode == null) {
            if (backgroundLayerEnabled && backgroundLayerActive) {
                OffersLog.d("BubbleView", "onTouchEvent - no nodes being interacted with but background active", false);
                return true;
            }
            OffersLog.d("BubbleView", "no nodes being interacted with and background inactive");
            return false;
        }

        // getAction() is compared raw, so pointer down and up events carrying a pointer index fall
        // into default and are consumed without dispatch.
        int action = event.getAction();
        OffersLog.d("BubbleView", "processing action: " + action, false);
        switch(action) {
            case MotionEvent.ACTION_DOWN:
                dispatchTouchesBegan(event);
                break;
            case MotionEvent.ACTION_MOVE:
                dispatchTouchesMoved(event);
                break;
            case MotionEvent.ACTION_UP:
                dispatchTouchesEnded(event);
                break;
            case MotionEvent.ACTION_CANCEL:
                dispatchTouchesCancelled(event);
                break;
            default:
                // swallow
                break;
        }

        return true;
    }

    private void dispatchTouchesBegan(MotionEvent event) {
        OffersLog.d("BubbleView", "touchesBegan: " + event.toString(), false);
        if(touchedNode != null && touchedNode instanceof TouchEvents) {
            ((TouchEvents)touchedNode).touchesBegan(event, this);
        }
    }

    private void dispatchTouchesMoved(MotionEvent event) {
        OffersLog.d("BubbleView", "touchesMoved: " + event.toString(), false);
        if(touchedNode != null && touchedNode instanceof TouchEvents) {
            ((TouchEvents)touchedNode).touchesMoved(event, this);
        }
    }

    private void dispatchTouchesCancelled(MotionEvent event) {
        OffersLog.d("BubbleView", "touchesCancelled: " + event.toString(), false);
        if(touchedNode != null) {
            if (touchedNode instanceof TouchEvents) {
                ((TouchEvents) touchedNode).touchesCancelled(event, this);
            }
            // Clearing ends the capture, so the next down event runs hit testing again.
            touchedNode = null;
        }
    }

    private void dispatchTouchesEnded(MotionEvent event) {
        OffersLog.d("BubbleView", "touchesEnded: " + event.toString(), false);
        if (touchedNode != null) {
            if (touchedNode instanceof TouchEvents) {
                ((TouchEvents) touchedNode).touchesEnded(event, this);
            }
            touchedNode = null;
        }
    }

    @Override
    public boolean onDown(MotionEvent e) {
        OffersLog.d("BubbleView", "onDown: " + e.toString(), false);
        return true; // must return true to continue receiving gestures
    }

    @Override
    public boolean onFling(MotionEvent sender, MotionEvent receiver, float velocityX, float velocityY) {
        // sender is the "start" event
        // receiver is the "end" event
        OffersLog.d("BubbleView", "onFling: " + sender.toString() + receiver.toString(), false);

        if(touchedNode != null && touchedNode instanceof GestureEvents) {
        }
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        // not supported
        OffersLog.d("BubbleView", "onLongPress: " + e.toString(), false);
    }

    @Override
    public boolean onScroll(MotionEvent sender, MotionEvent receiver, float distanceX, float distanceY) {
        // sender is the "start" event
        // receiver is the "end" event
        OffersLog.d("BubbleView", "onScroll: " + sender.toString() + receiver.toString(), false);

        // The pan recognizer gets the sequence's start event, the current event and the scroll
        // distance since the previous callback.
        if(touchedNode != null && touchedNode instanceof GestureEvents) {
            ((GestureEvents)touchedNode).gestureRecognized(new PanGestureRecognizer(sender, receiver, distanceX, distanceY));
        }
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
        OffersLog.d("BubbleView", "onShowPress: " + e.toString(), false);
        // not supported
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        OffersLog.d("BubbleView", "onSingleTapUp: " + event.toString(), false);
        // A tap reaches the node only while it is captured, which holds because dispatch of the up
        // event happens after the detector runs.
        if(touchedNode != null && touchedNode instanceof GestureEvents) {
            ((GestureEvents)touchedNode).gestureRecognized(new TapGestureRecognizer(event));
        }
        return true; // we always return true to continue accepting gestures
    }
}

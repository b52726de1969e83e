/*
 * Drives a bubble node while it is parked in a screen corner. Each update eases the node's scale
 * toward a target that sways around its entry scale, and periodically pulses its icon. A highlight
 * emitter sits at an offset from the node toward the chosen corner. parseProperties must run
 * before enter, because enter builds the emitter from the properties map and corner offset that
 * parseProperties prepares. The scenegraph hands the created emitter back through OnNodeAdded.
 * Touch and gesture callbacks move the node and set releaseState, which update returns on every
 * call; exit stops the emitter, broadcasts "shownextoffer" and restores the icon scale.
 */
package com.velteno.liboffers.gui.bubblegui.bubblenode.states;

import android.content.Intent;
import android.graphics.PointF;
import android.support.v4.content.LocalBroadcastManager;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.velteno.liboffers.OfferSession.OffersCorner;
import com.velteno.liboffers.gui.bubblegui.bubblenode.BubbleNode;
import com.velteno.liboffers.gui.interaction.TouchEvents;
import com.velteno.liboffers.gui.interaction.gestures.GestureEvents;
import com.velteno.liboffers.gui.interaction.gestures.GestureRecognizer;
import com.velteno.liboffers.gui.interaction.gestures.PanGestureRecognizer;
import com.velteno.liboffers.gui.interaction.gestures.TapGestureRecognizer;
import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;
import com.velteno.liboffers.gui.ui.scenegraph.Scenegraph;
import com.velteno.liboffers.gui.ui.scenegraph.ScenegraphDelegate;
import com.velteno.liboffers.gui.ui.scenenodes.emitternode.EmitterNode;
import com.velteno.liboffers.utils.DeviceUtils;

import java.util.HashMap;

public class BubbleNodeStateCorner extends BubbleNodeStateImpl implements TouchEvents, GestureEvents, ScenegraphDelegate {

    /**
     * Null while the bubble stays put; set to "release" or "releasewithvelocity" by the touch and
     * gesture handlers.
     */
    private String releaseState;
    private float elapsedTime;
    private PointF baseScale;
    /**
     * Fraction of the remaining distance to the target scale applied per update; starts at 0.1 and
     * is multiplied by 1.5 while below 0.9, so it reaches about 1.14 after six updates and then
     * stays there.
     */
    private float scaleEase;
    /**
     * Last pan delta, already axis-inverted; touchesEnded adds it to the final finger movement.
     */
    private PointF panDelta;

    /**
     * Flips vertical pan deltas and the vertical sign of the emitter offset.
     */
    private boolean invertedY = false;
    private boolean invertedX;

    private String emitterClassName;
    private HashMap<String, Object> emitterProperties;
    private SceneNode emitterNode;
    private float swayDamping = 1; //Lower number equals greater sway

    /**
     * Counts down by timestep; once it drops below zero, a pulse runs until updatePulse resets it
     * to pulseInterval.
     */
    private float pulseCountdown;
    private boolean pulseEnabled;
    private float pulseInterval;
    private int pulseCount;
    private float pulseAngleTime;
    /**
     * Ensures onPulseStart runs once per pulse cycle.
     */
    private boolean pulseReady;

    private float cornerOffsetX;
    private float cornerOffsetY;

    /**
     * Defaults give a pulse every 5 timestep units lasting 2 half-periods; parseProperties may
     * override them.
     */
    public BubbleNodeStateCorner(SceneNode owner) {
        super(owner);
        pulseEnabled = true;
        pulseInterval = 5;
        pulseCount = 2;
        cornerOffsetX = 0;
        cornerOffsetY = 0;
    }

    @Override
    public void parseProperties(HashMap<String, Object> properties) {
        if(properties.containsKey("cornerPulseIconEnabled"))
            pulseEnabled = (Boolean)properties.get("cornerPulseIconEnabled");
        if (properties.containsKey("cornerPulseIconTimer"))
            pulseInterval = (Float)properties.get("cornerPulseIconTimer");
        if (properties.containsKey("cornerPulseIconCount"))
            pulseCount = (Integer)properties.get("cornerPulseIconCount");

        emitterClassName = (String)properties.get("emitterClassName");
        if (emitterClassName == null || emitterClassName.length() == 0)
            throw new IllegalStateException("Unable to obtain emitter class");
        emitterProperties = new HashMap<String, Object>(2);

        // Settings for each highlight object the emitter spawns, including its image, size,
        // rotation and sound.
        HashMap<String, Object> objectProperties = new HashMap<String, Object>(2);
        String image = (String)properties.get("cornerHighlightImage");
        if (image != null)
            objectProperties.put("image", image);
        objectProperties.put("identifier", "cornerHighlight");
        objectProperties.put("duration", 1.0f);
        float scaleFactor = DeviceUtils.contentScaleFactor(owner().getContext());
        objectProperties.put("scaleX", 20.0f * scaleFactor);
        objectProperties.put("scaleY", 20.0f * scaleFactor);
        objectProperties.put("targetAlphaMult", 0.0f);
        objectProperties.put("scaleFactor", 1.01f);
        objectProperties.put("rotateZ", (float)Math.toRadians(90.0f));

        HashMap<String, Object> audio = new HashMap<String, Object>(2);
        audio.put("name", "bubble_highlight");
        audio.put("extension", "wav");
        objectProperties.put("audio", audio);
        if (properties.containsKey("parentview")) {
            objectProperties.put("parentview", (ViewGroup)properties.get("parentview"));
        }
        emitterProperties.put("objectProperties", objectProperties);

        // Bottom right is the default when no corner is given.
        OffersCorner corner = OffersCorner.OFFERS_CORNER_BOTTOM_RIGHT;
        if (properties.containsKey("corner")) corner = (OffersCorner)properties.get("corner");
        computeCornerOffset(corner);

        // The emitter has effectively unbounded duration and emits 0.2 objects per second, one at
        // a time; only the zero-duration message in exit ends it.
        emitterProperties.put("duration", Float.MAX_VALUE);
        emitterProperties.put("numberOfObjectsToEmitPerSecond", 0.2f);
        emitterProperties.put("maximumNumberOfObjectsActive", 1);
        emitterProperties.put("maximumNumberOfObjectsToEmit", 1000);
        emitterProperties.put("diameter", owner().radius() * 2);
        emitterProperties.put("type", EmitterNode.EmitterType.ET_POINT);
    }

    /**
     * Converts the corner angle in degrees to an offset at 0.8 radius, with x from the sine and y
     * from the cosine. Example: the default 335° with radius 50 gives about (-16.9, 36.3).
     */
    private void computeCornerOffset(OffersCorner corner) {
        float angle = 335;
        switch(corner) {
            // Bottom right, and any other value not listed, keeps the 335° default.
            case OFFERS_CORNER_TOP_LEFT:angle = 115;break;
            case OFFERS_CORNER_BOTTOM_LEFT:angle = 25;break;
            case OFFERS_CORNER_TOP_RIGHT:angle=205;break;
        }
        float rad = (float) Math.toRadians(angle);
        cornerOffsetX = FloatMath.sin(rad) * owner().radius() * 0.8f;
        cornerOffsetY = FloatMath.cos(rad) * owner().radius() * 0.8f;
    }

    /**
     * Set by the first recognized pan and cleared on enter; it decides which release state
     * touchesEnded picks.
     */
    private boolean panStarted = false;
    private PointF lastTouch;
    public void touchesBegan(MotionEvent event, View view) {
        // Baseline that touchesEnded measures the final movement from.
        lastTouch = new PointF(event.getX(), event.getY());
    }

    public void touchesMoved(MotionEvent event, View view) {
        lastTouch = new PointF(event.getX(), event.getY());
    }

    public void touchesCancelled(MotionEvent event, View view) {
    }

    /**
     * After a pan, the final move is (end − last touch + panDelta) / 2. Example: last touch
     * (100,200), end (110,190), panDelta (6,4) gives (8,−3), which both moves the node and becomes
     * its velocity. Without a pan, the release is "releasewithvelocity".
     */
    public void touchesEnded(MotionEvent event, View view) {
        if (panStarted) {
            PointF end = new PointF(event.getX(), event.getY());
            PointF start = lastTouch;

            float dX = end.x - start.x;
            float dY = end.y - start.y;
            if (invertedY) dY = - dY;
            if (invertedX) dX = - dX;

            dX += panDelta.x;
            dY += panDelta.y;

            dX *= 0.5f;
            dY *= 0.5f;

            PointF delta = new PointF(dX, dY);

            translate(delta);
            setVelocity(delta);

            releaseState = "release";
        }
        else {
            releaseState = "releasewithvelocity";
        }
    }

    public void gestureRecognized(GestureRecognizer gestureRecognizer) {
        // A tap releases immediately; a pan moves the node by the recognizer's delta as it
        // happens.
        if (gestureRecognizer instanceof TapGestureRecognizer) {
            releaseState = "releasewithvelocity";
        }
        else if (gestureRecognizer instanceof PanGestureRecognizer) {
            panStarted = true;
            PanGestureRecognizer panGesture = (PanGestureRecognizer)gestureRecognizer;
            PointF delta = panGesture.getDelta();
            // The delta object from the recognizer is flipped in place before it is stored.
            if (invertedY) delta.y = - delta.y;
            if (invertedX) delta.x = - delta.x;

            panDelta = delta;

            translate(delta);
        }
    }

    @Override
    public void enter() {
        releaseState = null;
        panStarted = false;
        baseScale = owner().scale();
        elapsedTime = 0;
        scaleEase = 0.1f;
        // Starting the countdown at the full interval delays the first pulse by pulseInterval.
        pulseCountdown = pulseInterval;
        createEmitter();
        pulseReady = true;
    }

    /**
     * Places the emitter at the owner plus the corner offset and passes this as delegate, so the
     * new node arrives through OnNodeAdded.
     */
    void createEmitter() {
        PointF pos = new PointF(0,0);
        pos.x = owner().position().x + cornerOffsetX;
        if (invertedY) pos.y = owner().position().y - cornerOffsetY;
        else  pos.y = owner().position().y + cornerOffsetY;
        emitterProperties.put("position", pos);
        emitterProperties.put("rotation", owner().rotation());
        emitterProperties.put("scale", owner().scale());
        Scenegraph.getInstance().createNode(emitterClassName, true, emitterProperties, owner().getContext(), this);
    }

    @Override
    public String update(double timestep, double nominalTimestepFactor) {
        // Sway amplitudes are 5 on x and 3 on y, divided by swayDamping; the phase advances by
        // nominalTimestepFactor, so it is frame-based rather than time-based.
        float swayScaleX = FloatMath.sin(elapsedTime * 0.025f) * 5.0f;
        float swayScaleY = FloatMath.cos(elapsedTime * 0.1f) * 3.0f;
        elapsedTime += nominalTimestepFactor;
        PointF targetScale = new PointF(baseScale.x + (swayScaleX / swayDamping), baseScale.y + (swayScaleY / swayDamping));
        PointF scale = owner().scale();
        float sx = scale.x + (targetScale.x - scale.x) * scaleEase;
        float sy = scale.y + (targetScale.y - scale.y) * scaleEase;
        if (scaleEase < 0.9f) {
            scaleEase *= 1.5f;
        }
        owner().setScale(new PointF(sx, sy));

        //Automatic pulsing
        if (pulseEnabled) {
            pulseCountdown -= timestep;
            if (pulseCountdown < 0) {//Time to start pulsing
                if(pulseReady) {
                    onPulseStart();
                    pulseReady = false;
                }
                updatePulse(timestep, nominalTimestepFactor);
            }
        }

        return releaseState;
    }

    private void translate(PointF delta) {
        float x = owner().position().x + delta.x;
        float y = owner().position().y + delta.y;
        owner().setPosition(new PointF(x, y));
    }

    /**
     * Speed is 30 times the delta length, capped at 1000; the delta (8,−3) has length about 8.54,
     * giving a speed of about 256.
     */
    private void setVelocity(PointF delta) {
        owner().setDirection(delta);
        float magnitude = 30 * FloatMath.sqrt(delta.x * delta.x + delta.y * delta.y);
        owner().setSpeed(Math.min(magnitude, 1000));
    }

    private void onPulseStart() {
    }

    /**
     * Icon scale is the base scale plus 4·|sin(16·pulseAngleTime°)|, times the content scale
     * factor. Each bump lasts 11.25 units of pulseAngleTime, so the default count of 2 ends at
     * 22.5, after which the base scale is restored and the countdown rearmed.
     */
    private void updatePulse(double timestep, double nominalTimestepFactor) { //This is notice me pulse code
        BubbleNode ownwr = (BubbleNode) owner();
        float iconScale = owner().radius() * ownwr.iconScaleFactor();
        ownwr.setIconScale( iconScale + 4 * Math.abs(FloatMath.sin((float)Math.toRadians(pulseAngleTime) * 16)) * DeviceUtils.contentScaleFactor(owner().getContext()));
        pulseAngleTime += nominalTimestepFactor;
        // Stop after pulseCount half-periods of sin(x * 16)
        if (pulseAngleTime >= (180.0f * pulseCount / 16.0f)) {
            pulseCountdown = pulseInterval;
            pulseAngleTime = 0;
            ownwr.setIconScale(iconScale);
            pulseReady = true;
        }
    }

    @Override
    public void exit() {
        Intent intent = new Intent("shownextoffer");
        LocalBroadcastManager.getInstance(owner().getContext()).sendBroadcast(intent);

        //Put icon scale back to start point
        BubbleNode ownwr = (BubbleNode) owner();
        ownwr.setIconScale(owner().radius() * ownwr.iconScaleFactor());

        // emitterNode stays null if the scenegraph never reported the node; in that case there is
        // nothing to stop.
        if (emitterNode != null) {
            HashMap<String, Object> properties = new HashMap<String, Object>(1);
            properties.put("duration", 0.0f);
            emitterNode.processMessage(properties);
            emitterNode = null;
        }
    }

    /**
     * Affects later gestures and the next createEmitter, but not an emitter already placed.
     */
    public void setInvertedYAxis(boolean inverted) {
        invertedY = inverted;
    }

    public void setInvertedXAxis(boolean inverted) {
        invertedX = inverted;
    }

    /**
     * Scenegraph callback that stores the emitter so exit can end it.
     */
    public void OnNodeAdded(SceneNode node) {
        emitterNode = node;
    }
}

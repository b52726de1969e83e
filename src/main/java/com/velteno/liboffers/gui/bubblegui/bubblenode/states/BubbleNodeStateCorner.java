/*
 * Keeps an offer bubble parked at a screen corner: it wobbles the owner's scale around the scale
 * it had on entry, runs an icon-pulse behaviour, and spawns a highlight emitter offset from the
 * bubble toward the corner. parseProperties must run before enter, because it builds the emitter
 * class name, the emitter properties and the corner offset that createCornerEmitter reads. Touch
 * and gesture callbacks only record state (lastTouch, lastDelta, hasPanned, nextState) and move
 * the node; update returns nextState, so a tap, a plain release or a panned release takes effect
 * on the next update. exit broadcasts "shownextoffer" and ends the emitter.
 */
package com.velteno.liboffers.gui.bubblegui.bubblenode.states;

import android.content.Intent;
import android.graphics.PointF;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.gui.bubblegui.bubblenode.behaviours.BubbleNodeBehaviourIconPulse;
import com.velteno.liboffers.gui.interaction.TouchEvents;
import com.velteno.liboffers.gui.interaction.gestures.GestureEvents;
import com.velteno.liboffers.gui.interaction.gestures.GestureRecognizer;
import com.velteno.liboffers.gui.interaction.gestures.PanGestureRecognizer;
import com.velteno.liboffers.gui.interaction.gestures.TapGestureRecognizer;
import com.velteno.liboffers.gui.misc.Behaviour;
import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;
import com.velteno.liboffers.gui.ui.scenegraph.Scenegraph;
import com.velteno.liboffers.gui.ui.scenegraph.ScenegraphDelegate;
import com.velteno.liboffers.gui.ui.scenenodes.emitternode.EmitterNode;
import com.velteno.liboffers.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BubbleNodeStateCorner extends BubbleNodeStateImpl implements TouchEvents, GestureEvents, ScenegraphDelegate
{
    /**
     * Holds a single icon-pulse behaviour; update and parseProperties pass their calls on to each
     * entry in order.
     */
    private final List<Behaviour> behaviours;

    /**
     * The emitter handed to OnNodeAdded; exit ends it and clears this field, so a later exit sends
     * it nothing.
     */
    private SceneNode emitterNode;

    private String emitterClassName;
    /**
     * Built by parseProperties; createCornerEmitter adds position, rotation and scale to this same
     * map each time it runs.
     */
    private HashMap<String, Object> emitterProperties;

    /**
     * Divisor for the wobble offsets; at 1.0 the offsets reach the target scale unchanged.
     */
    private final float wobbleDamping = 1.0f;

    /**
     * Name of the state to switch to, or null to stay; enter clears it and update returns it.
     */
    private String nextState;
    /**
     * The owner's scale captured on enter; the wobble oscillates around it rather than around the
     * current scale.
     */
    private PointF baseScale;
    private float elapsedTime;
    private float lerpFactor;
    /**
     * When set, pan deltas and release motion are negated on that axis; invertedYAxis also flips
     * the emitter's vertical offset.
     */
    private boolean invertedXAxis;
    private boolean invertedYAxis = false;

    /**
     * Set by any pan gesture; touchesEnded uses it to choose between a fling ("release") and
     * "releasewithvelocity".
     */
    private boolean hasPanned = false;
    /**
     * The last pan delta after axis inversion, added to the release velocity in touchesEnded.
     */
    private PointF lastDelta;
    private PointF lastTouch;

    /**
     * Offset from the bubble centre where the highlight emitter appears, set by applyCornerOffset;
     * it stays zero when the owner is null.
     */
    private float cornerOffsetX = 0.0f;
    private float cornerOffsetY = 0.0f;

    public BubbleNodeStateCorner(SceneNode owner)
    {
        super(owner);

        // Capacity 2, but only one behaviour is added.
        final List<Behaviour> b = new ArrayList<>(2);
        b.add(new BubbleNodeBehaviourIconPulse(5.0, owner));
        behaviours = b;
    }

    private void moveNode(final PointF delta)
    {
        final SceneNode node = getOwner();

        if (node != null)
        {
            final float x = node.position().x + delta.x;
            final float y = node.position().y + delta.y;
            node.setPosition(new PointF(x, y));
        }
    }


    /**
     * Picks an angle per corner (335 degrees for bottom right and any corner not listed) and
     * places the offset at 0.8 of the owner's radius along it, with sin giving x and cos giving y.
     * For example, top right uses 205 degrees, so with radius 50 the offset is about (-16.9,
     * -36.3); bottom right gives about (-16.9, 36.3).
     */
    private void applyCornerOffset(final OfferSession.OffersCorner corner)
    {
        float angle = 335.0f;

        switch (corner)
        {
            case OFFERS_CORNER_TOP_RIGHT:
                angle = 205.0f;
                break;
            case OFFERS_CORNER_BOTTOM_LEFT:
                angle = 25.0f;
                break;
            case OFFERS_CORNER_TOP_LEFT:
                angle = 115.0f;
                break;
            default:
                // Do nothing
        }

        final float radian = (float)Math.toRadians(angle);

        final SceneNode owner = getOwner();
        if (owner != null)
        {
            cornerOffsetX = (float)Math.sin(radian) * owner.radius() * 0.8f;
            cornerOffsetY = (float)Math.cos(radian) * owner.radius() * 0.8f;
        }
    }

    /**
     * Spawns the highlight emitter at the owner's position plus the corner offset, subtracting the
     * y offset instead when the Y axis is inverted, and copies the owner's rotation and scale.
     * This object is passed as the ScenegraphDelegate, and OnNodeAdded keeps whatever node it is
     * given.
     */
    private void createCornerEmitter()
    {
        final SceneNode node = getOwner();
        if (node != null)
        {
            final PointF position = new PointF(0.0f, 0.0f);
            position.x = node.position().x + cornerOffsetX;

            if (invertedYAxis)
            {
                position.y = node.position().y - cornerOffsetY;
            }
            else
            {
                position.y = node.position().y + cornerOffsetY;
            }

            emitterProperties.put("position", position);
            emitterProperties.put("rotation", node.rotation());
            emitterProperties.put("scale", node.scale());

            Scenegraph.getInstance().createNode(emitterClassName, true, emitterProperties, node.getContext(), this);
        }
    }

    /**
     * Sets the owner's direction to the raw velocity and its speed to the velocity's length times
     * 30, capped at 1000. For example, a velocity of (5, -3) has length about 5.83, giving a speed
     * of about 175; any length above about 33.3 hits the cap.
     */
    private void applyReleaseVelocity(final PointF velocity)
    {
        final SceneNode node = getOwner();

        if (node != null)
        {
            final float speedMultiplier = 30.0f;
            final float maxSpeed = 1000.0f;

            node.setDirection(velocity);
            node.setSpeed(Math.min((float)Math.sqrt((velocity.x * velocity.x) + (velocity.y * velocity.y)) * speedMultiplier, maxSpeed));
        }
    }

    // ScenegraphDelegateInterface implementation - Start
    @Override
    public void OnNodeAdded(final SceneNode node)
    {
        // Kept so that exit can send this emitter a zero duration.
        emitterNode = node;
    }
    // ScenegraphDelegateInterface implementation - End

    // BubbleNodeState implementation - Start
    @Override
    public void enter()
    {
        // Cleared so that a state chosen during an earlier visit does not fire again on re-entry.
        nextState = null;
        hasPanned = false;

        final SceneNode node = getOwner();
        if (node != null)
        {
            baseScale = node.scale();
        }

        elapsedTime = 0.0f;
        // lerpFactor starts at 0.1 and grows by 1.5 per update while below 0.9: 0.1, 0.15, 0.225,
        // 0.3375, 0.506, 0.759, then 1.139, where it stays, so the bubble eases into the wobble
        // over its first updates.
        lerpFactor = 0.1f;

        // Needs emitterClassName and emitterProperties from parseProperties.
        createCornerEmitter();
    }

    @Override
    public void exit()
    {
        final SceneNode node = getOwner();

        if (node != null)
        {
            // Sent on every exit, whichever state comes next.
            final Intent intent = new Intent("shownextoffer");
            final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(node.getContext());
            localBroadcastManager.sendBroadcast(intent);
        }

        if (emitterNode != null)
        {
            final HashMap<String, Object> properties = new HashMap<String, Object>(1);
            // The emitter is sent a zero duration through processMessage, then the reference is
            // dropped.
            properties.put("duration", 0.0f);
            emitterNode.processMessage(properties);
            emitterNode = null;
        }
    }

    @Override
    public String update(double timestep, double nominalTimestepFactor)
    {
        // Read before any other work, so a state set by a touch or gesture is returned on the next
        // update even when the owner is null.
        String returnValue = nextState;

        final SceneNode node = getOwner();

        if (node != null)
        {
            for (final Behaviour b : behaviours)
            {
                b.update(timestep, nominalTimestepFactor, this);
            }

            // Obtain the amount that we need to simulate the wobble
            final float ax = 5.0f;
            final float ay = 3.0f;
            final float frequency = 0.1f;
            // this.elapsedTime accumulates nominalTimestepFactor, this frame's step in nominal frames.
            // The offsets use the time before this frame is added. y changes four times faster
            // than x, with amplitudes 3 and 5.
            final float movementOffsetX = ax * (float) Math.sin(this.elapsedTime * 0.025f);
            final float movementOffsetY = ay * (float) Math.cos(this.elapsedTime * frequency);

            this.elapsedTime += nominalTimestepFactor;

            // Example: with elapsedTime 0 the offsets are (0, 3), so the target is baseScale plus
            // 3 on y only.
            final PointF targetScale = new PointF(baseScale.x + (movementOffsetX / wobbleDamping),
                    baseScale.y + (movementOffsetY / wobbleDamping));

            final PointF currentScale = node.scale();

            // Lerp x and y towards the target scale
            final float lx = currentScale.x + ((targetScale.x - currentScale.x) * lerpFactor);
            final float ly = currentScale.y + ((targetScale.y - currentScale.y) * lerpFactor);

            if (lerpFactor < 0.9f)
            {
                lerpFactor *= 1.5f;
            }

            node.setScale(new PointF(lx, ly));
        }

        return returnValue;
    }

    @Override
    public void gestureRecognized(GestureRecognizer gestureRecognizer)
    {
        // A tap asks for "releasewithvelocity"; a recognizer that is neither a tap nor a pan is
        // ignored.
        if (gestureRecognizer instanceof TapGestureRecognizer)
        {
            nextState = "releasewithvelocity";
        }
        else
        {
            if (gestureRecognizer instanceof PanGestureRecognizer)
            {
                hasPanned = true;

                final PanGestureRecognizer pgr = (PanGestureRecognizer)gestureRecognizer;
                // The delta is negated on each inverted axis, kept as lastDelta for the release,
                // and applied to the position at once.
                PointF delta = pgr.getDelta();

                if (invertedYAxis)
                {
                    delta.y = -delta.y;
                }

                if (invertedXAxis)
                {
                    delta.x = -delta.x;
                }

                lastDelta = delta;

                moveNode(delta);
            }
        }
    }

    @Override
    public void parseProperties(final HashMap<String, Object> properties)
    {
        // Throws IllegalStateException when emitterClassName is missing or empty, before any other
        // field is set.
        this.emitterClassName = (String) properties.get("emitterClassName");

        if ((this.emitterClassName == null) ||
                (emitterClassName.length() == 0))
        {
            throw new IllegalStateException("Unable to obtain emitter class");
        }

        emitterProperties = new HashMap<String, Object>(2);

        // Properties for each emitted highlight object, nested under "objectProperties"; the image
        // is set only when cornerHighlightImage is given.
        final HashMap<String, Object> instanceProperties = new HashMap<String, Object>(2);

        final String cornerHighlightImage = (String) properties.get("cornerHighlightImage");

        if (cornerHighlightImage != null)
        {
            instanceProperties.put("image", cornerHighlightImage);
        }

        instanceProperties.put("identifier", "cornerHighlight");
        instanceProperties.put("duration", 1.0f);
        final SceneNode owner = getOwner();
        float scaleFactor = 1.0f;

        if (owner != null)
        {
            // The content scale factor multiplies the base size of 20, so a factor of 2 gives
            // scaleX and scaleY of 40; with no owner the factor stays 1.
            scaleFactor = DeviceUtils.contentScaleFactor(owner.getContext());
        }

        instanceProperties.put("scaleX", 20.0f * scaleFactor);
        instanceProperties.put("scaleY", 20.0f * scaleFactor);
        instanceProperties.put("targetAlphaMult", 0.0f);
        instanceProperties.put("scaleFactor", 1.01f);
        instanceProperties.put("rotateZ", (float)Math.toRadians(90.0));

        final HashMap<String, Object> audioProperties = new HashMap<String, Object>(2);
        audioProperties.put("name", "bubble_highlight");
        audioProperties.put("extension", "wav");
        instanceProperties.put("audio", audioProperties);

        if (properties.containsKey("parentview"))
        {
            instanceProperties.put("parentview", (ViewGroup)properties.get("parentview"));
        }

        emitterProperties.put("objectProperties", instanceProperties);

        // Defaults to bottom right when no "corner" key is given; a present key whose value is not
        // an OffersCorner fails the cast.
        OfferSession.OffersCorner corner = OfferSession.OffersCorner.OFFERS_CORNER_BOTTOM_RIGHT;

        if (properties.containsKey("corner"))
        {
            corner = (OfferSession.OffersCorner) properties.get("corner");
        }

        applyCornerOffset(corner); // Sets up the cornerOffsetX and Y co-ordinates

        emitterProperties.put("duration", Float.MAX_VALUE);
        // At 0.2 objects per second with at most one active, the emitter produces at most one
        // highlight every five seconds, and its Float.MAX_VALUE duration lasts until exit sends 0.
        emitterProperties.put("numberOfObjectsToEmitPerSecond", 0.2f);
        emitterProperties.put("maximumNumberOfObjectsActive", 1);
        emitterProperties.put("maximumNumberOfObjectsToEmit", 1000);

        float radius = 1.0f;

        if (owner != null)
        {
            radius = owner.radius();
        }

        // The diameter is twice the owner's radius, or 2 when there is no owner.
        emitterProperties.put("diameter", radius * 2.0f);
        emitterProperties.put("type", EmitterNode.EmitterType.ET_POINT);

        // Behaviours read the same incoming map, not emitterProperties.
        for (final Behaviour b : behaviours)
        {
            b.parseProperties(properties);
        }
    }
    // BubbleNodeState implementation - End

    // TouchEventsInterface implementation - Start
    @Override
    public void touchesBegan(final MotionEvent motionEvent, final View view)
    {
        // touchesBegan and touchesMoved keep only the latest point, and touchesEnded measures the
        // end point against it.
        lastTouch = new PointF(motionEvent.getX(), motionEvent.getY());
    }

    @Override
    public void touchesCancelled(MotionEvent motionEvent, View view)
    {
        // NOT USED
    }

    @Override
    public void touchesEnded(final MotionEvent motionEvent, final View view)
    {
        // A panned release moves the node once by the velocity, starts it moving and asks for
        // "release"; a touch with no pan asks for "releasewithvelocity".
        if (hasPanned)
        {
            final PointF origin = lastTouch;
            // dx and dy are the move since the last touch point, added to lastDelta. With no move
            // since then, a lastDelta of (10,-6) gives a velocity of (5,-3).
            final PointF currentPoint = new PointF(motionEvent.getX(), motionEvent.getY());

            float dx = origin.x - currentPoint.x;
            float dy = origin.y - currentPoint.y;

            if (invertedYAxis)
            {
                dy = -dy;
            }

            if (invertedXAxis)
            {
                dx = -dx;
            }

            dx += lastDelta.x;
            dy += lastDelta.y;

            final float velocityDamping = 0.5f;
            final PointF velocity = new PointF(dx * velocityDamping, dy * velocityDamping);

            moveNode(velocity);
            applyReleaseVelocity(velocity);
            nextState = "release";
        }
        else
        {
            nextState = "releasewithvelocity";
        }
    }

    @Override
    public void touchesMoved(MotionEvent motionEvent, View view)
    {
        lastTouch = new PointF(motionEvent.getX(), motionEvent.getY());
    }
    // TouchEventsInterface implementation - End

    // Properties - Start
    public void setInvertedXAxis(final boolean invertedXAxis)
    {
        this.invertedXAxis = invertedXAxis;
    }

    /**
     * Read by createCornerEmitter on enter as well as by the pan and release handling, so set it
     * before enter for the emitter placement to match.
     */
    public void setInvertedYAxis(final boolean invertedYAxis)
    {
        this.invertedYAxis = invertedYAxis;
    }
    // Properties - End
}

/*
 * Drives a bubble while it drifts freely. Each update moves it along its velocity and, once a
 * short intro period has passed, reflects its direction off screen edges and other scene nodes and
 * randomly bends its heading. It also eases its speed toward the node's target speed and animates
 * a wobbling scale and icon offset. Touch callbacks suspend that motion and collisions so pan
 * gestures can drag the bubble, and a release flings it with a velocity built from the last pan
 * delta. A tap either starts an offer activation, coordinated with other bubbles through local
 * broadcasts, or just plays a collision bounce; update returns nextState, which stays null until a
 * dismissal broadcast or an accepted tap names the next state.
 */
package com.velteno.liboffers.gui.bubblegui.bubblenode.states;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PointF;
import android.graphics.RectF;
import android.support.v4.content.LocalBroadcastManager;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;

import com.velteno.liboffers.gui.bubblegui.bubblenode.BubbleNode;
import com.velteno.liboffers.gui.interaction.TouchEvents;
import com.velteno.liboffers.gui.interaction.gestures.GestureEvents;
import com.velteno.liboffers.gui.interaction.gestures.GestureRecognizer;
import com.velteno.liboffers.gui.interaction.gestures.PanGestureRecognizer;
import com.velteno.liboffers.gui.interaction.gestures.TapGestureRecognizer;
import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;
import com.velteno.liboffers.gui.ui.scenegraph.Scenegraph;
import com.velteno.liboffers.utils.DeviceUtils;
import com.velteno.liboffers.utils.OffersLog;

import java.util.HashMap;
import java.util.Random;

public class BubbleNodeStateFloating extends BubbleNodeStateImpl implements TouchEvents, GestureEvents {

    /**
     * Created in enter and unregistered in exit, so the state hears broadcasts only while it is
     * active.
     */
    private OfferBroadcastReceiver receiver;

    /**
     * Returned by every update; null keeps this state, while "fadeoff" and "pop" are set by
     * dismissOffer, an accepted tap or the pop timer.
     */
    private String nextState;
    /**
     * While true, update skips movement, edge reflection and node collisions; the scale wobble and
     * icon bounce still run.
     */
    private boolean touching;
    private boolean panned;

    private Random random;

    private PopMethod popMethod;

    /**
     * Divisor applied to the wobble offsets; at 1 the offsets add to originalScale unchanged.
     */
    private float wobbleScale;
    /**
     * Read by updateWobbleScale on every update, so it must be set through setOriginalScale before
     * the first update.
     */
    private PointF originalScale;
    /**
     * Phase in degrees for the scale wobble, advanced by nominalTimestepFactor each update and
     * reset to 0 when a collision pulse starts or ends.
     */
    private double wobblePhase;
    /**
     * Fraction of the gap between current and desired scale closed per update; it grows by 10% per
     * update until it reaches about 0.9.
     */
    private float scaleEase;

    private float wobbleX[] = new float[2];
    private float wobbleY[] = new float[2];

    /**
     * Frequency and amplitude of the scale pulse after a collision, used instead of wobbleX and
     * wobbleY while collisionTimer runs.
     */
    private float collisionWobble[] = new float[2];

    /**
     * Scales the pulse amplitude and picks the turn size in wobbleDirection: 1 after a node hit,
     * 0.6 after an edge hit, fading toward 0.
     */
    private float collisionStrength;
    private float collisionTimer;
    private float collisionDuration;

    private float bounceDuration;
    private float bounceTimer;

    private float popDuration;
    private float popTimer;

    /**
     * Unit vector from the hit node to this one, along which updateBounce shakes the icon.
     */
    private PointF bounceDirection;

    /**
     * Maximum turn in degrees per unit of timestep: index 0 in calm flight, 1 for collision
     * strength up to 0.6, 2 (no turn) for strength above 0.6.
     */
    private float angleChanges[] = new float[3];
    private float currentAngleStep;

    /**
     * Counts down from 1.5 on enter; while positive, edge reflection, node collisions and heading
     * changes are skipped.
     */
    private float introTimer;

    /**
     * Base time between heading changes, from floatingAngleChangeTime; left at 0 it gives a new
     * turn step on every update.
     */
    private float angleChangeInterval;
    private float angleChangeThreshold;
    private float angleTimer;

    private boolean angleChangeEnabled;

    /**
     * Set by flings and edge hits so that wobbleDirection picks a new turn step at once.
     */
    private boolean forceAngleChange;
    /**
     * Set by edge hits and some taps; update consumes it by starting a collision pulse and
     * clearing it.
     */
    private boolean edgeCollided;

    /**
     * Node last collided with; further overlap with the same node is ignored until the collision
     * pulse ends and clears this.
     */
    private SceneNode collidedNode;

    /**
     * Update keeps this fraction of the gap between speed and target speed, so 0.9 closes 10% of
     * it per nominal step.
     */
    private float speedDampen;

    /**
     * Last pan delta, reused when the touch ends to set the fling direction.
     */
    private PointF dragOffset;

    /**
     * Cleared while another bubble's activation transaction is open, so a tap here cannot start a
     * second one.
     */
    private boolean activationAllowed;

    private boolean invertedY;

    private boolean invertedX;

    private enum PopMethod {
        EXPAND, TAP
    }

    /**
     * Receives offer dismissal and activation transaction broadcasts and forwards them to the state.
     */
    private class OfferBroadcastReceiver extends BroadcastReceiver {
        private BubbleNodeStateFloating state;
        private Context context;

        public OfferBroadcastReceiver(BubbleNodeStateFloating state_, Context context_) {
            state = state_;
            context = context_;

            // Three registrations of the same receiver; the single unregisterReceiver call in
            // unregister removes all of them.
            LocalBroadcastManager.getInstance(context).registerReceiver(this, new IntentFilter("dismissoffers"));
            LocalBroadcastManager.getInstance(context)
                    .registerReceiver(this, new IntentFilter("offerActivationTransactionBegin"));
            LocalBroadcastManager.getInstance(context)
                    .registerReceiver(this, new IntentFilter("offerActivationTransactionEnd"));
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("dismissoffers")) {
                state.dismissOffer(intent);
            } else if (action.equals("offerActivationTransactionBegin")) {
                state.offerActivationTransactionBegin(intent);
            } else if (action.equals("offerActivationTransactionEnd")) {
                state.offerActivationTransactionEnd(intent);
            }
        }

        public void unregister() {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        }
    }

    /**
     * Sets the tunable defaults that parseProperties may override; per-entry timers and flags are
     * reset in enter instead.
     */
    public BubbleNodeStateFloating(SceneNode owner_) {
        super(owner_);

        random = new Random();

        wobbleScale = 1.0f;

        invertedY = false;
        invertedX = false;
        popMethod = PopMethod.TAP;

        // frequency amplitude
        wobbleX[0] = 2.25f;
        wobbleX[1] = 10.25f;

        wobbleY[0] = 4.75f;
        wobbleY[1] = 8.75f;

        collisionWobble[0] = 50.0f;
        collisionWobble[1] = 5.0f;

        introTimer = 1.5f;

        angleChanges[0] = 35.0f;
        angleChanges[1] = 15.0f;
        angleChanges[2] = 0.0f;

        speedDampen = 0.9f;

        angleChangeEnabled = true;
        forceAngleChange = false;
        edgeCollided = false;
        activationAllowed = true;
    }

    @Override
    public void parseProperties(HashMap<String, Object> properties) {
        Object pm = properties.get("floatingPopMethod");
        if (pm != null && pm instanceof PopMethod) popMethod = (PopMethod)pm;

        Object wobblexfreq = properties.get("floatingWobbleXFrequency");
        if (wobblexfreq != null && wobblexfreq instanceof Float) wobbleX[0] = (Float)wobblexfreq;

        Object wobblexamp = properties.get("floatingWobbleXAmplitude");
        if (wobblexamp != null && wobblexamp instanceof Float) wobbleX[1] = (Float)wobblexamp;

        Object wobbleyfreq = properties.get("floatingWobbleYFrequency");
        if (wobbleyfreq != null && wobbleyfreq instanceof Float) wobbleY[0] = (Float)wobbleyfreq;

        Object wobbleyamp = properties.get("floatingWobbleYAmplitude");
        if (wobbleyamp != null && wobbleyamp instanceof Float) wobbleY[1] = (Float)wobbleyamp;

        Object collwobblefreq = properties.get("collisionToNodeFrequency");
        if (collwobblefreq != null && collwobblefreq instanceof Float) collisionWobble[0] = (Float)collwobblefreq;

        Object collwobbleamp = properties.get("collisionToNodeAmplitude");
        if (collwobbleamp != null && collwobbleamp instanceof Float) collisionWobble[1] = (Float)collwobbleamp;

        Object anglechangeenabled = properties.get("floatingAngleChangeEnabled");
        if (anglechangeenabled != null && anglechangeenabled instanceof Boolean) angleChangeEnabled = (Boolean)anglechangeenabled;

        // Only the calm-flight turn size is configurable; the collision turn sizes keep their
        // defaults.
        Object anglechange = properties.get("floatingAngleChange");
        if (anglechange != null && anglechange instanceof Float) angleChanges[0] = (Float)anglechange;

        Object anglechangetime = properties.get("floatingAngleChangeTime");
        if (anglechangetime != null && anglechangetime instanceof Float) angleChangeInterval= (Float)anglechangetime;

        Object speeddampen = properties.get("floatingSpeedDampen");
        if (speeddampen != null && speeddampen instanceof Float) speedDampen = (Float)speeddampen;
    }

    @Override
    public void enter() {
        OffersLog.d( "Bubble-FloatingState", "Enter");

        touching = false;
        panned = false;
        nextState = null;

        // Lets other nodes' collideWith change this node's direction and speed while it floats;
        // exit turns this off again.
        owner().setAllowCollisionChanges(true);

        wobblePhase = 0.0;
        scaleEase = 0.05f;

        collisionStrength = 0.0f;
        collisionTimer = 0.0f;
        collisionDuration = 0.0f;

        bounceDuration = 0.0f;
        bounceTimer = 0.0f;

        popDuration = 0.0f;
        popTimer = 0.0f;

        bounceDirection = new PointF(0.0f, 0.0f);

        collidedNode = null;

        angleTimer = 0;
        angleChangeThreshold = 0;

        forceAngleChange = false;
        edgeCollided = false;

        introTimer = 1.5f;

        activationAllowed = true;

        resetFloatingState();

        // Create broadcast receiver
        receiver = new OfferBroadcastReceiver(this, owner().getContext());
    }

    @Override
    public void exit() {
        // Reset offset
        if (owner() instanceof BubbleNode) {
            ((BubbleNode) owner()).setIconOffset(new PointF(0.0f, 0.0f));
        }

        owner().setAllowCollisionChanges(false);

        // Deregister broadcast receiver
        if(receiver != null)
        {
            receiver.unregister();
            receiver = null;
        }
    }

    /**
     * Method to handle intent for dismissing this floating node
     * 
     * @param intent (Intent) with data
     * 
     */
    public void dismissOffer(Intent intent)
    {
        // Set next state
        nextState = "fadeoff";
    }

    /**
     * Sent by any bubble's accepted tap, including this one's own; the hash code check keeps the
     * sender's activation allowed.
     */
    public void offerActivationTransactionBegin(Intent intent)
    {
        // check owner
        int hashCode = intent.getIntExtra("ownerhashcode", 0);
        // Another node's activation has begun, so this one waits for the transaction to end.
        if (hashCode != owner().hashCode())
        {
            activationAllowed = false;
        }
    }

    /**
     * Re-enables activation whichever node ended the transaction.
     */
    public void offerActivationTransactionEnd(Intent intent)
    {
        activationAllowed = true;
    }

    private void resetFloatingState()
    {
    }

    private void clearTrajectory() {
    }

    @Override
    public void touchesBegan(MotionEvent motionEvent, View view) {
        touching = true;
        panned = false;

        owner().setCollisionEnabled(false);

        collisionStrength = 0.0f;
        collisionTimer = 0.0f;
        collisionDuration = 0.0f;

        scaleEase = 0.1f;

        dragOffset = new PointF(0.0f, 0.0f);
    }

    @Override
    public void touchesMoved(MotionEvent motionEvent, View view) {

    }

    /**
     * Only a touch that panned is flung; a touch without a pan just restores collisions and the
     * scale easing.
     */
    @Override
    public void touchesEnded(MotionEvent motionEvent, View view) {
        if (panned) {
            PointF p1 = new PointF(motionEvent.getX(), motionEvent.getY());
            PointF p2 = new PointF(motionEvent.getX(), motionEvent.getY());

            float dx = p1.x - p2.x;
            float dy = p1.y - p2.y;

            if (invertedY) {
                dy = -dy;
            }

            if (invertedX) {
                dx = -dx;
            }

            // The fling builds on the last pan delta stored by gestureRecognized.
            dx += dragOffset.x;
            dy += dragOffset.y;

            // E.g. a last delta of (40, -20) gives dir (20, -10): the node moves by that much, and
            // applyVelocity sets a speed of 30 × 22.36 ≈ 671.
            PointF dir = new PointF(dx * 0.5f, dy * 0.5f);
            moveBy(dir);
            applyVelocity(dir);
            // Makes wobbleDirection pick a fresh turn step on the next update.
            forceAngleChange = true;
        }

        touching = false;

        owner().setCollisionEnabled(true);

        scaleEase = 0.1f;
    }

    @Override
    public void touchesCancelled(MotionEvent motionEvent, View view) {
        touching = false;

        owner().setCollisionEnabled(true);

        scaleEase = 0.1f;
    }

    /**
     * Pans move the node directly; taps either bounce or start an activation, depending on
     * popMethod and activationAllowed.
     */
    @Override
    public void gestureRecognized(GestureRecognizer gestureRecognizer) {
        if (gestureRecognizer instanceof PanGestureRecognizer) {
            panned = true;

            PanGestureRecognizer r = (PanGestureRecognizer) gestureRecognizer;
            PointF delta = r.getDelta();

            // The inversion is applied before the delta is stored, so the fling in touchesEnded
            // uses the same orientation.
            if (invertedY) {
                delta.y = -delta.y;
            }

            if (invertedX) {
                delta.x = -delta.x;
            }

            dragOffset = delta;

            moveBy(delta);

            scaleEase = 0.1f;
        } else if (gestureRecognizer instanceof TapGestureRecognizer) {
            if (popMethod == PopMethod.EXPAND) {
                // In EXPAND mode a tap only triggers the collision pulse on the next non-touching
                // update.
                edgeCollided = true;
            } else if (popMethod == PopMethod.TAP) {
                // If activation is allowed, process an offer activation.
                if(activationAllowed)
                {
                    // Create intent
                    Intent intent = new Intent("offerActivationTransactionBegin");

                    // Add owner node hash code
                    intent.putExtra("ownerhashcode", owner().hashCode());

                    // Send initiation of offer activation transaction.
                    LocalBroadcastManager.getInstance(owner().getContext()).sendBroadcast(intent);

                    // Other floating bubbles receive the begin broadcast and clear
                    // activationAllowed until BubbleNodeStatePop.exit broadcasts the end.
                    nextState = "pop";
                }
                else
                {
                    // While another activation is open, the tap gives bounce feedback instead.
                    edgeCollided = true;
                }
            }
        }
    }

    /**
     * Shifts the position by delta without changing direction or speed.
     */
    private void moveBy(PointF delta) {
        float x = owner().position().x + delta.x;
        float y = owner().position().y + delta.y;

        owner().setPosition(new PointF(x, y));
    }

    /**
     * Speed is 30 times the length of dir, capped at 1000; dir itself is stored as the direction
     * without normalising it.
     */
    private void applyVelocity(PointF dir) {
        owner().setDirection(dir);

        float scale = 30.0f;
        float vel = scale * FloatMath.sqrt((dir.x * dir.x) + (dir.y * dir.y));
        vel = Math.min(vel, 1000.0f);

        owner().setSpeed(vel);
    }

    /**
     * Called once per frame: timestep drives motion and timers, while nominalTimestepFactor scales
     * the speed easing and the wobble phase.
     */
    @Override
    public String update(double timestep, double nominalTimestepFactor) {
        if (!touching) {
            RectF bounds = DeviceUtils.screenbounds(owner().getContext());
            PointF position = owner().position();
            PointF dir = owner().direction();
            PointF velocity = owner().velocity();

            // The new position uses the velocity from before any reflection below, so a reflected
            // direction takes effect from the next update.
            float x = position.x + (velocity.x * (float)timestep);
            float y = position.y + (velocity.y * (float)timestep);

            float r = owner().radius();

            // Amount the node may go outside the screen bounds before it reflects
            float leniency = 0.0f;

            // Skipping collisions during the intro means a node that starts outside the bounds is
            // not reflected back yet.
            if (introTimer <= 0.0f) {
                // A component flips only while it still points outward, so a node left outside
                // after one reflection is not flipped back next frame; the left and top edges are
                // taken as 0.
                if (x - r < -leniency) {
                    if (dir.x < 0.0f) {
                        OffersLog.d( "Bubble-FloatingState", "BOUNDSCOLLISION - HORIZONTAL");
                        dir.x = -dir.x;
                        edgeCollided = true;
                        forceAngleChange = true;
                    }
                } else if (x + r > bounds.right + leniency) {
                    if (dir.x > 0.0f) {
                        OffersLog.d("Bubble-FloatingState", "BOUNDSCOLLISION - HORIZONTAL");
                        dir.x = -dir.x;
                        edgeCollided = true;
                        forceAngleChange = true;
                    }
                }

                if (y - r < -leniency) {
                    if (dir.y < 0.0f) {
                        OffersLog.d( "Bubble-FloatingState", "BOUNDSCOLLISION - VERTICLE");
                        dir.y = -dir.y;
                        edgeCollided = true;
                        forceAngleChange = true;
                    }
                } else if (y + r > bounds.bottom + leniency) {
                    if (dir.y > 0.0f) {
                        OffersLog.d( "Bubble-FloatingState", "BOUNDSCOLLISION - VERTICLE");
                        dir.y = -dir.y;
                        edgeCollided = true;
                        forceAngleChange = true;
                    }
                }

                // Only a node other than the last one hit counts, so an overlapping pair does not
                // collide again on every frame.
                SceneNode node = Scenegraph.getInstance().nodeCollision(owner());
                if (node != null && node != collidedNode) {
                    dir = collideWith(node);
                    clearTrajectory();
                }

                // Angle changes bias
                if (angleChangeEnabled) {
                    dir = wobbleDirection(dir, timestep);
                }
            }

            // Consumed even during the intro or when set by a tap, starting the weaker pulse of
            // strength 0.6.
            if (edgeCollided) {
                OffersLog.d( "Bubble-FloatingState", "EDGECOLLISION");
                startCollisionBounce();
                clearTrajectory();

                edgeCollided = false;
            }

            if (introTimer > 0.0f) {
                introTimer -= timestep;
            }

            owner().setDirection(dir);

            owner().setPosition(new PointF(x, y));

            // E.g. speed 300, target 100, speedDampen 0.9 and factor 1 give 300 + (-200 × 0.1) =
            // 280.
            float diff = ((BubbleNode) owner()).targetSpeed() - owner().speed();
            float vel = owner().speed() + (float)(diff * (1.0 - speedDampen) * (float) nominalTimestepFactor);

            owner().setSpeed(vel);
        }

        // The scale wobble and icon bounce keep running while touched.
        updateWobbleScale(timestep, nominalTimestepFactor);

        if (bounceTimer > 0.0f) {
            updateBounce(timestep);
        }

        return nextState;
    }

    /**
     * Turns the heading by a small step and returns a unit vector; the step's size and sign are
     * picked anew when angleTimer passes its threshold or a change is forced.
     */
    private PointF wobbleDirection(PointF dir, double timestep) {
        float amount = angleChanges[0];

        if (collisionStrength > 0) {
            if (collisionStrength > 0.6f) {
                amount = angleChanges[2];
            } else {
                amount = angleChanges[1];
            }
        }

        // atan2 with x first measures the angle from the +y axis, matching the sin for x and cos
        // for y used to rebuild the vector below.
        float angle = (float)Math.atan2(dir.x, dir.y);

        // Ratio of current to target speed; a faster node turns more per update and picks new
        // steps sooner.
        float scale = owner().speed() / ((BubbleNode)owner()).targetSpeed();

        angleTimer += timestep;

        if (forceAngleChange || angleTimer > angleChangeThreshold) {
            angleTimer = 0;

            // The step is fixed using the timestep of the update that picks it and is reused until
            // the next change.
            currentAngleStep = (float)(Math.toRadians(amount) * timestep);

            int i = random.nextInt();
            if (i % 100 > 50) {
                currentAngleStep = -currentAngleStep;
            }

            // E.g. an interval of 2 at twice the target speed gives a new step after 1 unit of
            // accumulated timestep.
            angleChangeThreshold = (float)angleChangeInterval / scale;
            forceAngleChange = false;
        }

        float newAngle = angle + currentAngleStep * scale;

        float newX = FloatMath.sin(newAngle);
        float newY = FloatMath.cos(newAngle);

        return new PointF(newX, newY);
    }

    /**
     * An edge hit uses a weaker, shorter pulse than a node hit (0.6 for 0.5 against 1.0 for 0.75)
     * and starts no icon bounce.
     */
    private void startCollisionBounce() {
        collisionStrength = 0.6f;
        collisionDuration = 0.5f;
        collisionTimer = collisionDuration;

        wobblePhase = 0.0;
        scaleEase = 0.5f;
    }

    /**
     * Turns both nodes apart along the line between their centres, shares speed, and starts the
     * stronger pulse and icon bounce; returns this node's new direction.
     */
    private PointF collideWith(SceneNode n) {
        PointF delta = new PointF(owner().position().x - n.position().x,
                owner().position().y - n.position().y);

        float length = FloatMath.sqrt(delta.x * delta.x + delta.y * delta.y);

        // dx, dy form the unit vector from n to this node; each new direction is the midpoint of
        // the old one and this push, e.g. (1, 0) pushed along (0, 1) gives (0.5, 0.5), not
        // renormalised.
        float dx = delta.x / length;
        float dy = delta.y / length;

        // Calculate the new direction to bounce off of
        PointF reflectDirection = new PointF(owner().direction().x + (dx - owner().direction().x) * 0.5f,
                owner().direction().y + (dy - owner().direction().y) * 0.5f);

        // Calculate new n direction
        PointF nodeDirection = new PointF(n.direction().x + (-dx - n.direction().x) * 0.5f,
                n.direction().y + (-dy - n.direction().y) * 0.5f);

        // Set the collided node's direction
        if (n.allowCollisionChanges()) {
            n.setDirection(nodeDirection);
        }

        // Difference between the owner speed and collided node speed
        float diff = Math.abs(owner().speed() - n.speed());

        // Half the difference
        float factor = 0.5f * diff;

        // Half the difference is added to the collided node's speed
        float ns = n.speed() + factor;

        // Set the collided node's speed, capped at 1000
        if (n.allowCollisionChanges()) {
            // The other node gains half the speed difference, capped at 1000, only if it accepts
            // collision changes.
            n.setSpeed(Math.min(ns, 1000.0f));
        }

        // Owner speed is reduced by half the difference
        ns = owner().speed() - factor;

        // If new speed is over 1000 set it to 1000
        if (ns > 1000.0f) {
            // Clamped between targetSpeed and 1000; e.g. speeds 400 and 200 give a factor of 100,
            // and both end at 300 when targetSpeed is at most 300.
            ns = 1000.0f;
        // If new speed is under target speed set it to target speed
        } else if (ns < ((BubbleNode)owner()).targetSpeed()) {
            ns = ((BubbleNode)owner()).targetSpeed();
        }

        owner().setSpeed(ns);

        // Set collision strength
        collisionStrength = 1.0f;

        // Set the collision timers
        collisionDuration = 0.75f;
        collisionTimer = collisionDuration;

        scaleEase = 0.5f;

        bounceDuration = 1.5f;
        // Starts the icon shake in updateBounce, which outlasts the scale pulse.
        bounceTimer = bounceDuration;

        bounceDirection = new PointF(dx, dy);

        // Remembered so update ignores further overlap with n until the pulse ends.
        collidedNode = n;

        return reflectDirection;
    }

    /**
     * Chooses one of three scale offsets: a decaying pulse while collisionTimer runs, a growth
     * toward popping while popDuration is positive, or the idle wobble; it then eases the node's
     * scale toward originalScale plus that offset.
     */
    private void updateWobbleScale(double timestep, double nominalTimestepFactor) {
        float wobbleXAmount = 0;
        float wobbleYAmount = 0;

        if (collisionTimer > 0.0f) {
            float freq = collisionWobble[0];
            float amp = collisionWobble[1] * collisionStrength;

            float rad = (float)Math.toRadians(wobblePhase);
            // x and y use the same sine, so the collision pulse scales uniformly.
            wobbleXAmount = FloatMath.sin(rad * freq) * amp;
            wobbleYAmount = FloatMath.sin(rad * freq) * amp;

            // In the second half of the pulse the strength is multiplied down on each update; e.g.
            // duration 0.75 with 0.3 left gives percent 0.6 and a factor of 0.9.
            float percent = 1.0f - (collisionTimer / collisionDuration);
            if (percent > 0.5f) {
                collisionStrength = collisionStrength * (1.0f - (percent - 0.5f));
            }

            collisionTimer -= timestep;
            // On expiry the pulse state is cleared and collidedNode is released, so the same node
            // can be hit again.
            if (collisionTimer < 0.0f) {
                collisionStrength = 0.0f;
                collisionDuration = 0.0f;
                collisionTimer = collisionDuration;

                wobblePhase = 0.0;
                scaleEase = 0.1f;

                collidedNode = null;
            }
        } else if (popDuration > 0.0f) {
            wobbleXAmount = (1.0f - (popTimer / popDuration)) * 30.0f;
            wobbleYAmount = (1.0f - (popTimer / popDuration)) * 30.0f;

            popTimer -= timestep;
            if (popTimer <= 0.0f) {
                popTimer = 0.0f;
                nextState = "pop";
            }
        } else {
            // abs keeps each idle offset between 0 and its amplitude; e.g. a phase of 40° with X
            // frequency 2.25 gives sin 90° and the full 10.25.
            float rad = (float)Math.toRadians(wobblePhase);
            wobbleXAmount = FloatMath.sin(rad * wobbleX[0]);
            wobbleXAmount = Math.abs(wobbleXAmount) * wobbleX[1];

            wobbleYAmount = FloatMath.cos(rad * wobbleY[0]);
            wobbleYAmount = Math.abs(wobbleYAmount) * wobbleY[1];
        }

        wobblePhase += nominalTimestepFactor;

        PointF desiredScale = new PointF(originalScale.x + (wobbleXAmount / wobbleScale),
                originalScale.y + (wobbleYAmount / wobbleScale));
        PointF currentScale = owner().scale();

        // Exponential easing; e.g. current 100, desired 110 and scaleEase 0.05 give 100.5, and
        // scaleEase then becomes 0.055.
        float x = currentScale.x + ((desiredScale.x - currentScale.x) * scaleEase);
        float y = currentScale.y + ((desiredScale.y - currentScale.y) * scaleEase);

        if (scaleEase < 0.9f) {
            scaleEase *= 1.1f;
        }

        owner().setScale(new PointF(x, y));
    }

    /**
     * Shakes the icon along bounceDirection with a sine of frequency 20 and amplitude 3, fades it
     * linearly as bounceTimer runs out, then clears the offset.
     */
    private void updateBounce(double timestep) {
        bounceTimer -= timestep;

        float amp = 3.0f;
        float freq = 20.0f;

        float wobbleAmount = FloatMath.sin(bounceTimer * freq) * amp;

        // E.g. halfway through the 1.5 bounce, fade is 0.5, so the offset is at most 1.5 times
        // each component of the unit direction.
        float fade = bounceTimer / bounceDuration;

        float dx = bounceDirection.x * wobbleAmount * fade;
        float dy = bounceDirection.y * wobbleAmount * fade;

        // Set the icon offset to simulate a wobble on impact
        if (owner() instanceof BubbleNode) {
            ((BubbleNode) owner()).setIconOffset(new PointF(dx, dy));
        }

        // Reset the icon offset
        if (bounceTimer < 0.0f) {
            if (owner() instanceof BubbleNode) {
                ((BubbleNode) owner()).setIconOffset(new PointF(0.0f, 0.0f));
            }

            bounceTimer = 0.0f;
        }
    }

    /**
     * The PointF reference is stored, so later changes made to that object by the caller move the
     * wobble centre.
     */
    public void setOriginalScale(PointF scale) {
        originalScale = scale;
    }

    /**
     * Flips the y component of pan deltas, and through dragOffset also the fling.
     */
    public void setInvertedYAxis(boolean b) {
        invertedY = b;
    }

    public void setInvertedXAxis(boolean b) {
        invertedX = b;
    }
}

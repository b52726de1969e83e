/*
 * Drives one floating offer bubble drawn with OpenGL ES 2.0 as up to three sprites: the offer
 * icon, the bubble shell and an optional reflection. initialise reads a parameter map, sizes the
 * bubble, places it just off-screen beyond a chosen corner, and builds a state machine that starts
 * in "introdelay", plus a rotation behaviour and at most one icon-transition behaviour. Each
 * update drains a concurrent event queue, adds any pending icon images, runs the behaviours and
 * then the current state, and finally rebuilds every sprite matrix from the position, scale and
 * rotation fields. Broadcast callbacks first compare the intent's "ownerhashcode" with this node's
 * hashCode(); those that shut down sprites, remove the node or add icon images queue a Message, so
 * that work happens inside update. initialise must run before update, touch input or shutdown,
 * because those use the state machine, behaviours and receiver it creates.
 */
package com.velteno.liboffers.gui.bubblegui.bubblenode.opengl;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.gui.bubblegui.bubblenode.BubbleNode;
import com.velteno.liboffers.gui.bubblegui.bubblenode.BubbleNodeBroadcastReceiver;
import com.velteno.liboffers.gui.bubblegui.bubblenode.behaviours.BubbleNodeBehaviourBubbleRotation;
import com.velteno.liboffers.gui.bubblegui.bubblenode.behaviours.BubbleNodeBehaviourIconTransitionFade;
import com.velteno.liboffers.gui.bubblegui.bubblenode.behaviours.BubbleNodeBehaviourIconTransitionFlip;
import com.velteno.liboffers.gui.bubblegui.bubblenode.behaviours.BubbleNodeBehaviourIconTransitionScale;
import com.velteno.liboffers.gui.bubblegui.bubblenode.behaviours.BubbleNodeBehaviourIconTransitionSwitch;
import com.velteno.liboffers.gui.bubblegui.bubblenode.behaviours.states.IconTransitionFadeStateFade;
import com.velteno.liboffers.gui.bubblegui.bubblenode.states.BubbleNodeStateClose;
import com.velteno.liboffers.gui.bubblegui.bubblenode.states.BubbleNodeStateCorner;
import com.velteno.liboffers.gui.bubblegui.bubblenode.states.BubbleNodeStateFadeOff;
import com.velteno.liboffers.gui.bubblegui.bubblenode.states.BubbleNodeStateFloating;
import com.velteno.liboffers.gui.bubblegui.bubblenode.states.BubbleNodeStateIntroDelay;
import com.velteno.liboffers.gui.bubblegui.bubblenode.states.BubbleNodeStatePop;
import com.velteno.liboffers.gui.bubblegui.bubblenode.states.BubbleNodeStateRelease;
import com.velteno.liboffers.gui.bubblegui.bubblenode.states.BubbleNodeStateReleaseWithVelocity;
import com.velteno.liboffers.gui.bubblegui.bubblenode.states.BubbleNodeStateSwipeOffRight;
import com.velteno.liboffers.gui.bubblegui.bubblenode.states.BubbleNodeStateTransitionToCorner;
import com.velteno.liboffers.gui.interaction.TouchEvents;
import com.velteno.liboffers.gui.interaction.gestures.GestureEvents;
import com.velteno.liboffers.gui.interaction.gestures.GestureRecognizer;
import com.velteno.liboffers.gui.misc.Behaviour;
import com.velteno.liboffers.gui.misc.StateMachine;
import com.velteno.liboffers.gui.renderer.Sprite;
import com.velteno.liboffers.gui.renderer.opengl.SpriteArrayOpenGLImpl;
import com.velteno.liboffers.gui.renderer.opengl.SpriteOpenGLImpl;
import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;
import com.velteno.liboffers.gui.ui.scenegraph.Scenegraph;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.partnerapi.OfferGuiSession;
import com.velteno.liboffers.partnerapi.OfferGuiTelemetryHandler;
import com.velteno.liboffers.utils.DeviceUtils;
import com.velteno.liboffers.utils.OffersLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class BubbleNodeOpenGLImpl implements BubbleNode, TouchEvents, GestureEvents, SceneNode {

    /**
     * Kinds of queued work. Each is stored in Message.what as its ordinal(), and processEvent
     * compares against the same ordinals, so producers and the consumer stay in step whatever the
     * constant order.
     */
    enum EventType {
        SHUTDOWN_SPRITES,
        REMOVE_FROM_SCENE,
        REQUEST_RECREATE_ICON_SPRITE
    }

    private final Context context;

    /**
     * Starts as a reference to null, so get() returns null rather than failing before initialise
     * supplies a "guiSession"; every reader null-checks the result.
     */
    private WeakReference<OfferGuiSession> mGuiSession;
    /**
     * Set only when params contain "telemetryHandler", yet activation, release and close call it
     * directly, so those paths need it present.
     */
    private OfferGuiTelemetryHandler mTelemetryHandler;
    private StateMachine stateMachine;
    /**
     * Run in list order on every update, before the state machine.
     */
    private List<Behaviour> behaviours;
    private BubbleNodeBroadcastReceiver broadcastReceiver;

    private Sprite bubbleSprite;
    private Sprite reflectionSprite;
    private Offer offer;

    private Sprite iconSprite;
    /**
     * Source bitmaps for iconSprite; addIconImage appends to this list and createIconSprite and
     * updateIconImages build from it.
     */
    private List<Bitmap> iconImages;

    /**
     * Taken from params "index" and sent as "index" in activation, release and close data.
     */
    private int index;

    // state properties
    private PointF position;
    /**
     * Only x is read, as a rotation in radians about the z axis for the bubble sprite.
     */
    private PointF rotation;
    private PointF scale;
    /**
     * Kept at unit length by setDirection and cornerDirection, so velocity() is just direction
     * times speed.
     */
    private PointF direction;
    private float speed;
    /**
     * Diameter in pixels after device and caller scaling, never below 75; radius() is half of it.
     */
    private float size;

    private boolean collisionEnabled;
    private boolean allowCollisionChanges;

    /**
     * Added to position when placing the icon, so the icon can sit off the bubble's centre.
     */
    private PointF iconOffset;
    private PointF iconScale;
    /**
     * Only y is read, as a rotation in radians about the y axis for the icon (a flip).
     */
    private PointF iconRotation;

    /**
     * Icon half-size as a fraction of the bubble radius, at least 0.5 after initialise.
     */
    private float iconScaleFactor;
    /**
     * Defaults to 30 unless params give "speed"; initialise also uses it as the starting speed.
     */
    private float targetSpeed;
    private int iconIndex;

    private int nextIconIndex;

    private float alphaMultiplier;
    /**
     * Set by addIconImage and cleared in update once updateIconImages has rebuilt the icon.
     */
    private boolean iconImagesDirty;

    /**
     * A concurrent queue, so producers on other threads may add while update polls it.
     */
    private final Queue<Message> eventQueue;
    private boolean iconScaleLocked;
    private boolean inTransition;

    /**
     * Allocates the vector fields up front so their getters do not return null before initialise;
     * iconScale stays null until initialise sets it.
     */
    public BubbleNodeOpenGLImpl(Context context) {
        this.context = context;
        mGuiSession = new WeakReference<OfferGuiSession>(null);
        iconRotation = new PointF();
        iconOffset = new PointF();
        position = new PointF();
        rotation = new PointF();
        scale = new PointF();
        direction = new PointF();
        eventQueue = new ConcurrentLinkedQueue<Message>();
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public void draw(float[] projectionMatrix, boolean forHitDetection) {
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        if (iconSprite != null) {
            iconSprite.drawWithProjectionMatrix(projectionMatrix, forHitDetection);
        }

        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_COLOR);
        if (bubbleSprite != null) {
            bubbleSprite.drawWithProjectionMatrix(projectionMatrix, forHitDetection);
        }

        if (reflectionSprite != null) {
            reflectionSprite.drawWithProjectionMatrix(projectionMatrix, forHitDetection);
        }
    }

    @Override
    public float alphaMultiplier() {
        return alphaMultiplier;
    }

    @Override
    public void setAlphaMultiplier(float alphaMultiplier) {
        this.alphaMultiplier = alphaMultiplier;
        if (iconSprite != null) {
            iconSprite.setAlphaMultiplier(alphaMultiplier);
        }
        if (bubbleSprite != null) {
            bubbleSprite.setAlphaMultiplier(alphaMultiplier);
        }
        if (reflectionSprite != null) {
            reflectionSprite.setAlphaMultiplier(alphaMultiplier);
        }
    }

    @Override
    public PointF position() {
        return position;
    }

    @Override
    public boolean collisionEnabled() {
        return collisionEnabled;
    }

    @Override
    public void setCollisionEnabled(boolean collisionEnabled) {
        this.collisionEnabled = collisionEnabled;
    }

    @Override
    public void setPosition(PointF pos) {
        position = pos;
    }

    @Override
    public PointF velocity() {
        float vx = direction.x * speed;
        float vy = direction.y * speed;

        PointF velocity = new PointF(vx,vy);
        return velocity;
    }

    @Override
    public float radius() {
        return 0.5f * size;
    }

    @Override
    public PointF scale() {
        return scale;
    }

    @Override
    public void setScale(PointF s) {
        scale = s;
    }

    @Override
    public PointF rotation() {
        return rotation;
    }

    @Override
    public void setRotation(PointF r) {
        rotation = r;
    }

    /**
     * Returns null when the bytes cannot be decoded; BitmapFactory itself returns null for bad
     * data, and catching Throwable also covers a null array or an out-of-memory error.
     */
    private Bitmap decodeBitmap(byte[] byteImage) {
        // catch bad image data
        Bitmap iconImage = null;
        try {
            iconImage = BitmapFactory.decodeByteArray(byteImage, 0, byteImage.length, null);
        } catch (Throwable e) {
            OffersLog.e("Offers", "Exception occurred trying to generate bitmap from byte data when updating images " + e);
        }
        return iconImage;
    }

    /**
     * Uses a y-up space with the origin at the bottom-left, since bottom corners get y = -size and
     * top corners get bottom + size. A whole diameter beyond each edge keeps the bubble fully
     * off-screen: right 1080 and size 150 at bottom-right give (1230, -150). Any other enum value
     * leaves (0, 0).
     */
    private PointF cornerPosition(OfferSession.OffersCorner corner) {
        RectF screenBounds = DeviceUtils.screenbounds(getContext());
        // start just off screen beyond the given corner
        float x = 0;
        float y = 0;
        switch (corner) {
            case OFFERS_CORNER_BOTTOM_RIGHT:
                x = screenBounds.right + size;
                y = -size;
                break;
            case OFFERS_CORNER_BOTTOM_LEFT:
                x = -size;
                y = -size;
                break;
            case OFFERS_CORNER_TOP_LEFT:
                x = -size;
                y = screenBounds.bottom + size;
                break;
            case OFFERS_CORNER_TOP_RIGHT:
                x = screenBounds.right + size;
                y = screenBounds.bottom + size;
                break;
        }
        return new PointF(x,y);
    }

    /**
     * Points from the corner into the screen and is unit length because cos² + sin² = 1;
     * bottom-right with 45° gives (-0.707, 0.707), left and up. Any other corner value gives (0,
     * 0).
     */
    private PointF cornerDirection(OfferSession.OffersCorner corner, float releaseAngle) {
        double x = 0.0;
        double y = 0.0;
        switch (corner) {
            case OFFERS_CORNER_BOTTOM_RIGHT:
                x = -Math.cos(releaseAngle);
                y = Math.sin(releaseAngle);
                break;
            case OFFERS_CORNER_BOTTOM_LEFT:
                x = Math.cos(releaseAngle);
                y = Math.sin(releaseAngle);
                break;
            case OFFERS_CORNER_TOP_LEFT:
                x = Math.cos(releaseAngle);
                y = -Math.sin(releaseAngle);
                break;
            case OFFERS_CORNER_TOP_RIGHT:
                x = -Math.cos(releaseAngle);
                y = -Math.sin(releaseAngle);
                break;
        }
        return new PointF((float)x,(float)y);
    }

    @Override
    public PointF direction() {
        return direction;
    }

    @Override
    public void setDirection(PointF d) {
        // normalise the vector; zero-length vectors are ignored
        float mag2 = d.x*d.x + d.y*d.y;
        // (3, 4) has mag2 25 and magnitude 5, so it becomes a new PointF (0.6, 0.8); the caller's
        // object is not kept.
        if (mag2 > 0) {
            float mag = (float)Math.sqrt(mag2);
            float x = d.x / mag;
            float y = d.y / mag;
            direction = new PointF(x,y);
        }
    }

    @Override
    public float speed() {
        return speed;
    }

    @Override
    public void setSpeed(float s) {
        speed = s;
    }

    @Override
    public float targetSpeed() {
        return targetSpeed;
    }

    /**
     * More than one offer image gives a sprite array over the whole list. Otherwise a single
     * sprite is built from the first image, so the list must hold at least one. The images are
     * kept (not recycled): recreateAssets builds the sprite from them again. The texture key
     * "offer_<id>_" keeps offer textures apart from other sprites' and from each other's images.
     */
    private void createIconSprite() {
        OffersLog.i("Offers", "Creating icon with images: " + iconImages);
        String key = "offer_" + offer.getId() + "_";
        // Decided by offerImageCount rather than by iconImages.size(), so images appended later by
        // addIconImage do not on their own turn a single sprite into an array.
        if (offer.offerImageCount() > 1) {
            iconSprite = new SpriteArrayOpenGLImpl(context, key, iconImages, null);
        } else {
            iconSprite = new SpriteOpenGLImpl(getContext(), key, iconImages.get(0), null, false);
        }
    }

    @Override
    public void initialise(HashMap<String, Object> params) {

        OffersLog.d("OffersBubbleNode", "initialise", false);

        // initialise properties
        index = (Integer) params.get("index");
        iconOffset.x = 0f;
        iconOffset.y = 0f;
        targetSpeed = 30f;

        alphaMultiplier = 1f;
        iconIndex = 0;
        nextIconIndex = 0;

        if (params.containsKey("telemetryHandler")) {
            mTelemetryHandler = (OfferGuiTelemetryHandler) params.get("telemetryHandler");
        }

        if (params.containsKey("guiSession")) {
            mGuiSession = new WeakReference<>((OfferGuiSession) params.get("guiSession"));
        }

        if (params.containsKey("speed")) {
            targetSpeed = (Float)(params.get("speed"));
        }

        // Required: offer is dereferenced below for images, id and transition type.
        offer = (Offer) params.get("offerData");

        String image = null;
        if (params.containsKey("image")) {
            image = (String) params.get("image");
        }

        // Without "image" there is no bubble sprite; draw, alpha and matrix code all skip null
        // sprites.
        if (image != null) {
            bubbleSprite = new SpriteOpenGLImpl(getContext(), "bubble", image, null);
        }

        boolean reflectionsEnabled = false;
        if (params.containsKey("reflectionsEnabled")) {
            reflectionsEnabled = (Boolean) params.get("reflectionsEnabled");
        }

        // A reflection sprite needs both "reflectionsEnabled" true and a "reflection" image name.
        if (reflectionsEnabled) {
            String reflectionImage = null;
            if (params.containsKey("reflection")) {
                reflectionImage = (String) params.get("reflection");
            }

            if (reflectionImage != null) {
                reflectionSprite = new SpriteOpenGLImpl(getContext(), "bubblereflection", reflectionImage, null);
            }
        }

        // Must be set before createIconSprite, which reads this list.
        iconImages = offer.offerImages();
        broadcastReceiver = new BubbleNodeBroadcastReceiver(this, getContext());
        createIconSprite();

        float sizeVal = 128f;
        if (params.containsKey("size")) {
            sizeVal = (Float) params.get("size");
        }

        float devicePixelRatio = DeviceUtils.contentScaleFactor(context);
        float sizeScaleFactor = 1.0f;
        if (params.containsKey("sizeScaleFactor")) {
            sizeScaleFactor = (Float) params.get("sizeScaleFactor");
        }
        // Example: size 128, pixel ratio 2 and factor 0.25 give 64, which the clamp below raises
        // to 75. size must be final before cornerPosition and radius() are used.
        size = sizeVal * devicePixelRatio * sizeScaleFactor;

        // enforce min size
        float minSize = 75f;
        if (size < minSize) {
            size = minSize;
        }

        // fetch and store some corner and direction data - useful if we need to transition the offers
        OfferSession.OffersCorner corner = OfferSession.OffersCorner.OFFERS_CORNER_BOTTOM_RIGHT;
        if (params.containsKey("corner")) {
            corner = (OfferSession.OffersCorner) params.get("corner");
        }

        // cache the corner position
        setPosition(cornerPosition(corner));

        float releaseAngleDegrees = 45;
        if (params.containsKey("releaseAngle")) {
            releaseAngleDegrees = (Float) params.get("releaseAngle");
        }
        // Degrees from params, 45 by default, turned into radians for Math.cos and Math.sin.
        float releaseAngle = (float) Math.toRadians(releaseAngleDegrees);

        // cache the corner direction
        direction = cornerDirection(corner, releaseAngle);
        speed = targetSpeed;

        rotation = new PointF(0,0);
        // Scale equals the radius on both axes; size 150 gives (75, 75). The floating state is
        // handed this same object below.
        scale = new PointF(radius(), radius());

        // setup icon scale - if the user has set a scale, use that, otherwise default to 65%
        iconScaleFactor = 0.65f;
        if (params.containsKey("iconScale")) {
            iconScaleFactor = (Float) params.get("iconScale");
        }
        // enforce a minimum icon scale factor of 50% (half)
        iconScaleFactor = Math.max(iconScaleFactor, 0.5f);

        // With radius 75 and the default 0.65 factor, the icon scale is 48.75 on both axes.
        float scaleVal = radius() * iconScaleFactor;
        iconScale = new PointF(scaleVal, scaleVal);

        collisionEnabled = true;
        allowCollisionChanges = false;
        boolean tapToRelease = false;

        if (params.containsKey("tapToRelease")) {
            tapToRelease = (Boolean) params.get("tapToRelease");
        }

        // initialise the matrices now...
        updateSpriteMatrices();

        // create the state machine
        stateMachine = new StateMachine();

        String nextState = null;
        String releaseWithVelocityStateName = "auto";

        // Tap-to-release inserts "transtocorner" and "corner" after the intro delay, and names the
        // release-with-velocity state "cornerTap" instead of "auto".
        if (tapToRelease) {
            // we are using the tap to release behaviour, so create an appropriate state
            // transition the bubble to the corner first
            BubbleNodeStateTransitionToCorner cornerState = new BubbleNodeStateTransitionToCorner(this);
            // cornerTargetPosition reads iconScale, so this has to come after iconScale is set;
            // "cornerOffsetScaleFactor" defaults to 1.0.
            PointF targetCenter = cornerTargetPosition(corner, !params.containsKey("cornerOffsetScaleFactor") ? 1.0f : (Float)params.get("cornerOffsetScaleFactor"));
            cornerState.setTargetPos(targetCenter);
            cornerState.setOfferId(offer.getId().toString());
            cornerState.setInvertedYAxis(false);
            cornerState.setInvertedXAxis(true);
            cornerState.parseProperties(params);
            BubbleNodeStateCorner bubbleNodeStateCorner = new BubbleNodeStateCorner(this);
            bubbleNodeStateCorner.setInvertedYAxis(false);
            bubbleNodeStateCorner.setInvertedXAxis(true);
            bubbleNodeStateCorner.parseProperties(params);

            stateMachine.addState(cornerState, "transtocorner");
            stateMachine.addState(bubbleNodeStateCorner, "corner");
            nextState = "transtocorner";
            releaseWithVelocityStateName = "cornerTap";
        }

        // create the intro delay state
        BubbleNodeStateIntroDelay delayState = new BubbleNodeStateIntroDelay(this);
        delayState.parseProperties(params);
        // Without tap-to-release the delay hands straight over to "releasewithvelocity".
        delayState.setNextState(nextState != null ? nextState : "releasewithvelocity");
        stateMachine.addState(delayState, "introdelay");

        // create states
        BubbleNodeStateRelease releaseState = new BubbleNodeStateRelease(this);
        BubbleNodeStateReleaseWithVelocity releaseWithVelocity = new BubbleNodeStateReleaseWithVelocity(this, releaseWithVelocityStateName);
        releaseWithVelocity.parseProperties(params);

        BubbleNodeStateFloating floating = new BubbleNodeStateFloating(this);
        floating.setOriginalScale(scale);
        floating.setInvertedYAxis(false);
        floating.setInvertedXAxis(true);
        floating.parseProperties(params);

        BubbleNodeStatePop pop = new BubbleNodeStatePop(this);
        pop.setOffer(offer);
        pop.parseProperties(params);

        BubbleNodeStateSwipeOffRight swipeOffRight = new BubbleNodeStateSwipeOffRight(this);
        swipeOffRight.parseProperties(params);

        BubbleNodeStateFadeOff fadeOff = new BubbleNodeStateFadeOff(this);
        fadeOff.parseProperties(params);

        BubbleNodeStateClose close = new BubbleNodeStateClose(this);

        stateMachine.addState(releaseWithVelocity, "releasewithvelocity");
        stateMachine.addState(releaseState, "release");
        stateMachine.addState(floating, "floating");
        stateMachine.addState(pop, "pop");
        stateMachine.addState(swipeOffRight, "swipeoffright");
        stateMachine.addState(fadeOff, "fadeoff");
        stateMachine.addState(close, "close");

        // All states must be added before this, since setState looks them up by name.
        stateMachine.setState("introdelay");

        // create the behaviours
        List<Behaviour> newBehaviours = new ArrayList<Behaviour>(2);

        float rotationRate = 0.0f;

        if (params.containsKey("rotationRateZ")) {
            rotationRate = (Float) params.get("rotationRateZ");
        }
        // "rotationRateZ" is given in degrees (default 0) and passed on in radians.
        newBehaviours.add(new BubbleNodeBehaviourBubbleRotation((float)Math.toRadians(rotationRate)));
        // An unrecognised transition type adds no transition behaviour, leaving only rotation.
        if (offer.getTransitionType().equals("none")) {
            newBehaviours.add(new BubbleNodeBehaviourIconTransitionSwitch(2f));
        } else if (offer.getTransitionType().equals("fade")) {
            newBehaviours.add(new BubbleNodeBehaviourIconTransitionFade(2f, this, IconTransitionFadeStateFade.FadeType.LINEAR));
        } else if (offer.getTransitionType().equals("fade-overlay")) {
            newBehaviours.add(new BubbleNodeBehaviourIconTransitionFade(2f, this, IconTransitionFadeStateFade.FadeType.LINEAR_OVERLAY));
        } else if (offer.getTransitionType().equals("flip")) {
            newBehaviours.add(new BubbleNodeBehaviourIconTransitionFlip(2f, this));
        } else if (offer.getTransitionType().equals("scale")) {
            newBehaviours.add(new BubbleNodeBehaviourIconTransitionScale(2f, this));
        }
        behaviours = newBehaviours;
    }

    @Override
    public void processMessage(HashMap<String, Object> message) {
        // no-op
    }

    @Override
    public boolean hitTest(PointF pos) {
        RectF screenBounds = DeviceUtils.screenbounds(getContext());
        float y = screenBounds.height();

        // flip the y point
        PointF thisPos = new PointF(position.x, y - position.y);

        // Pythagoras
        float x1 = thisPos.x;
        float y1 = thisPos.y;
        float x2 = pos.x;
        float y2 = pos.y;

        float diffX = x1 - x2;
        float diffY = y1 - y2;
        float r = radius();
        return (diffX * diffX + diffY * diffY) <= (r * r);
    }

    @Override
    public boolean hitTest(PointF pos, float extras) {
        PointF thisPos = new PointF(position.x, position.y);

        // Pythagoras
        float x1 = thisPos.x;
        float y1 = thisPos.y;
        float x2 = pos.x;
        float y2 = pos.y;

        float diffX = x1 - x2;
        float diffY = y1 - y2;
        float r = radius();
        return (diffX * diffX + diffY * diffY) <= ((r + extras) * (r + extras));
    }

    @Override
    public void update(double dt, double nominalTimestepFactor) {
        processEventQueue();
        if (iconImagesDirty && shouldRecreateIcon()) {
            updateIconImages();
            iconImagesDirty = false;
        }

        for (Behaviour behaviour : behaviours) {
            behaviour.update(dt, nominalTimestepFactor, this);
        }

        stateMachine.updateState(dt, nominalTimestepFactor);
        updateSpriteMatrices();
    }

    private void processEventQueue() {
        // Drains until poll returns null, including events added while draining. An exception that
        // escapes ends this frame's drain, and anything still queued waits for the next update.
        try {
            Message event = eventQueue.poll();
            while (event != null) {
                processEvent(event);
                event = eventQueue.poll();
            }
        } catch (Throwable e) {
            OffersLog.e("OffersBubbleNode", "Failed to process event queue: " + e);
        }
    }

    private void updateSpriteMatrices() {
        // The reflection gets translate and scale only, so it never spins. The bubble adds a z
        // rotation, converted to degrees because Matrix.rotateM takes degrees. The icon is rebuilt
        // from identity using its own offset, scale and y-axis flip.
        float[] newMatrix = new float[16];
        Matrix.setIdentityM(newMatrix, 0);
        Matrix.translateM(newMatrix, 0, position.x, position.y, 0f);
        Matrix.scaleM(newMatrix, 0, scale.x, scale.y, 1f);

        if (reflectionSprite != null) {
            reflectionSprite.setMatrix(newMatrix);
        }

        Matrix.rotateM(newMatrix, 0, (float) Math.toDegrees(rotation.x), 0f, 0f, 1f);
        if (bubbleSprite != null) {
            bubbleSprite.setMatrix(newMatrix);
        }

        Matrix.setIdentityM(newMatrix, 0);
        Matrix.translateM(newMatrix, 0, position.x + iconOffset.x, position.y + iconOffset.y, 0f);
        Matrix.scaleM(newMatrix, 0, iconScale.x, iconScale.y, 1f);
        Matrix.rotateM(newMatrix, 0, (float) Math.toDegrees(iconRotation.y), 0f, 1f, 0f);
        if (iconSprite != null) {
            iconSprite.setMatrix(newMatrix);
        }

    }

    private void activateOfferDeferred() {
        // post the activation data to the specified owner
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("index", index);
        data.put("iconIndex", getIconIndex());

        // activate the offer via the telemetry handler
        mTelemetryHandler.offerWasActivatedWithData(offer, data);

        // and now activate the offer via the GUI
        OfferGuiSession guiSession = mGuiSession.get();
        if (guiSession != null) {
            guiSession.activateOfferWithData(offer, data);
        }

        // queue up a remove from scene event
        Message event = Message.obtain();
        event.what = EventType.REMOVE_FROM_SCENE.ordinal();
        eventQueue.add(event);
    }

    @Override
    public void removeNode(Intent intent) {
        // check to see if it is for us
        int hashCode = intent.getIntExtra("ownerhashcode", 0);

        // check whether the broadcast was intended for this bubble node
        if (hashCode == hashCode()) {
            // queue up a remove from scene event
            Message event = Message.obtain();
            event.what = EventType.REMOVE_FROM_SCENE.ordinal();
            eventQueue.add(event);
        }
    }

    private void updateIconImages() {
        // An array sprite is updated in place with the whole list; a single sprite is shut down
        // and rebuilt from the first image. Nothing happens when iconSprite is null, as after
        // shutdownSprites.
        OffersLog.i("Offers", "updating OpenGL images for offer: " + offer.getId());
        if (iconSprite instanceof SpriteArrayOpenGLImpl) {
            OffersLog.i("Offers", "Updating icon source images with: " + iconImages);
            ((SpriteArrayOpenGLImpl) iconSprite).updateWithBitmapImages(iconImages);
        } else if (iconSprite != null) {
            iconSprite.shutdown();
            createIconSprite();
        }
    }

    @Override
    public void activateOffer(Intent intent) {
        // check to see if it is for us
        int hashCode = intent.getIntExtra("ownerhashcode", 0);

        // check whether the broadcast was intended for this bubble node
        if (hashCode == hashCode()) {
            try {

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        activateOfferDeferred();
                    }
                }, 500L);
            } catch (Throwable e) {
                OffersLog.e("OffersBubbleNode", "Exception occured trying to queue up deferred activation: " + e);
            }

            Message event = Message.obtain();
            event.what = EventType.SHUTDOWN_SPRITES.ordinal();
            eventQueue.add(event);
        }
    }

    @Override
    public void offerReleased(Intent intent) {
        // check to see if it is for us
        int hashCode = intent.getIntExtra("ownerhashcode", 0);

        // check whether the broadcast was intended for this bubble node
        if (hashCode == hashCode()) {

            // collect the release data

            HashMap<String, Object> data = new HashMap<String, Object>();
            data.put("index", index);
            data.put("iconIndex", getIconIndex());

            // offer released via the telemetry handler
            mTelemetryHandler.offerWasReleasedWithData(offer, data);

            // and now notify the GUI session of the release
            OfferGuiSession guiSession = mGuiSession.get();
            if (guiSession != null) {
                guiSession.offerWasReleasedWithData(offer, data);
            }
        }
    }

    @Override
    public void closeOffer(Intent intent) {
        // check to see if it is for us
        int hashCode = intent.getIntExtra("ownerhashcode", 0);

        // check whether the broadcast was intended for this bubble node
        if (hashCode == hashCode()) {
            // collect the close data
            HashMap<String, Object> data = new HashMap<String, Object>();
            data.put("index", index);
            data.put("iconIndex", getIconIndex());

            // close the offer via the telemetry handler
            mTelemetryHandler.offerWasClosedWithData(offer, data);

            Message event = Message.obtain();
            event.what = EventType.REMOVE_FROM_SCENE.ordinal();
            eventQueue.add(event);
        }
    }

    @Override
    public boolean allowCollisionChanges() {
        return allowCollisionChanges;
    }

    @Override
    public void setAllowCollisionChanges(boolean allowChanges) {
        allowCollisionChanges = allowChanges;
    }

    @Override
    public void offerImagesUpdated(Intent intent) {
        Long offerId = intent.getLongExtra("identifier", 0L);
        if (offerId.equals(offer.getId())) {
            OffersLog.i("Offers", "received images updated notification for offer: " + offer.getId());
            Integer imageLimit = intent.getIntExtra("imageLimit", 1);
            byte[] byteImage = intent.getByteArrayExtra("image");
            queueIconImage(byteImage, imageLimit);
        }
    }

    private void queueIconImage(byte[] byteImage, Integer imageLimit) {
        // The limit travels in arg1 and the bitmap in obj; an undecodable image queues nothing.
        Bitmap iconImage = decodeBitmap(byteImage);
        if (iconImage != null) {
            Message message = Message.obtain();
            message.what = EventType.REQUEST_RECREATE_ICON_SPRITE.ordinal();
            message.arg1 = imageLimit;
            message.obj = iconImage;
            eventQueue.add(message);
        } else {
            OffersLog.w("Offers", "Failed to generate bitmap from byte data when updating images");
        }

    }

    @Override
    public void touchesBegan(MotionEvent motionEvent, View view) {
        stateMachine.touchesBegan(motionEvent, view);
    }

    @Override
    public void touchesMoved(MotionEvent motionEvent, View view) {
        stateMachine.touchesMoved(motionEvent, view);
    }

    @Override
    public void touchesEnded(MotionEvent motionEvent, View view) {
        stateMachine.touchesEnded(motionEvent, view);
    }

    @Override
    public void touchesCancelled(MotionEvent motionEvent, View view) {
        stateMachine.touchesCancelled(motionEvent, view);
    }

    @Override
    public void gestureRecognized(GestureRecognizer gr) {
        stateMachine.gestureRecognized(gr);
    }

    @Override
    public void setIconOffset(PointF offset) {
        iconOffset = offset;
    }

    @Override
    public PointF getIconScale() {
        return iconScale;
    }

    @Override
    public void setIconScale(PointF iconScale) {
        this.iconScale = iconScale;
    }

    @Override
    public float iconScaleFactor() {
        return iconScaleFactor;
    }

    /**
     * Insets the target from the corner by iconScale.x times scale on both axes. Bottom-right with
     * right 1080, icon scale 48.75 and scale 1 gives (1031.25, 48.75). Any other corner stays (0,
     * 0).
     */
    private PointF cornerTargetPosition(OfferSession.OffersCorner corner, float scale) {
        RectF screenBounds = DeviceUtils.screenbounds(getContext());
        PointF targetPos = new PointF(0, 0);

        // offset the bubble from the corner by the scaled icon size
        switch (corner) {
            case OFFERS_CORNER_BOTTOM_RIGHT:
                PointF cornerOffset = new PointF(-iconScale.x * scale, iconScale.x * scale);
                targetPos = new PointF(screenBounds.right + cornerOffset.x, cornerOffset.y);
                break;
            case OFFERS_CORNER_BOTTOM_LEFT:
                cornerOffset = new PointF(iconScale.x * scale, iconScale.x * scale);
                targetPos = new PointF(cornerOffset.x, cornerOffset.y);
                break;
            case OFFERS_CORNER_TOP_LEFT:
                cornerOffset = new PointF(iconScale.x * scale, -iconScale.x * scale);
                targetPos = new PointF(cornerOffset.x, screenBounds.bottom + cornerOffset.y);
                break;
            case OFFERS_CORNER_TOP_RIGHT:
                cornerOffset = new PointF(-iconScale.x * scale, -iconScale.x * scale);
                targetPos = new PointF(screenBounds.right + cornerOffset.x, screenBounds.bottom + cornerOffset.y);
                break;
        }

        return targetPos;
    }

    @Override
    public void recreateAssets() {
        if (bubbleSprite != null) {
            bubbleSprite.recreate();
        }

        if (reflectionSprite != null) {
            reflectionSprite.recreate();
        }

        if (iconSprite != null) {
            updateIconImages();
        }
    }

    /**
     * Caps the list at imageLimit: with a limit of 3 and 3 images held, the bitmap is dropped and
     * the dirty flag is left as it was.
     */
    private void addIconImage(Bitmap bitmap, Integer imageLimit) {
        if (iconImages.size() < imageLimit) {
            iconImages.add(bitmap);
            iconImagesDirty = true;
        }
    }

    private boolean shouldRecreateIcon() {
        // currently always allowed
        boolean retval = true;
        return retval;
    }

    /**
     * Recomputed from radius and factor, so it still gives the initialise-time icon scale after
     * setIconScale has replaced iconScale.
     */
    public PointF getOriginalIconScale() {
        float scaleVal = radius() * iconScaleFactor;
        return new PointF(scaleVal, scaleVal);
    }

    public PointF getIconRotation() {
        return iconRotation;
    }

    public void setIconRotation(PointF rotation) {
        iconRotation = rotation;
    }

    /**
     * Nulling each field makes draw, alpha, matrix and recreate code skip that sprite, and makes a
     * second call do nothing.
     */
    private void shutdownSprites() {
        if (bubbleSprite != null) {
            bubbleSprite.shutdown();
            bubbleSprite = null;
        }

        if (reflectionSprite != null) {
            reflectionSprite.shutdown();
            reflectionSprite = null;
        }

        if (iconSprite != null) {
            iconSprite.shutdown();
            iconSprite = null;
        }
    }

    @Override
    public void shutdown() {
        OffersLog.d("OffersBubbleNode", "Shutdown");
        stateMachine.shutdown();
        shutdownSprites();
        broadcastReceiver.shutdown();
        broadcastReceiver = null;
    }

    /**
     * Matches what against EventType ordinals and logs anything unknown. Its own catch lets one
     * bad event fail without stopping the rest of the drain.
     */
    private void processEvent(Message event) {
        try {
            OffersLog.d("OffersBubbleNode", "Processing event: " + event);
            if (event.what == EventType.SHUTDOWN_SPRITES.ordinal()) {
                shutdownSprites();
            } else if (event.what == EventType.REMOVE_FROM_SCENE.ordinal()) {
                removeFromScene();
            } else if (event.what == EventType.REQUEST_RECREATE_ICON_SPRITE.ordinal()) {
                // Only a Bitmap in obj is accepted, with arg1 as the image limit.
                if (event.obj instanceof Bitmap) {
                    addIconImage((Bitmap)event.obj, event.arg1);
                } else {
                    OffersLog.e("Offers", "Message object is incorrect type");
                }
            } else {
                OffersLog.e("OffersBubbleNode", "Invalid event type specified: " + event);
            }
        } catch (Throwable e) {
            OffersLog.e("OffersBubbleNode", "Failed to process event " + event + ": " + e);
        }
    }

    /**
     * Removal goes through the Scenegraph singleton; this method does not call shutdown itself.
     */
    private void removeFromScene() {
        Scenegraph.getInstance().removeNode(this);
    }

    /**
     * Null after shutdownSprites has run.
     */
    public Sprite getIconSprite() {
        return iconSprite;
    }

    /**
     * Sent as "iconIndex" in activation, release and close data.
     */
    public int getIconIndex() {
        return iconIndex;
    }

    public void setIconIndex(int iconIndex) {
        this.iconIndex = iconIndex;
    }

    public int getNextIconIndex() {
        return nextIconIndex;
    }

    public void setNextIconIndex(int nextIconIndex) {
        this.nextIconIndex = nextIconIndex;
    }

    public boolean isInTransition() {
        return inTransition;
    }

    public void setInTransition(boolean inTransition) {
        this.inTransition = inTransition;
    }

    public boolean isIconScaleLocked() {
        return iconScaleLocked;
    }

    public void setIconScaleLocked(boolean iconScaleLocked) {
        this.iconScaleLocked = iconScaleLocked;
    }
}

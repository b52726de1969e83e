package com.velteno.liboffers.gui.bubblegui.bubblenode.imageview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.velteno.liboffers.OfferSession.OffersCorner;
import com.velteno.liboffers.gui.bubblegui.bubblenode.BubbleNode;
import com.velteno.liboffers.gui.bubblegui.bubblenode.BubbleNodeBroadcastReceiver;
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
import com.velteno.liboffers.gui.misc.StateMachine;
import com.velteno.liboffers.gui.renderer.Sprite;
import com.velteno.liboffers.gui.renderer.imageview.SpriteImageViewImpl;
import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;
import com.velteno.liboffers.gui.ui.scenegraph.Scenegraph;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.partnerapi.OfferGuiSession;
import com.velteno.liboffers.partnerapi.OfferGuiTelemetryHandler;
import com.velteno.liboffers.utils.DeviceUtils;
import com.velteno.liboffers.utils.OffersLog;

import java.util.HashMap;

/**
 * BubbleNode class.
 */
public class BubbleNodeImageViewImpl extends FrameLayout implements BubbleNode, TouchEvents, GestureEvents, SceneNode {
	
	/** The size of a bubble. */
	private float diameter;
	
	/** The offer sprite. */
	private Sprite offerSprite;
	
	/** The bubble sprite. */
	private Sprite bubbleSprite;
	
	/** The reflection sprite. */
	private Sprite reflectionSprite;
	
	/** The state machine. */
	private StateMachine stateMachine;
	
	/** The bubble data. */
	private Offer offer;
	
	/** The position of the bubble in the scene. */
	private PointF position;
	
	/** The speed of the bubble. */
	private float speed;
	
	/** The direction of the bubble. */
	private PointF direction;
	
	/** The rotation of the bubble. */
	private PointF rotation;
	
	/** The scale of the bubble. */
	private PointF scale;
	
	/** The offer icon radius. */
	private float iconRadius;
	
	/** The offer icon scale factor. */
	private float iconScaleFactor;
	
	/** The offer icon offset. */
	private PointF iconOffset;
	
	/** The target bubble speed for this offer. */
	private float targetSpeed;
	
	/** The rotation rate. */
	private float rotationRate;
	
	/** The visual alpha multiplier. */
	private float alphaMultiplier;
	
	/** True if the offer collides with other nodes. */
	private boolean collisionEnabled;
	
	/** True if the collision state can be changed. */
	private boolean allowCollisionChanges;
	
	/** The broacast receiver processing down stream events. */
	private BubbleNodeBroadcastReceiver broadcastReceiver;
	
	/** The bubble index. */
	private int bubbleIndex;
	
	/** The telemetry handler. */
    OfferGuiTelemetryHandler telemetryHandler;
    
    /** The guiSession. */
    OfferGuiSession guiSession;
	
	/**
	 * Constructor.
	 * 
	 * @param context The context to create the bubble in
	 */
	public BubbleNodeImageViewImpl(Context context)
	{
		super(context);
		
		// This needs to be transparent by default
        setBackgroundColor(Color.TRANSPARENT);
		
        // Setup variables
		this.iconOffset           = new PointF();
		// These points are allocated here so the getters never return null, even before initialise
		// runs.
		this.position             = new PointF();
		this.rotation             = new PointF();
		this.scale                = new PointF();
		this.direction            = new PointF();
		// The receiver is handed this node so incoming intents can be routed to the handlers
		// below.
		this.broadcastReceiver    = new BubbleNodeBroadcastReceiver(this, getContext());
	}
	
	/**
	 * Initialise the bubble node.
	 * 
	 * @param data The data to initialise the bubble node with
	 */
	@SuppressLint("NewApi")
    public void initialise(HashMap<String, Object> data)
	{
		OffersLog.d("OffersBubbleNode", "Initialise");
		
		// Create the layout parameters and add ourselves to the parent view, moving *far* off the page
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(0, 0, 0);
        // The view is added with zero size and a margin of -1000, which keeps it off the page
        // until the first setPosition places it.
        params.setMargins(-1000, -1000, 0, 0);
        
        // "parentview", "index" and "offerData" are required keys. The casts and unboxing fail if
        // any of them is absent or has another type.
        ViewGroup parentView = (ViewGroup)data.get("parentview");
		parentView.addView(this, params);
        
        this.bubbleIndex = (Integer)data.get("index");
		
		// Setup default options
		this.iconOffset.x         = 0;
		this.iconOffset.y         = 0;
		this.targetSpeed          = 30;
		this.alphaMultiplier      = 1;
		
		// Grab some additional data needed for the activation callback
        if (data.containsKey("telemetryHandler"))
        {
            this.telemetryHandler = (OfferGuiTelemetryHandler)data.get("telemetryHandler");
        }
        if (data.containsKey("guiSession"))
        {
            this.guiSession = (OfferGuiSession)data.get("guiSession");
        }
		
		// Set the target speed
		if(data.containsKey("speed"))
		{
			// Numeric options must be boxed Float values. A Double or Integer under the same key
			// makes this cast throw.
			this.targetSpeed = ((Float)data.get("speed")).floatValue();
		}
		
		// Setup the rotation rate
		float rotationRateInDegrees = 0;
        if(data.containsKey("rotationRateZ"))
        {
            rotationRateInDegrees = ((Float)data.get("rotationRateZ")).floatValue();
        }
		// The rotation rate is supplied in degrees per unit time and stored in radians.
		this.rotationRate = (float)Math.toRadians(rotationRateInDegrees);
		
		// Setup the sprites
		this.offer = (Offer)data.get("offerData");
		this.offerSprite = new SpriteImageViewImpl(getContext(), offer.getId().toString(), this.offer.getPurgableBitmap(), this);
		
		String bubbleImage = null;
        if (data.containsKey("image"))
        {
            bubbleImage = (String)data.get("image");
        }
        if (bubbleImage != null)
        {
            this.bubbleSprite = new SpriteImageViewImpl(getContext(), "bubble", bubbleImage, this);
        }
        
        String bubbleReflectionImage = null;
        boolean reflectionsEnabled = false;
        if (data.containsKey("reflectionsEnabled"))
        {
            // A reflection sprite is created only when reflections are enabled and a reflection
            // image name is given. Otherwise reflectionSprite stays null and every later use skips
            // it.
            reflectionsEnabled = (Boolean)data.get("reflectionsEnabled");
        }
        if (reflectionsEnabled)
        {
            if (data.containsKey("reflection"))
            {
                bubbleReflectionImage = (String)data.get("reflection");
            }
            if (bubbleReflectionImage != null)
            {
                this.reflectionSprite = new SpriteImageViewImpl(getContext(), "bubblereflection", bubbleReflectionImage, this);
            }
        }

		// Setup the diameter
		float size = 128;
		if(data.containsKey("size"))
		{
			size = ((Float)data.get("size")).floatValue();
		}
		// The size is in content units and is converted to pixels by the device content scale
		// factor before the minimum is applied.
		size = size * DeviceUtils.contentScaleFactor(getContext());
		
		// Setup the size scale factor
        float sizeScaleFactor = 1.0f;
        if(data.containsKey("sizeScaleFactor"))
        {
            sizeScaleFactor = ((Float)data.get("sizeScaleFactor")).floatValue();
        }
        // The diameter never drops below 75 px. For example, 128 * 1.5 * 0.5 = 96 is kept as is,
        // while 128 * 1.0 * 0.5 = 64 becomes 75. Everything below that uses radius() or diameter
        // depends on this line running first.
        this.diameter = Math.max(size * sizeScaleFactor, 75.0f);
		
		// Create the offscreen "corner" position of this offer
        OffersCorner filterCorner = OffersCorner.OFFERS_CORNER_BOTTOM_RIGHT;
        if(data.containsKey("corner"))
        {
            filterCorner = (OffersCorner)data.get("corner");
        }
		// This must follow the diameter calculation, because the hidden position is offset by one
		// full diameter. The position is the centre, so the whole bubble starts outside the
		// screen.
		setPosition(hiddenCornerPosition(filterCorner));
		
		float releaseAngle = 45;
		if (data.containsKey("releaseAngle"))
		{
		    releaseAngle = ((Float)data.get("releaseAngle")).floatValue();
		}
		// The result is a unit vector pointing from the corner into the screen, with y growing
		// downwards. For the default 45 degrees from the bottom-right corner it is (-0.707,
		// -0.707).
		this.direction = releaseDirection(filterCorner, (float)Math.toRadians(releaseAngle));
		this.speed     = this.targetSpeed;
		
		// Setup rotation and scale
		this.rotation = new PointF(0, 0);
		// The scale starts equal to the radius, so scale / radius() == 1 means the bubble is
		// unscaled.
		this.scale = new PointF(radius(), radius());
		
		// Setup the initial icon scale factor
		this.iconScaleFactor = 0.65f;
        if(data.containsKey("iconScale"))
        {
            this.iconScaleFactor = ((Float)data.get("iconScale")).floatValue();
        }
        this.iconScaleFactor = Math.max(this.iconScaleFactor, 0.5f);
		// With a diameter of 96 the radius is 48, so the default factor gives an icon radius of
		// 0.65 * 48 = 31.2. Factors below 0.5 are raised to 0.5.
		this.iconRadius = this.iconScaleFactor * radius();
		
		// Enable collisions
		this.collisionEnabled = true;
		// Collisions start enabled, and changes to the collision state are refused until a state
		// allows them.
		this.allowCollisionChanges = false;
		
		// Should this bubble transition into a corner when tapped and confirm the release?
		boolean tapToRelease = false;
        if(data.containsKey("tapToRelease"))
        {
            tapToRelease = ((Boolean)data.get("tapToRelease")).booleanValue();
        }
		
		// Perform initial layout
		layoutSprites();
		
		// Create the state machine
		StateMachine machine = new StateMachine();
		
		// Setup the default initial state
		String initialState = "releasewithvelocity";
		
		// With tap to release, transition into a corner and wait
		// for a confirmation before releasing the offer
		if(tapToRelease)
		{
			BubbleNodeStateTransitionToCorner transitionToCornerState = new BubbleNodeStateTransitionToCorner(this);
			
			float popUpTransitionCornerScaleFactor = 1.0f;
			if(data.containsKey("cornerOffsetScaleFactor"))
			{
				popUpTransitionCornerScaleFactor = ((Float)data.get("cornerOffsetScaleFactor")).floatValue();
			}
			
			// cornerTargetPosition reads iconRadius, so the icon radius must be set before this
			// point. The bubble is parked inset from both edges by iconRadius * factor.
			transitionToCornerState.setTargetPos(cornerTargetPosition(filterCorner, popUpTransitionCornerScaleFactor));
			transitionToCornerState.setOfferId(offer.getId().toString());
			transitionToCornerState.setInvertedYAxis(true);
			transitionToCornerState.setInvertedXAxis(true);
			transitionToCornerState.parseProperties(data);
			
			// Setup the transition complete state
            BubbleNodeStateCorner corner = new BubbleNodeStateCorner(this);
            corner.setInvertedYAxis(true);
            corner.setInvertedXAxis(true);
            corner.parseProperties(data);
			
			machine.addState(transitionToCornerState, "transtocorner");
			machine.addState(corner, "corner");
			
			initialState = "transtocorner";
		}
		
		// Setup an intro/icon bounce delay state
		BubbleNodeStateIntroDelay iconBounce = new BubbleNodeStateIntroDelay(this);
		iconBounce.parseProperties(data);
		// The intro delay hands over to a state by name, so this string must match one passed to
		// addState. It is "transtocorner" with tap-to-release and "releasewithvelocity" otherwise.
		iconBounce.setNextState(initialState);
		machine.addState(iconBounce, "introdelay");
		
		// Setup the release state
		BubbleNodeStateRelease releaseState = new BubbleNodeStateRelease(this);
		
		// Release applying velocity
		BubbleNodeStateReleaseWithVelocity releaseWithVelocityState = new BubbleNodeStateReleaseWithVelocity(this);
		releaseWithVelocityState.parseProperties(data);
		
		// Setup the floating state
		BubbleNodeStateFloating floatingState = new BubbleNodeStateFloating(this);
		// The floating state receives the same PointF object that is stored as this.scale.
		floatingState.setOriginalScale(this.scale);
		floatingState.setInvertedYAxis(true);
	    floatingState.setInvertedXAxis(true);
		floatingState.parseProperties(data);
		
		// Setup the pop state
		BubbleNodeStatePop popState = new BubbleNodeStatePop(this);
		popState.setOffer(this.offer);
		popState.parseProperties(data);
		
		// Setup the swipe off right state
		BubbleNodeStateSwipeOffRight swipeOffRightState = new BubbleNodeStateSwipeOffRight(this);
		swipeOffRightState.parseProperties(data);
		
		// Setup the fade off state
		BubbleNodeStateFadeOff fadeOffState = new BubbleNodeStateFadeOff(this);
		fadeOffState.parseProperties(data);
		
		// Setup the close state
		BubbleNodeStateClose closeState = new BubbleNodeStateClose(this);
		
		// Add the remaining states to the machine
		machine.addState(releaseWithVelocityState, "releasewithvelocity");
		machine.addState(releaseState, "release");
		machine.addState(floatingState, "floating");
		machine.addState(popState, "pop");
		machine.addState(swipeOffRightState, "swipeoffright");
		machine.addState(fadeOffState, "fadeoff");
		machine.addState(closeState, "close");
		
		// Set the starting state (before release)
		machine.setState("introdelay");
		
		// Keep a reference
		this.stateMachine = machine;
	}
	
	/**
	 * Shuts down the bubble node.
	 */
	public void shutdown()
	{
		OffersLog.d("OffersBubbleNode", "Shutdown"); 
		
		// Shutdown the state machine
		this.stateMachine.shutdown();
		
		// Shutdown all the sprites
		shutdownSprites();
		
		// We need to remove the broadcast receiver
		this.broadcastReceiver.shutdown();
		this.broadcastReceiver = null;
		
		// Remove ourselves from the "windows"
		ViewGroup parentView = (ViewGroup)getParent();
		if(parentView != null)
		{
			parentView.removeView(this);
		}
	}
	
	/**
	 * Process a message from the GUI module.
	 * 
	 * @param data The message data
	 */
	public void processMessage(HashMap<String, Object> data)
	{
	}
	
	/**
	 * Update the bubble state.
	 * 
	 * @param eslapsedTime The elasped timestep
	 * @param normalisedTime The normalised timestep
	 */
	public void update(double eslapsedTime, double normalisedTime)
	{
		// Update the state machine, handle the I/O for the state and update the sprite data
		this.stateMachine.updateState(eslapsedTime, normalisedTime);
		// Sprites are laid out after the state update, so the frames reflect any scale or icon
		// radius the current state just changed.
		layoutSprites();
		
		// Rotate
		float speedRatio = this.speed / this.targetSpeed;
		float rotation = this.rotationRate * speedRatio * (float)eslapsedTime;
		// For small steps sin(a) is close to a, so the increment stays roughly linear. For
		// example, sin(0.1) ≈ 0.0998. Only the x component of rotation accumulates, and y is
		// always reset to 0.
		rotation = FloatMath.sin(rotation);
		
		PointF bubbleRotation = new PointF(this.rotation.x + rotation, 0);
		
		setRotation(bubbleRotation);
	}
	
	/**
	 * Draw the bubble node.
	 * 
	 * @param projectionMatrix The projection matrix for 2D rendering
	 */
	public void draw(float[] projectionMatrix)
	{
	}
	
	/**
	 * Test a point for collision against this bubble.
	 * 
	 * @param point The point in the same coordinate space as the bubble
	 * @return True if the point intersects with the bubble
	 */
	public boolean hitTest(PointF point)
	{
        PointF sceneNodePoint = new PointF(this.position.x, this.position.y);
        
        float dx = sceneNodePoint.x - point.x;
        float dy = sceneNodePoint.y - point.y;
        
        // Compare squared distances - no sqrt() required
        float squaredDistance = dx * dx + dy * dy;
        float radius = radius();
        
        return squaredDistance <= radius * radius;
	}
	
	/**
	 * Test for collision with this bubble.
	 * 
	 * @param point The point in the same coordinate space as the bubble
	 * @param radius The radius in the same coordinate space as the bubble
	 * @return True if the circular regions intersect with this bubble
	 */
	public boolean hitTest(PointF point, float radius)
	{
	    PointF sceneNodePoint = new PointF(this.position.x, this.position.y);
        
        float dx = sceneNodePoint.x - point.x;
        float dy = sceneNodePoint.y - point.y;
        
        // Compare squared distances - no sqrt() required
        float squaredDistance = dx * dx + dy * dy;
        float currentRadius = radius();
        
        // Two circles overlap when their centre distance is at most the sum of their radii. For
        // radii 48 and 20, that means a squared distance of at most 68 * 68 = 4624.
        return squaredDistance <= (currentRadius + radius) * (currentRadius + radius);
	}
	
	/**
	 * Layout all the sprites within the view frame.
	 */
	private void layoutSprites()
	{
		// Get the offer sprite to layout
		if(this.offerSprite != null)
		{
			// The icon is centred inside the bubble. With a diameter of 96 and an icon radius of
			// 31.2, the icon is 62.4 wide and inset by (96 - 62.4) / 2 = 16.8 on each side.
			float iconDiameter = 2.0f * this.iconRadius;
			float halfBubbleSize = (this.diameter - iconDiameter) * 0.5f;
			RectF frame = new RectF(halfBubbleSize, halfBubbleSize, iconDiameter, iconDiameter);
	        this.offerSprite.setFrame(frame);
		}
		
		// Layout the bubble
		if(this.bubbleSprite != null)
		{
			// The frame to apply to the bubble sprite
		    RectF frame;
		    
		    // On devices with the SDK 11 or greater, perform a much faster frame layout operation
		    if ( DeviceUtils.isRunningOnDeviceWithMinimumAPILevel(11) )
		    {
		        frame = new RectF(0, 0, this.diameter, this.diameter);
		    }
		    else
		    {
		        // Step 1a: Figure out how much we need to scale the node by
		        float scaleX = this.scale.x / radius();
		        float scaleY = this.scale.y / radius();
		        
		        // Step 1b: Scale the bubble
		        float bubbleDiameterX = this.diameter * scaleX;
		        float bubbleDiameterY = this.diameter * scaleY;
		        
		        // Step 1c: Center the scaled image
		        float bubbleFrameLeftX = (this.diameter - bubbleDiameterX) * 0.5f;
		        float bubbleFrameTopY  = (this.diameter - bubbleDiameterY) * 0.5f;
		        
		        frame = new RectF(bubbleFrameLeftX, bubbleFrameTopY, bubbleDiameterX, bubbleDiameterY); 
		    }
			
			// Apply the bubble frame
	        this.bubbleSprite.setFrame(frame);
		}
		
		if(this.reflectionSprite != null)
        {
            // The frame to apply to the reflection sprite
            RectF frame;
            
            // On devices with the SDK 11 or greater, perform a much faster frame layout operation
            if ( DeviceUtils.isRunningOnDeviceWithMinimumAPILevel(11) )
            {
                frame = new RectF(0, 0, this.diameter, this.diameter);
            }
            else
            {
                // Step 1a: Figure out how much we need to scale the node by
                float scaleX = this.scale.x / radius();
                float scaleY = this.scale.y / radius();
                
                // Step 1b: Scale the reflection
                float reflectionDiameterX = this.diameter * scaleX;
                float reflectionDiameterY = this.diameter * scaleY;
                
                // Step 1c: Center the scaled image
                float reflectionFrameLeftX = (this.diameter - reflectionDiameterX) * 0.5f;
                float reflectionFrameTopY  = (this.diameter - reflectionDiameterY) * 0.5f;
                
                frame = new RectF(reflectionFrameLeftX, reflectionFrameTopY, reflectionDiameterX, reflectionDiameterY); 
            }
            
            // Apply the reflection frame
            this.reflectionSprite.setFrame(frame);
        }
	}
	
	/**
	 * Figure out the position off screen given a corner.
	 * 
	 * @param offscreenCorner The offscreen corner to use
	 * @return The position just outside the corner specified
	 */
	private PointF hiddenCornerPosition(OffersCorner offscreenCorner)
	{
		RectF screenBounds = DeviceUtils.screenbounds(getContext());
		PointF offscreenPosition = new PointF(0, 0);
		
		switch(offscreenCorner)
		{
		    case OFFERS_CORNER_TOP_RIGHT:
		    {
		        // The offset is one full diameter beyond the edge, twice the radius, so even the
		        // bubble's near side starts off screen.
		        offscreenPosition.x = this.diameter + screenBounds.right;
	            offscreenPosition.y = -this.diameter;
	            break;
		    }
		    case OFFERS_CORNER_TOP_LEFT:
		    {
		        offscreenPosition.x = -this.diameter;
                offscreenPosition.y = -this.diameter;
                break;
		    }
		    case OFFERS_CORNER_BOTTOM_LEFT:
		    {
		        offscreenPosition.x = -this.diameter;
                offscreenPosition.y = this.diameter + screenBounds.bottom;
                break;
		    }
		    case OFFERS_CORNER_BOTTOM_RIGHT:
		    {
		        offscreenPosition.x = this.diameter + screenBounds.right;
                offscreenPosition.y = this.diameter + screenBounds.bottom;
                break;
		    }
		}

		return offscreenPosition;
	}
	
	/**
	 * Figure out the release direction based on the original screen corner and an angle (in radians).
	 * 
	 * @param offscreenCorner The offscreen corner
	 * @param angle The angle from the offscreen corner
	 * @return The direction vector
	 */
	private PointF releaseDirection(OffersCorner offscreenCorner, float angle)
	{
	    PointF direction = new PointF();
        
        switch(offscreenCorner)
        {
            case OFFERS_CORNER_TOP_RIGHT:
            {
                direction.x = -FloatMath.cos(angle);
                direction.y =  FloatMath.sin(angle);
                break;
            }
            case OFFERS_CORNER_TOP_LEFT:
            {
                direction.x =  FloatMath.cos(angle);
                direction.y =  FloatMath.sin(angle);
                break;
            }
            case OFFERS_CORNER_BOTTOM_LEFT:
            {
                direction.x =  FloatMath.cos(angle);
                direction.y = -FloatMath.sin(angle);
                break;
            }
            case OFFERS_CORNER_BOTTOM_RIGHT:
            {
                direction.x = -FloatMath.cos(angle);
                direction.y = -FloatMath.sin(angle);
                break;
            }
        }
        return direction;
	}
	
	/**
	 * Figure out the position in the specified corner aligned from that corner.
	 * 
	 * @param cornerPosition The corner
	 * @param cornerOffsetScaleFactor The scale factor
	 * @return The target position
	 */
	private PointF cornerTargetPosition(OffersCorner cornerPosition, float cornerOffsetScaleFactor)
	{
		RectF screenBounds = DeviceUtils.screenbounds(getContext());
		PointF cornerPos = new PointF(0, 0);
		
		switch(cornerPosition)
		{
		    case OFFERS_CORNER_TOP_RIGHT:
		    {
		        // Every case insets the target from both adjacent screen edges by the same
		        // distance. With an icon radius of 31.2 and a factor of 1, the bottom-right target
		        // is (right - 31.2, bottom - 31.2).
		        float originOffset = this.iconRadius * cornerOffsetScaleFactor;
		        PointF cornerOffset = new PointF(-originOffset, originOffset);
		        cornerPos.x = screenBounds.right + cornerOffset.x;
		        cornerPos.y = cornerOffset.y;
		        break;
		    }
		    case OFFERS_CORNER_TOP_LEFT:
		    {
		        float originOffset = this.iconRadius * cornerOffsetScaleFactor;
	            PointF cornerOffset = new PointF(originOffset, originOffset);
	            cornerPos.x = cornerOffset.x;
	            cornerPos.y = cornerOffset.y;
                break;
		    }
		    case OFFERS_CORNER_BOTTOM_LEFT:
		    {
		        float originOffset = this.iconRadius * cornerOffsetScaleFactor;
	            PointF cornerOffset = new PointF(originOffset, -originOffset);
	            cornerPos.x = cornerOffset.x;
	            cornerPos.y = screenBounds.bottom + cornerOffset.y;
                break;
		    }
		    case OFFERS_CORNER_BOTTOM_RIGHT:
		    {
		        float originOffset = this.iconRadius * cornerOffsetScaleFactor;
	            PointF cornerOffset = new PointF(-originOffset, -originOffset);
	            cornerPos.x = screenBounds.right + cornerOffset.x;
	            cornerPos.y = screenBounds.bottom + cornerOffset.y;
                break;
		    }
		}
		
		return cornerPos;
	}
	
	/**
	 * Shutdown the sprites used by this node.
	 */
	private void shutdownSprites()
	{
	    // Shutdown the individual sprites
	    if(this.offerSprite != null)
	    {
	        this.offerSprite.shutdown();
	        this.offerSprite = null;
	    }
	    if(this.bubbleSprite != null)
        {
	        this.bubbleSprite.shutdown();
            this.bubbleSprite = null;
        }
	    if(this.reflectionSprite != null)
        {
            this.reflectionSprite.shutdown();
            this.reflectionSprite = null;
        }
	}
	
	/**
	 * Helper method for deregistering the node from the scenegraph.
	 */
	private void removeFromScenegraph()
	{
		// The node is removed from the shared Scenegraph instance. View teardown happens
		// separately in shutdown.
		Scenegraph.getInstance().removeNode(this);
	}
    
    /**
     * Perform the activation action.
     */
    private void performActivation()
    {
        // telemetryHandler and guiSession are assigned only when initialise found their keys, so
        // both must have been supplied before any activation, close or release event arrives.
        this.telemetryHandler.offerWasActivatedWithIndex(this.offer, this.bubbleIndex);
        this.guiSession.activateOfferWithIndex(this.offer, this.bubbleIndex);
        removeFromScenegraph();
    }
	
	/**
	 * This offer has been activated.
	 * 
	 * @param data The offer data relating to the event
	 */
	public void activateOffer(Intent data)
	{
		int ownerHashCode = data.getIntExtra("ownerhashcode", 0);
		// Activation, close, remove and release arrive as broadcasts that every bubble's receiver
		// sees, so each handler acts only when the intent's owner hash equals this node's
		// hashCode(). A missing extra reads as 0 and matches only a node whose hash is 0.
		if(ownerHashCode == hashCode())
		{
		    try
            {   
                // Defer the activation, and with it the removal from the scene graph, by 500ms
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        performActivation();
                    }
                }, 500);
            }
            catch (Throwable throwable)
            {
                OffersLog.d("OffersBubbleNode", "Exception occured trying to queue up deferred activation");
                throwable.printStackTrace();
            }
			// The sprites are shut down at once, even if queuing failed, so the bubble vanishes at
			// the tap. The node itself stays in the scene graph until performActivation runs 500
			// ms later.
			shutdownSprites();
		}
	}
	
	/**
	 * This offer has been closed.
	 * 
	 * @param data The offer data relating to the event
	 */
	public void closeOffer(Intent data)
	{
		int ownerHashCode = data.getIntExtra("ownerhashcode", 0);
		if(ownerHashCode == hashCode())
		{
			// Pass the event into our telemetry
            this.telemetryHandler.offerWasClosedWithIndex(this.offer, this.bubbleIndex);
            
			removeFromScenegraph();
		}
	}
	
	/**
	 * Remove this node from the scenegraph.
	 * 
	 * @param data The offer data relating to the event
	 */
	public void removeNode(Intent data)
	{
		int ownerHashCode = data.getIntExtra("ownerhashcode", 0);
		if(ownerHashCode == hashCode())
		{
			removeFromScenegraph();
		}
	}
	
	/**
	 * This offer has been released.
	 * 
	 * @param data The offer data relating to the event
	 */
	public void offerReleased(Intent data)
	{
		int ownerHashCode = data.getIntExtra("ownerhashcode", 0);
		if(ownerHashCode == hashCode())
		{
			// Pass the event into our telemetry
            this.telemetryHandler.offerWasReleasedWithIndex(this.offer, this.bubbleIndex);
		}
	}
	
	/**
	 * Handle touch input for the node.
	 * 
	 * @param event The touch event
	 * @param view The view the touch occurred within
	 */
	public void touchesBegan(MotionEvent event, View view)
	{
		this.stateMachine.touchesBegan(event, view);
	}
	
	/**
	 * Handle touch input for the node.
	 * 
	 * @param event The touch event
	 * @param view The view the touch occurred within
	 */
	public void touchesMoved(MotionEvent event, View view)
	{
		this.stateMachine.touchesMoved(event, view);
	}
	
	/**
	 * Handle touch input for the node.
	 * 
	 * @param event The touch event
	 * @param view The view the touch occurred within
	 */
	public void touchesCancelled(MotionEvent event, View view)
	{
		this.stateMachine.touchesCancelled(event, view);
	}
	
	/**
	 * Handle touch input for the node.
	 * 
	 * @param event The touch event
	 * @param view The view the touch occurred within
	 */
	public void touchesEnded(MotionEvent event, View view)
	{
		this.stateMachine.touchesEnded(event, view);
	}
	
	/**
	 * A gesture has been recognised.
	 * 
	 * @param recognizer The recognizer that generated the gesture
	 */
	public void gestureRecognized(GestureRecognizer recognizer)
	{
		this.stateMachine.gestureRecognized(recognizer);
	}
	
	/**
	 * Return the velocity of the bubble.
	 * 
	 * @return The velocity (in pixels per second)
	 */
	public PointF velocity()
	{
	    PointF velocity = new PointF();
	    // direction is kept at unit length by setDirection and releaseDirection, so the magnitude
	    // of the result equals speed.
	    velocity.x = direction.x * speed();
        velocity.y = direction.y * speed();
	    return velocity;
	}
	
	/**
	 * Set the scale of the bubble.
	 * 
	 * @param scale The scale
	 */
	public void setScale(PointF scale)
	{
		this.scale = scale;
		if(DeviceUtils.isRunningOnDeviceWithMinimumAPILevel(11))
		{
	        // The sprites are scaled relative to the radius. A scale of (48, 48) on a radius of 48
	        // gives 1.0. On older API levels layoutSprites applies scale through the frames
	        // instead.
	        float scaleX = this.scale.x / radius();
	        float scaleY = this.scale.y / radius(); 
	        
	        if(this.bubbleSprite != null)
	        {
	            this.bubbleSprite.setScale(scaleX, scaleY);
	        }
	        
	        if(this.reflectionSprite != null)
	        {
	            this.reflectionSprite.setScale(scaleX, scaleY);
	        }
		}
	}
	
	/**
	 * Return the scale of the bubble.
	 * 
	 * @return The scale
	 */
	public PointF scale()
	{
		return this.scale;
	}
	
	/**
	 * Set the rotation of the bubble.
	 * 
	 * @param rotation The rotation (X-axis only)
	 */
	public void setRotation(PointF rotation)
	{
		this.rotation = rotation;
	}
	
	/**
	 * Return the rotation of the bubble.
	 * 
	 * @return The rotation (X-axis only)
	 */
	public PointF rotation()
	{
		return this.rotation;
	}
	
	/**
	 * Return the radius of the bubble.
	 * 
	 * @return The radius (in pixels)
	 */
	public float radius()
	{
		return this.diameter * 0.5f;
	}
	
	/**
	 * Set if this node is enabled for collisions.
	 * 
	 * @param collisionEnabled True if the bubble is colliding with other nodes
	 */
	public void setCollisionEnabled(boolean collisionEnabled)
	{
		this.collisionEnabled = collisionEnabled;
	}
	
	/**
	 * Return if this node is enabled for collisions.
	 * 
	 * @return True if the bubble is colliding with other nodes
	 */
	public boolean collisionEnabled()
	{
		return this.collisionEnabled;
	}
	
	/**
	 * Set if this node allows for collisions state to be enabled or disabled.
	 * 
	 * @param allowCollisionChanges True if collision state changes are allowed
	 */
	public void setAllowCollisionChanges(boolean allowCollisionChanges)
	{
		this.allowCollisionChanges = allowCollisionChanges;
	}
	
	/**
	 * Return if this node allows for collisions state to be enabled or disabled.
	 * 
	 * @return True if collision state changes are allowed
	 */
	public boolean allowCollisionChanges()
	{
		return this.allowCollisionChanges;
	}
	
	/**
	 * Set the alpha multiplier (opacity).
	 * 
	 * @param alpha The alpha multiplier
	 */
	public void setAlphaMultiplier(float alpha)
	{
	    this.alphaMultiplier = alpha;
		
	    // Sprites may be missing (not configured or already shut down)
	    if(this.offerSprite != null)
	    {
	        this.offerSprite.updateAlpha(alpha);
	    }
	    if(this.bubbleSprite != null)
	    {
	        this.bubbleSprite.updateAlpha(alpha);
	    }
	    if(this.reflectionSprite != null)
	    {
	        this.reflectionSprite.updateAlpha(alpha);
	    }
	}
	
	/**
	 * Return the alpha multiplier (opacity).
	 * 
	 * @return The alpha multiplier
	 */
	public float alphaMultiplier()
	{
		return this.alphaMultiplier;
	}
	
	/**
	 * Set the position for the bubble.
	 * 
	 * @param position The position (pixels)
	 */
	public void setPosition(PointF position)
	{
	    // The caller's PointF is stored as is, not copied.
	    this.position = position;
	    
	    // Update the bounds for the frame (Note: Not the intrinsic size)
        int left = (int)(position.x - radius());
        int top  = (int)(position.y - radius());
        // On API 11 and above the view bounds are set directly, with no layout pass. Older devices
        // move the view through its margins and request a layout.
        if(DeviceUtils.isRunningOnDeviceWithMinimumAPILevel(11))
        {
            // Step 1: We need to figure out the new left/top and width/height of the view.
            setLeft(left);
            setTop(top);
            setRight(left + (int)this.diameter);
            setBottom(top + (int)this.diameter);
        }
        else
        {
            ViewGroup.LayoutParams layoutParams = this.getLayoutParams();
            if(layoutParams instanceof ViewGroup.MarginLayoutParams)
            {
                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams)layoutParams;
                marginLayoutParams.setMargins(left, top, left + (int)this.diameter, top + (int)this.diameter);
            }
              
            setLayoutParams(layoutParams);
            requestLayout();
        }
	}
	
	/**
	 * Return the position of the bubble.
	 * 
	 * @return position The position (pixels)
	 */
	public PointF position()
	{
		return this.position;
	}
	
	/**
	 * Set the speed of the bubble.
	 * 
	 * @param speed The speed (pixels per second)
	 */
	public void setSpeed(float speed)
	{
		this.speed = speed;
	}
	
	/**
	 * Return the bubble's speed.
	 * 
	 * @return The speed (pixels per second)
	 */
	public float speed()
	{
		return this.speed;
	}
	
	/**
	 * Set the bubble's direction.
	 * 
	 * @param direction The direction. It is normalised here; a zero vector is ignored
	 */
	public void setDirection(PointF direction)
	{
		// Normalise
		float length = direction.x * direction.x + direction.y * direction.y;
		// A zero vector has no direction, so it is ignored and the previous direction is kept. A
		// non-zero vector such as (3, 4) becomes (0.6, 0.8).
		if(length > 0)
		{
			length = FloatMath.sqrt(length);
			float directionX = direction.x / length;
			float directionY = direction.y / length;
			this.direction = new PointF(directionX, directionY);
		}
	}
	
	/**
	 * Return the bubble's direction.
	 * 
	 * @return direction The direction
	 */
	public PointF direction()
	{
		return this.direction;
	}
	
	/**
	 * Set the bubble icon scale.
	 * 
	 * @param scale The scale
	 */
	public void setIconScale(float scale)
	{
		// The value passed in is stored directly as the icon radius that layoutSprites uses.
		// iconScaleFactor keeps the factor chosen in initialise.
		this.iconRadius = scale;
	}
	
	/**
	 * Return the requested scale for the offer image.
	 * 
	 * @return The scale
	 */
	public float iconScaleFactor()
	{
		return this.iconScaleFactor;
	}
	
	/**
	 * Set the bubble icon offset.
	 * 
	 * @param offset The offset
	 */
	public void setIconOffset(PointF offset)
	{
		this.iconOffset = offset;
	}
	
	/**
	 * Return the target bubble speed.
	 * 
	 * @return The target bubble speed (default is 30)
	 */
	public float targetSpeed()
	{
		return this.targetSpeed;
	}
}

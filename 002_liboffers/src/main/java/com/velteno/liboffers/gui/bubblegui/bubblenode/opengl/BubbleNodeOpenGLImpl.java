/*
 * Drives one floating offer bubble in the OpenGL scene. initialise reads a settings map, builds up
 * to three sprites, parks the bubble just off-screen beyond a chosen corner, aims it inward and
 * builds a state machine that starts in "introdelay". Each update first drains a queue of string
 * events, then advances the state machine, rebuilds the sprite model matrices from position, scale
 * and rotation, and adds spin. Touch and gesture callbacks go straight to the state machine.
 * Broadcast handlers act only when the intent's "ownerhashcode" equals this object's hashCode, and
 * they queue "shutdownSprites" or "removeFromScene" so that sprite release and scene removal run
 * inside update.
 */
package com.velteno.liboffers.gui.bubblegui.bubblenode.opengl;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Handler;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;

import com.velteno.liboffers.OfferSession;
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
import com.velteno.liboffers.gui.renderer.opengl.SpriteOpenGLImpl;
import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;
import com.velteno.liboffers.gui.ui.scenegraph.Scenegraph;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.partnerapi.OfferGuiSession;
import com.velteno.liboffers.partnerapi.OfferGuiTelemetryHandler;
import com.velteno.liboffers.utils.DeviceUtils;
import com.velteno.liboffers.utils.OffersLog;

import java.util.HashMap;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * OpenGL implementation of a BubbleNode.
 */
public class BubbleNodeOpenGLImpl implements BubbleNode, TouchEvents, GestureEvents, SceneNode
{
	/**
	 * Used for screen bounds, the content scale factor, sprite creation and the broadcast
	 * receiver.
	 */
	private Context context;

	// Sprites
	private Sprite iconSprite;
	/**
	 * Background and reflection sprites stay null unless initialise finds their image names; draw,
	 * updateMatrices and setAlphaMultiplier skip null sprites.
	 */
	private Sprite backgroundSprite;
	private Sprite reflectionSprite;

	// Transformation properties
	private PointF iconOffset;
	/**
	 * Bubble centre in a y-up space: bottom corners use negative y and top corners use y beyond
	 * bounds.bottom, which is why the touch hitTest flips y.
	 */
	private PointF position;
	private PointF rotation;
	private PointF scale;
	private float alphaMultiplier;

	/**
	 * Unit vector when set through setDirection or cornerDirection; velocity multiplies it by
	 * speed.
	 */
	private PointF direction;
	private float speed;
	private float angularSpeed;

	/**
	 * Icon size in pixels (radius times iconScaleFactor); iconScaleFactor is kept at 0.5 or more,
	 * and targetSpeed is the reference speed for the spin ratio in update.
	 */
	private float iconScale;
	private float iconScaleFactor;
	private float targetSpeed;

	private StateMachine stateMachine;
	private BubbleNodeBroadcastReceiver broadcastReceiver;
	private Offer offer;

	/**
	 * collisionFlag starts true and collisionChangesAllowed starts false; this class only stores
	 * them for callers.
	 */
	private boolean collisionFlag;
	private boolean collisionChangesAllowed;
	/**
	 * Never below 75 after initialise; radius() is half of it.
	 */
	private float diameter;
	/**
	 * Taken from the "index" entry and passed to telemetry and to offer activation.
	 */
	private int index;

    OfferGuiTelemetryHandler telemetryHandler;
    OfferGuiSession guiSession;

	/**
	 * Holds the strings "shutdownSprites" and "removeFromScene"; being a ConcurrentLinkedQueue
	 * lets callbacks add to it while processEvents polls it.
	 */
	Queue eventQueue;

	/**
	 * Builds empty points so getters return non-null values before initialise, and creates the
	 * broadcast receiver, which reaches this node through its public handler methods.
	 */
	public BubbleNodeOpenGLImpl( Context context )
	{
		super();

		this.context = context;

		iconOffset = new PointF();
		position = new PointF();
		rotation = new PointF();
		scale = new PointF();
		direction = new PointF();

		// Register for broadcasts
		broadcastReceiver = new BubbleNodeBroadcastReceiver( this, getContext() );

		// Drained once per frame by processEvents at the start of update.
		eventQueue = new ConcurrentLinkedQueue<>();
	}

	/**
	 * Must run before update, draw, touch forwarding or shutdown, since those use stateMachine and
	 * the sprites set up here. Numeric entries must be boxed Float values, so a Double or Integer
	 * under "speed", "size" and similar keys throws ClassCastException.
	 */
	@Override
	public void initialise( HashMap<String, Object> initialisationData )
	{
		// The "index" entry is required: unboxing a missing Integer into the int field throws
		// NullPointerException.
		OffersLog.d("OffersBubbleNode", "initialise", false );

		// Parse the object properties
		index = (Integer)initialisationData.get( "index" );

		iconOffset.x = 0.0f;
		iconOffset.y = 0.0f;
		// Defaults used when the map lacks "speed"; the alpha starts fully opaque.
		targetSpeed = 30.0f;
		alphaMultiplier = 1.0f;

        if( initialisationData.containsKey( "telemetryHandler" ) )
            this.telemetryHandler = (OfferGuiTelemetryHandler) initialisationData.get( "telemetryHandler" );

        if( initialisationData.containsKey( "guiSession" ) )
            this.guiSession = (OfferGuiSession) initialisationData.get( "guiSession" );

        // Parse velocity
		if ( initialisationData.containsKey( "speed" ) )
		{
			targetSpeed = (Float)initialisationData.get( "speed" );
		}

		// Parse rotationRate
		angularSpeed = 0.0f;
		if ( initialisationData.containsKey( "rotationRateZ" ) )
		{
			angularSpeed = (Float)initialisationData.get( "rotationRateZ" );
		}
		// "rotationRateZ" is read in degrees and stored in radians, so 90 becomes about 1.5708.
		angularSpeed = (float) Math.toRadians( angularSpeed );

		// Parse offer item and create icon sprite based on this
		offer = (Offer)initialisationData.get( "offerData" );
        // A missing "offerData" fails here with a NullPointerException, and a null bitmap throws
        // IllegalStateException; either way the state machine is never built.
        Bitmap purgable = offer.getPurgableBitmap();
        if ( purgable == null )
        {
            throw new IllegalStateException( "Failed to get purgeable bitmap from offer data" );
        }
        // The icon sprite is keyed by the offer id string.
        iconSprite = new SpriteOpenGLImpl( getContext(), offer.getId().toString(), purgable, true );

        // Parse image and create background sprite based on this
		String imageName = null;
		if (initialisationData.containsKey( "image" ))
		{
			imageName = (String)initialisationData.get( "image" );
		}
		if ( imageName != null )
		{
			backgroundSprite = new SpriteOpenGLImpl( getContext(), "bubble", imageName );
		}

		// Determine if reflections are enabled or not
		boolean reflectionEnabled = false;
		if (initialisationData.containsKey( "reflectionsEnabled" ))
		{
			reflectionEnabled = (Boolean)initialisationData.get( "reflectionsEnabled" );
		}

		// Create reflection
		if ( reflectionEnabled )
		{
			// A reflection is built only when "reflectionsEnabled" is true and a "reflection" name
			// is also supplied.
			String reflectionName = null;
			if ( initialisationData.containsKey( "reflection" ) )
			{
				reflectionName = (String)initialisationData.get( "reflection" );
			}

			if ( reflectionName != null )
			{
				reflectionSprite = new SpriteOpenGLImpl( getContext(), "bubblereflection", reflectionName );
			}
		}

		// Size of the bubble, scaled by the device content scale factor
		float size = 128.0f;
		if (initialisationData.containsKey( "size" ) )
		{
			size = (Float)initialisationData.get( "size" );
		}
		// The base size is in points and becomes pixels here: the default 128 with a factor of 2
		// gives 256.
		size *= DeviceUtils.contentScaleFactor( context );

		// Adjust the size based on current scaling
		float sizeScaleFactor = 1.0f;
		if (initialisationData.containsKey( "sizeScaleFactor" ) )
		{
			sizeScaleFactor = (Float)initialisationData.get( "sizeScaleFactor" );
		}

		// Clamped so tiny bubbles stay hittable: 256 × 0.25 = 64 becomes 75, giving a radius of
		// 37.5.
		diameter = Math.max(size * sizeScaleFactor, 75.0f );

		// Position or 'docking' corner
		OfferSession.OffersCorner corner = OfferSession.OffersCorner.OFFERS_CORNER_BOTTOM_RIGHT;

		if (initialisationData.containsKey( "corner" ) )
		{
			corner = (OfferSession.OffersCorner)initialisationData.get( "corner" );
		}

		// Set bubble position based on 'docking' corner
		PointF position = cornerPosition( corner );
		// The local position shadows the field; setPosition stores that off-screen point as the
		// field.
		setPosition( position );


		// Retrieve the release angle
		float releaseAngleDegrees = 45.0f;
		if (initialisationData.containsKey( "releaseAngle" ) )
		{
			releaseAngleDegrees = (Float)initialisationData.get( "releaseAngle" );
		}

		// Set initial direction and speed
		float releaseAngleRadians = (float) Math.toRadians( releaseAngleDegrees );
		// Assigned directly rather than through setDirection, because cornerDirection already
		// returns a unit vector: the default 45° at the bottom-right corner gives about (-0.707,
		// 0.707), moving left and up.
		direction = cornerDirection( corner, releaseAngleRadians );

		// Starting at targetSpeed makes the spin ratio in update equal 1.
		speed = targetSpeed;

		// Initialise rotation and scale
		rotation = new PointF( 0.0f, 0.0f );
		// Scale equals the radius on both axes, so a diameter of 128 gives (64, 64).
		scale = new PointF( radius(), radius() );

		// Setup icon scaling
		iconScaleFactor = 0.65f;
		if ( initialisationData.containsKey( "iconScale" ) )
		{
			iconScaleFactor = (Float)initialisationData.get( "iconScale" );
		}
		// With radius 64 and the default factor 0.65, iconScale becomes 41.6; a configured 0.3 is
		// raised to 0.5, giving 32.
		iconScaleFactor = Math.max( iconScaleFactor, 0.5f );

		iconScale = radius() * iconScaleFactor; // Icon scale in pixels, relative to the bubble radius

		// Enable collisions by default
		collisionFlag = true;
		collisionChangesAllowed = false;

		// Disable tap to release by default
		boolean tapToRelease = false;
		if (initialisationData.containsKey( "tapToRelease" ) )
		{
			tapToRelease = (Boolean)initialisationData.get( "tapToRelease" );
		}

		// Apply local translation and rotation transformations prior to any states updating properties
		updateMatrices();

		// State machine to control movement, rotation, release and closing of the bubbles
		StateMachine SM = new StateMachine();
		// Without tap-to-release, the intro delay hands over straight to the velocity release
		// state.
		String firstPhase = "releasewithvelocity";
		// Tap-to-release inserts a move to an on-screen point near the corner and a resting corner
		// state before anything else.
		if ( tapToRelease )
		{
			BubbleNodeStateTransitionToCorner stateTransitionToCorner = new BubbleNodeStateTransitionToCorner( this );
			float cornerOffsetScale = 1.0f;
			if ( initialisationData.containsKey( "cornerOffsetScaleFactor" ) )
			{
				cornerOffsetScale = (Float)initialisationData.get( "cornerOffsetScaleFactor" );
			}
			// Must come after iconScale is set, because cornerOffsetPosition insets the target by
			// iconScale times the scale factor.
			PointF corderOffset = cornerOffsetPosition( corner, cornerOffsetScale );
			stateTransitionToCorner.setTargetPos( corderOffset );
			stateTransitionToCorner.setOfferId( offer.getId().toString() );
			stateTransitionToCorner.setInvertedYAxis( false );
			stateTransitionToCorner.setInvertedXAxis( true );
			stateTransitionToCorner.parseProperties( initialisationData );

			BubbleNodeStateCorner stateCorner = new BubbleNodeStateCorner( this );
			stateCorner.setInvertedYAxis( false );
			stateCorner.setInvertedXAxis( true );
			stateCorner.parseProperties( initialisationData );

			SM.addState( stateTransitionToCorner, "transtocorner" );
			SM.addState( stateCorner, "corner" );

			firstPhase = "transtocorner";
		}

		BubbleNodeStateIntroDelay stateIntroDelay = new BubbleNodeStateIntroDelay( this );
		stateIntroDelay.parseProperties( initialisationData );
		// The intro delay continues with whichever first phase was chosen above.
		stateIntroDelay.setNextState( firstPhase );
		SM.addState( stateIntroDelay, "introdelay" );

		BubbleNodeStateRelease stateRelease = new BubbleNodeStateRelease( this );

		BubbleNodeStateReleaseWithVelocity stateReleaseWithVelocity = new BubbleNodeStateReleaseWithVelocity( this );
		stateReleaseWithVelocity.parseProperties( initialisationData );

		BubbleNodeStateFloating stateFloating = new BubbleNodeStateFloating( this );
		// Receives the same PointF object as the scale field; a later setScale replaces the field
		// but not this reference.
		stateFloating.setOriginalScale( scale );
		stateFloating.setInvertedYAxis( false );
		stateFloating.setInvertedXAxis( true );
		stateFloating.parseProperties( initialisationData );

		BubbleNodeStatePop stateOnPop = new BubbleNodeStatePop( this );
		stateOnPop.setOffer( offer );
		stateOnPop.parseProperties( initialisationData );

		BubbleNodeStateSwipeOffRight stateSwipeOffRight = new BubbleNodeStateSwipeOffRight( this );
		stateSwipeOffRight.parseProperties( initialisationData );

		BubbleNodeStateFadeOff stateFadeOff = new BubbleNodeStateFadeOff( this );
		stateFadeOff.parseProperties( initialisationData );

		BubbleNodeStateClose stateClose = new BubbleNodeStateClose( this );

		// Every state is registered under its string name before setState selects one.
		SM.addState( stateReleaseWithVelocity, "releasewithvelocity" );
		SM.addState( stateRelease, "release" );
		SM.addState( stateFloating, "floating" );
		SM.addState( stateOnPop, "pop" );
		SM.addState( stateSwipeOffRight, "swipeoffright" );
		SM.addState( stateFadeOff, "fadeoff" );
		SM.addState( stateClose, "close" );

		// Every bubble starts in the intro delay, whatever first phase follows it.
		SM.setState( "introdelay" );

		// The field is assigned only once the machine is complete, so a failure earlier in
		// initialise leaves it null.
		stateMachine = SM;
	}

	@Override
	public void shutdown()
	{
		OffersLog.d( "OffersBubbleNode", "Shutdown" );

		// The state machine stops first, then the GL sprites are released, then broadcasts stop
		// and the receiver reference is dropped.
		stateMachine.shutdown();

		releaseSprites();

		// Cleanup and clear the broadcast receivers
		broadcastReceiver.shutdown();
		broadcastReceiver = null;
	}

	/**
	 * Incoming messages are ignored by this node.
	 */
	@Override
    public void processMessage( HashMap<String, Object> messagePackage )
	{
	}

	/**
	 * Order each frame: deferred events, state logic, matrices, then spin.
	 */
	@Override
	public void update( double elapsedTime, double elapsedTime60HzFrames )
	{
		// Process any deferred events
		processEvents();

		// Events run before the state update, so a node whose sprites were released in this call
		// still updates its states and matrices, which skip null sprites.
		stateMachine.updateState( elapsedTime, elapsedTime60HzFrames );

		// Update matrices if necessary
		updateMatrices();

		// Adjust the angular velocity based on the differences in speed
		float speedRatio = speed / targetSpeed;

		// Rotate the bubble around the z axis
		float radians = (float) (angularSpeed * speedRatio * elapsedTime);
		// Step = sin(angularSpeed × speed/targetSpeed × elapsedTime): 1.5708 × 1 × 0.016 gives
		// about 0.0251, and the sine keeps each step within [-1, 1]. A targetSpeed of 0 makes the
		// ratio infinite or NaN.
		radians = FloatMath.sin( radians );
		float rotationX = rotation.x + radians;

		// Only x is used, as the angle about the z axis; the new angle is set after
		// updateMatrices, so it shows in the next frame's matrices.
		setRotation( new PointF( rotationX, 0.0f ) );
	}

	/**
	 * Polls until the queue is empty, so events added during the loop also run this frame; the
	 * inner catch keeps one failing event from stopping the rest, and unknown strings are only
	 * logged.
	 */
	private void processEvents() {
		try {
			String eventType = (String)eventQueue.poll();
			while ( eventType != null )
			{
				OffersLog.d("OffersBubbleNode", "Processing event: " + eventType );
				try {
					if ( eventType.equals("shutdownSprites") ) {
						releaseSprites();
					} else if ( eventType.equals("removeFromScene") ) {
						removeFromScene();
					}
					else {
						OffersLog.e("OffersBubbleNode", "Invalid event type specified: " + eventType );
					}
				}
				catch ( Throwable e ){
					OffersLog.e("OffersBubbleNode", "Failed to process event " + eventType );
					e.printStackTrace();
				}

				// Next one on the queue
				eventType = (String)eventQueue.poll();
			}
		}
		catch ( Throwable e )
		{
			OffersLog.e("OffersBubbleNode", "Failed to process event queue" );
			e.printStackTrace();
		}
	}

	/**
	 * The icon is drawn first with normal alpha blending; the background and reflection follow
	 * with GL_ONE / GL_ONE_MINUS_SRC_COLOR screen blending, brightening the icon beneath, and the
	 * reflection is drawn last.
	 */
	@Override
	public void draw( float[] projectionMatrix )
	{
		// Icon sprite drawn with original pixel values
		GLES20.glBlendFunc( GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA );

		if ( iconSprite != null )
			iconSprite.drawWithProjectionMatrix( projectionMatrix );

		// Background and reflection sprites drawn using screen blending
        GLES20.glBlendFunc( GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_COLOR );

		if ( backgroundSprite != null )
			backgroundSprite.drawWithProjectionMatrix( projectionMatrix );
		if ( reflectionSprite != null )
			reflectionSprite.drawWithProjectionMatrix( projectionMatrix );
	}

	/**
	 * Takes a point whose y counts down from the screen top and flips the bubble's y to match:
	 * height 1920 and position.y 100 give 1820.
	 */
	@Override
	public boolean hitTest( PointF point )
	{
		float screenHeight = DeviceUtils.screenbounds( getContext() ).height();
		PointF ownPos = new PointF( position.x, screenHeight - position.y ); // Inverted y co-ordinate

		float dx = ownPos.x - point.x;
		float dy = ownPos.y - point.y;
		// Squared distances are compared so no square root is needed.
		float distanceSq = dx * dx + dy * dy;

		float r = radius();

		// Is distance from bubble center less than the bubble radius ?
		return ( distanceSq <= r * r );
	}

	/**
	 * Both points are in the bubble's own y-up space, so no flip is applied; this is the
	 * bubble-to-bubble overlap test.
	 */
	@Override
	public boolean hitTest( PointF point, float radiusOfOtherNode )
	{
		PointF ownPos = new PointF( position.x, position.y );

		float dx = ownPos.x - point.x;
		float dy = ownPos.y - point.y;
		float distanceSq = dx * dx + dy * dy;

		float r = radius();

		// Radii 50 + 40 give 90: with dx = dy = 60, 7200 ≤ 8100, so the bubbles overlap.
		r = r + radiusOfOtherNode;

		// Is distance from bubble center less than the sum of both bubbles radii ?
		return ( distanceSq <= r * r );
	}

	/**
	 * Direction times speed: (-0.707, 0.707) at speed 30 gives about (-21.2, 21.2).
	 */
	@Override
	public PointF velocity()
	{
		float vx = direction.x * speed;
		float vy = direction.y * speed;

		return new PointF( vx, vy );
	}

	@Override
	public void setScale( PointF scale )
	{
		this.scale = scale;
	}

	@Override
	public PointF scale()
	{
		return scale;
	}

	@Override
	public void setRotation( PointF rotation )
	{
		this.rotation = rotation;
	}

	@Override
	public PointF rotation()
	{
		return rotation;
	}

	@Override
	public float radius()
	{
		// Radius is half the width
		return ( diameter * 0.5f );
	}

	@Override
	public void setCollisionEnabled( boolean flag )
	{
		collisionFlag = flag;
	}

	@Override
	public boolean collisionEnabled()
	{
		return collisionFlag;
	}

	@Override
	public void setAllowCollisionChanges( boolean flag )
	{
		collisionChangesAllowed = flag;
	}

	@Override
	public boolean allowCollisionChanges()
	{
		return collisionChangesAllowed;
	}

	@Override
	public void setAlphaMultiplier( float val )
	{
		alphaMultiplier = val;

		if ( iconSprite != null )
			iconSprite.updateAlpha( val );
		if ( backgroundSprite != null )
			backgroundSprite.updateAlpha( val );
		if ( reflectionSprite != null )
			reflectionSprite.updateAlpha(val);
	}

	@Override
	public float alphaMultiplier()
	{
		return alphaMultiplier;
	}

	@Override
	public void setPosition( PointF position )
	{
		this.position = position;
	}

	@Override
	public PointF position()
	{
		return position;
	}

	@Override
	public void setSpeed( float speed )
	{
		this.speed = speed;
	}

	@Override
	public float speed()
	{
		return speed;
	}

	/**
	 * Normalises before storing: (3, 4) becomes (0.6, 0.8); a zero vector is ignored and the
	 * previous direction is kept.
	 */
	@Override
	public void setDirection( PointF direction )
	{
		float lenSquared = direction.x * direction.x + direction.y * direction.y;
		if ( lenSquared > 0.0f )
		{
			float len = FloatMath.sqrt( lenSquared );
			float unitX = direction.x / len;
			float unitY = direction.y / len;
			this.direction = new PointF( unitX, unitY );
		}
	}

	@Override
	public PointF direction()
	{
		return direction;
	}

	@Override
	public Context getContext()
	{
		return context;
	}

	/**
	 * Touch and gesture callbacks go only to the state machine, so the current state decides how
	 * they act.
	 */
	@Override
	public void touchesBegan( MotionEvent event, View view )
	{
		stateMachine.touchesBegan( event, view );
	}

	@Override
	public void touchesMoved( MotionEvent event, View view )
	{
		stateMachine.touchesMoved( event, view );
	}

	@Override
	public void touchesCancelled( MotionEvent event, View view )
	{
		stateMachine.touchesCancelled( event, view );
	}

	@Override
	public void touchesEnded( MotionEvent event, View view )
	{
		stateMachine.touchesEnded( event, view );
	}

	@Override
	public void gestureRecognized( GestureRecognizer gestureRecognizer )
	{
		stateMachine.gestureRecognized( gestureRecognizer );
	}

	/**
	 * Called from initialise and from every update, so setters take effect on the next frame.
	 */
	private void updateMatrices()
	{
		// Model = translate(position) × scale(scale), and the reflection gets this before any
		// rotation, so the reflection never spins.
		float[] modelMatrix = new float[16];
		// Background and reflection matrix
		Matrix.setIdentityM( modelMatrix, 0 );
		Matrix.translateM( modelMatrix, 0, position.x, position.y, 0 );
		Matrix.scaleM( modelMatrix, 0, scale.x, scale.y, 1f );

		if ( reflectionSprite != null )
			reflectionSprite.setMatrix( modelMatrix );

		// The background gets the same transform plus rotation.x (in radians, converted to
		// degrees) about the z axis.
		Matrix.rotateM( modelMatrix, 0, (float) Math.toDegrees( rotation.x ), 0.0f, 0.0f, 1.0f );

		if ( backgroundSprite != null )
			backgroundSprite.setMatrix( modelMatrix );

		// Icon matrix: translated by the icon offset, not rotated
		Matrix.setIdentityM( modelMatrix, 0 );
		// The icon starts from a fresh identity: it is moved by position plus iconOffset and
		// scaled uniformly by iconScale, never by scale, and it is not rotated.
		Matrix.translateM( modelMatrix, 0, position.x + iconOffset.x, position.y + iconOffset.y, 0 );

		// Apply icon scaling only
		Matrix.scaleM( modelMatrix, 0, iconScale, iconScale, 1f );

		if ( iconSprite != null )
			iconSprite.setMatrix( modelMatrix );
	}

	/**
	 * Places the centre one diameter beyond the chosen corner, fully off-screen: bounds.right 1080
	 * and diameter 128 give (1208, -128) for bottom-right. A corner not listed here leaves (0, 0).
	 */
	private PointF cornerPosition( OfferSession.OffersCorner corner )
	{
		RectF bounds = DeviceUtils.screenbounds( getContext() );
		float posX = 0.0f;
		float posY = 0.0f;

		switch ( corner )
		{
			case OFFERS_CORNER_BOTTOM_RIGHT:
			{
				posX = diameter + bounds.right;
				posY = -diameter;
			}
			break;

			case OFFERS_CORNER_BOTTOM_LEFT:
			{
				posX = -diameter;
				posY = -diameter;
			}
			break;

			case OFFERS_CORNER_TOP_LEFT:
			{
				posX = -diameter;
				posY = diameter + bounds.bottom;
			}
			break;

			case OFFERS_CORNER_TOP_RIGHT:
			{
				posX = diameter + bounds.right;
				posY = diameter + bounds.bottom;
			}
			break;
		}

		PointF res = new PointF( posX, posY );
		return res;
	}

	/**
	 * Points the bubble back into the screen from its corner: the x sign faces away from the
	 * corner's side and the y sign faces up from the bottom or down from the top; each result has
	 * unit length.
	 */
	private PointF cornerDirection( OfferSession.OffersCorner corner, float releaseAngleRadians )
	{
		float dirX = 0.0f;
		float dirY = 0.0f;

		switch ( corner )
		{
			case OFFERS_CORNER_BOTTOM_RIGHT:
			{
				dirX = -FloatMath.cos( releaseAngleRadians );
				dirY = FloatMath.sin( releaseAngleRadians );
			}
			break;

			case OFFERS_CORNER_BOTTOM_LEFT:
			{
				dirX = FloatMath.cos( releaseAngleRadians );
				dirY = FloatMath.sin( releaseAngleRadians );
			}
			break;

			case OFFERS_CORNER_TOP_LEFT:
			{
				dirX = FloatMath.cos( releaseAngleRadians );
				dirY = -FloatMath.sin( releaseAngleRadians );
			}
			break;

			case OFFERS_CORNER_TOP_RIGHT:
			{
				dirX = -FloatMath.cos( releaseAngleRadians );
				dirY = -FloatMath.sin( releaseAngleRadians );
			}
			break;
		}

		return new PointF( dirX, dirY );
	}

	/**
	 * Returns an on-screen point inset from the corner by iconScale × offsetScale on each axis:
	 * iconScale 41.6, scale 1 and right 1080 give (1038.4, 41.6) for bottom-right.
	 */
	private PointF cornerOffsetPosition( OfferSession.OffersCorner corner, float offsetScale )
	{
		RectF bounds = DeviceUtils.screenbounds( getContext() );
		PointF offsetPos = new PointF( 0.0f, 0.0f );

		switch ( corner )
		{
			case OFFERS_CORNER_BOTTOM_RIGHT:
			{
				// Retrieve offset quadrant vector from icon scale ...
				float offsetVal = iconScale * offsetScale;
				PointF offsetVec = new PointF( -offsetVal, offsetVal );

				// Offset position is relative to the screen corner
				offsetPos = new PointF( bounds.right + offsetVec.x, offsetVec.y );
			}
			break;

			case OFFERS_CORNER_BOTTOM_LEFT:
			{
				// Retrieve offset quadrant vector from icon scale ...
				float offsetVal = iconScale * offsetScale;
				PointF offsetVec = new PointF( offsetVal, offsetVal );

				// Offset position is relative to the screen corner
				offsetPos = new PointF( offsetVec.x, offsetVec.y );
			}
			break;

			case OFFERS_CORNER_TOP_LEFT:
			{
				// Retrieve offset quadrant vector from icon scale ...
				float offsetVal = iconScale * offsetScale;
				PointF offsetVec = new PointF( offsetVal, -offsetVal );

				// Offset position is relative to the screen corner
				offsetPos = new PointF( offsetVec.x, bounds.bottom + offsetVec.y );
			}
			break;

			case OFFERS_CORNER_TOP_RIGHT:
			{
				// Retrieve offset quadrant vector from icon scale ...
				float offsetVal = iconScale * offsetScale;
				PointF offsetVec = new PointF( -offsetVal, -offsetVal );

				// Offset position is relative to the screen corner
				offsetPos = new PointF( bounds.right + offsetVec.x, bounds.bottom + offsetVec.y );
			}
			break;
		}

		return offsetPos;
	}

	/**
	 * Each sprite is shut down and then set to null, so a second call does nothing and drawing
	 * simply skips the missing sprites.
	 */
	private void releaseSprites()
	{
		// Cleanup sprite resources
		if ( backgroundSprite != null )
		{
			backgroundSprite.shutdown();
			backgroundSprite = null;
		}
		if ( reflectionSprite != null )
		{
			reflectionSprite.shutdown();
			reflectionSprite = null;
		}
		if ( iconSprite != null )
		{
			iconSprite.shutdown();
			iconSprite = null;
		}
	}

	/**
	 * Detaches this node through the shared scenegraph; it is called only from processEvents
	 * during update.
	 */
	private void removeFromScene() {
		Scenegraph.getInstance().removeNode( this );
	}

	/**
	 * Runs 500 ms after a matching activate broadcast; it needs the telemetry handler and GUI
	 * session from initialise, reports activation first and then queues removal.
	 */
	private void activateOfferDeferred() {

        telemetryHandler.offerWasActivatedWithIndex( offer, index );
        guiSession.activateOfferWithIndex(offer, index);

		eventQueue.add("removeFromScene");
	}

	/**
	 * Overrides the iconScale computed in initialise; the next updateMatrices applies it.
	 */
	public void setIconScale( float scale ) {
		this.iconScale = scale;
	}

	public float iconScaleFactor() {
		return iconScaleFactor;
	}

	public void setIconOffset( PointF offset ) {
		this.iconOffset = offset;
	}

	public float targetSpeed() {
		return targetSpeed;
	}

	//////////////////////////////////////////////////////////////////////////////////
	// Broadcast messages
	public void activateOffer( Intent intent ) {

		// An intent without the extra reads as 0 and is then compared with this object's hashCode
		// like any other value.
		int hashCode = intent.getIntExtra( "ownerhashcode", 0 );

		// Only process if the intent is for this offer instance ...
		if ( hashCode == hashCode() ) {

			// new Handler() binds to the calling thread's Looper and throws on a thread without
			// one; that is caught and logged, so activation is skipped.
			try {

                // Activate the offer after a short delay
				new Handler().postDelayed( new Runnable() {
					public void run() {
						activateOfferDeferred();
					}
				}, 500 );
			}
			catch (Throwable e ){
				OffersLog.e("OffersBubbleNode", "Exception occured trying to queue up deferred activation" );
				e.printStackTrace();
			}
			// Queued whether or not the delayed activation was scheduled, so the sprites go on the
			// next update, before the 500 ms activation queues removal.
			eventQueue.add("shutdownSprites");
		}
	}

	public void closeOffer( Intent intent ) {

		int hashCode = intent.getIntExtra( "ownerhashcode", 0 );

		// Only process if the intent is for this offer instance ...
		if ( hashCode == hashCode() ) {

            // Reports the close before queuing removal; the node stays in the scene until the next
            // update.
            telemetryHandler.offerWasClosedWithIndex( offer, index );
			eventQueue.add("removeFromScene");
		}
	}

	/**
	 * Removes a matching node without any telemetry.
	 */
	public void removeNode( Intent intent ) {
		int hashCode = intent.getIntExtra( "ownerhashcode", 0 );
		if ( hashCode == hashCode() ) {
			eventQueue.add("removeFromScene");
		}
	}

	/**
	 * Only reports the release; the node's state is not changed.
	 */
	public void offerReleased( Intent intent ) {

		int hashCode = intent.getIntExtra( "ownerhashcode", 0 );
		if ( hashCode == hashCode() ) {
            telemetryHandler.offerWasReleasedWithIndex( offer, index );
		}
	}

}

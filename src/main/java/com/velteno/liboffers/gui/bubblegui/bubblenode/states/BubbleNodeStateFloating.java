package com.velteno.liboffers.gui.bubblegui.bubblenode.states;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PointF;
import android.graphics.RectF;
import android.support.v4.content.LocalBroadcastManager;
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

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Random;

/**
 * Floating state for a bubble node. It moves along its velocity, bounces off the screen edges and
 * other nodes, and wobbles its scale. A tap either bounces the bubble or starts an activation and
 * moves to "pop". update returns the next state's name, or null to stay.
 */
public class BubbleNodeStateFloating
    extends
    BubbleNodeStateImpl
    implements TouchEvents, GestureEvents
{

  // Pop method
  private enum PopMethod
  {
    EXPAND,
    TAP
  }

  private final Random random;

  /**
   * Index 0 is the frequency and index 1 the amplitude, for this array and the collisionWobble
   * array below.
   */
  private final float[] wobbleX = new float[2];
  private final float[] wobbleY = new float[2];

  private final float[] collisionWobble = new float[2];

  private float collisionIntensity;
  private float collisionTimer;
  private float collisionDuration;

  private float iconBounceDuration;
  private float iconBounceTimer;

  private float popDuration;
  private float popTimer;

  private PointF originalScale;
  private String nextState;
  private float scaleLerpRate;

  private PointF dragOffset;

  private PointF bounceDirection;

  private SceneNode lastCollisionNode;

  /**
   * Countdown in elapsedTime units. While it is above zero, edge checks, node checks and direction
   * wobble are all skipped.
   */
  private float bounceGraceTime;

  private final float offsetDivisor;

  private boolean invertedYAxis;
  private boolean invertedXAxis;

  // Settings for direction
  private final float[] angleChanges = new float[3];
  /**
   * Not set in the constructor, so it is 0 unless "floatingAngleChangeTime" is given. With an
   * interval of 0, a new angle offset is drawn on every frame.
   */
  private float angleChangeTime;
  private float angleChangeInterval;
  private float angleOffset;
  private float angleTimer;
  private float speedDampen;

  private PopMethod popMethod;


  private boolean angleChangeEnabled;

  private boolean directionChanged;

  private double wobbleAngle;

  private boolean edgeCollided;

  /**
   * Created on each enter and unregistered on exit, so broadcasts reach this state only while it
   * is active.
   */
  private OfferReceiver receiver;

  /**
   * Cleared by a transaction-begin broadcast carrying another node's hash. Set again by any
   * transaction-end broadcast.
   */
  private boolean canActivate;

  private boolean touching;

  private boolean panned;

  /**
   * Holds the state through a WeakReference, so the registration does not keep the state alive.
   * Broadcasts that arrive after the state has been collected are dropped.
   */
  private class OfferReceiver extends BroadcastReceiver
  {
    private final Context context;
    private WeakReference<BubbleNodeStateFloating> owner = new WeakReference<BubbleNodeStateFloating>(null);

    public OfferReceiver(BubbleNodeStateFloating owner, Context context)
    {
      this.owner = new WeakReference<BubbleNodeStateFloating>(owner);
      this.context = context;

      // Register to get dismiss and transaction began events
      LocalBroadcastManager.getInstance(this.context).registerReceiver(this, new IntentFilter("dismissoffers"));
      LocalBroadcastManager.getInstance(this.context).registerReceiver(this, new IntentFilter("offerActivationTransactionBegin"));
      LocalBroadcastManager.getInstance(this.context).registerReceiver(this, new IntentFilter("offerActivationTransactionEnd"));
    }

    // Called when we receive a broadcast
    @Override
    public void onReceive(Context context, Intent intent)
    {
      final String action = intent.getAction();
      if (action.equals("dismissoffers"))
      {
        BubbleNodeStateFloating owner = this.owner.get();
        if (owner != null)
        {
          owner.onDismissOffers(intent);
        }
      }
      else if (action.equals("offerActivationTransactionBegin"))
      {
        BubbleNodeStateFloating owner = this.owner.get();
        if (owner != null)
        {
          owner.onTransactionBegin(intent);
        }
      }
      else if (action.equals("offerActivationTransactionEnd"))
      {
        BubbleNodeStateFloating owner = this.owner.get();
        if (owner != null)
        {
          owner.onTransactionEnd(intent);
        }
      }
    }

    // Unregisters this class from the local broadcast manager so we can get it garbage collected
    public void unregister()
    {
      // Removes all three action registrations at once. exit() calls this and then drops the
      // reference.
      LocalBroadcastManager.getInstance(this.context).unregisterReceiver(this);
    }
  }


  /**
   * Defaults only; parseProperties may override them. offsetDivisor stays 1, so scale changes
   * apply in full.
   */
  public BubbleNodeStateFloating(SceneNode owner)
  {
    super(owner);

    random = new Random();

    offsetDivisor = 1;
    invertedYAxis = false;
    invertedXAxis = false;
    popMethod = PopMethod.TAP;
    wobbleX[0] = 2.25f;// floatingWobbleXFrequency
    wobbleX[1] = 10.25f;// floatingWobbleXAmplitude
    wobbleY[0] = 4.75f;// floatingWobbleYFrequency
    wobbleY[1] = 8.75f;// floatingWobbleYAmplitude
    collisionWobble[0] = 50;// collisionToNodeFrequency
    collisionWobble[1] = 5;// collisionToNodeAmplitude

    bounceGraceTime = 1.5f;
    angleChanges[0] = 35;// floatingAngleChange
    angleChanges[1] = 15;
    angleChanges[2] = 0;
    speedDampen = 0.9f;// floatingSpeedDampen
    angleChangeEnabled = true;
    directionChanged = false;
    edgeCollided = false;
    canActivate = true;

  }

  /**
   * Each key takes effect only if present with the expected boxed type; otherwise the default is
   * kept. "floatingPopMethod" must be a PopMethod value, not its name as a string.
   */
  @Override
  public void parseProperties(HashMap<String, Object> properties)
  {
    // [floatingPopMethod] instance of PopMethod
    Object value = properties.get("floatingPopMethod");
    if ((value != null) && (value instanceof PopMethod))
    {
      this.popMethod = (PopMethod)value;
    }

    // [floatingWobbleXFrequency] instance of java.lang.Float
    value = properties.get("floatingWobbleXFrequency");
    if ((value != null) && (value instanceof Float))
    {
      this.wobbleX[0] = (Float)value;
    }

    // [floatingWobbleXAmplitude] instance of java.lang.Float
    value = properties.get("floatingWobbleXAmplitude");
    if ((value != null) && (value instanceof Float))
    {
      this.wobbleX[1] = (Float)value;
    }

    // [floatingWobbleYFrequency] instance of java.lang.Float
    value = properties.get("floatingWobbleYFrequency");
    if ((value != null) && (value instanceof Float))
    {
      this.wobbleY[0] = (Float)value;
    }

    // [floatingWobbleYAmplitude] instance of java.lang.Float
    value = properties.get("floatingWobbleYAmplitude");
    if ((value != null) && (value instanceof Float))
    {
      this.wobbleY[1] = (Float)value;
    }

    // [collisionToNodeFrequency] instance of java.lang.Float
    value = properties.get("collisionToNodeFrequency");
    if ((value != null) && (value instanceof Float))
    {
      this.collisionWobble[0] = (Float)value;
    }

    // [collisionToNodeAmplitude] instance of java.lang.Float
    value = properties.get("collisionToNodeAmplitude");
    if ((value != null) && (value instanceof Float))
    {
      this.collisionWobble[1] = (Float)value;
    }

    // [floatingAngleChangeEnabled] instance of java.lang.Boolean
    value = properties.get("floatingAngleChangeEnabled");
    if ((value != null) && (value instanceof Boolean))
    {
      this.angleChangeEnabled = ((Boolean)value).booleanValue();
    }

    // [floatingAngleChange] instance of java.lang.Float
    value = properties.get("floatingAngleChange");
    if ((value != null) && (value instanceof Float))
    {
      this.angleChanges[0] = (Float)value;
    }

    // [floatingAngleChangeTime] instance of java.lang.Float
    value = properties.get("floatingAngleChangeTime");
    if ((value != null) && (value instanceof Float))
    {
      this.angleChangeTime = (Float)value;
    }

    // [floatingSpeedDampen] instance of java.lang.Float
    value = properties.get("floatingSpeedDampen");
    if ((value != null) && (value instanceof Float))
    {
      this.speedDampen = (Float)value;
    }
  }

  /**
   * Resets everything used per visit. The 1.5 grace time restarts on every entry, so a bubble
   * placed outside the bounds can move in without being flipped back.
   */
  @Override
  public void enter()
  {
    OffersLog.d("Bubble-FloatingState", "Enter");

    // Set up defaults and initial states
    touching = false;
    panned = false;
    nextState = null;
    SceneNode r = this.ownerNode();
    if (r != null)
    {
      // Allow collision changes while floating
      r.setAllowCollisionChanges(true);
    }
    wobbleAngle = 0;
    scaleLerpRate = 0.05f;
    collisionIntensity = 0;
    collisionTimer = 0;
    collisionDuration = 0;
    iconBounceDuration = 0;
    iconBounceTimer = 0;
    popDuration = 0;
    popTimer = 0;
    bounceDirection = new PointF(0, 0);

    lastCollisionNode = null;

    angleTimer = 0f;

    angleChangeInterval = 0;
    directionChanged = false;

    edgeCollided = false;

    bounceGraceTime = 1.5f;
    canActivate = true;

    // Clear out old state
    clearState();

    if (r != null)
    {
      // Register ourselfs with the broadcast manager so that we can listen out for offer related events
      receiver = new OfferReceiver(this, r.getContext());
    }
  }

  @Override
  public void exit()
  {
    SceneNode r = this.ownerNode();
    if (r != null)
    {
      if (r instanceof BubbleNode)
      {
        // Turn off the icon bounce
        ((BubbleNode)r).setIconOffset(new PointF(0, 0));
      }
      // Clear collision flag
      r.setAllowCollisionChanges(false);
    }
    if (receiver != null)
    {
      // Make sure to clean up after ourselfs
      receiver.unregister();
      receiver = null;
    }
  }

  private void clearState()
  {
    // Most of the time clears everything out - but in this case we want to keep the collision timer etc so that
    // collision impact can continue even when popping etc
  }


  /**
   * Takes effect on the next update, which returns "fadeoff" from then on.
   */
  private void onDismissOffers(Intent intent)
  {
    // React to a dismiss. We just perform a standard fadeoff
    this.nextState = "fadeoff";
  }

  private void onTransactionBegin(Intent intent)
  {
    SceneNode r = this.ownerNode();
    if (r != null)
    {
      // Another bubble is activating, so this one waits for the transaction to end
      int ownerHash = intent.getIntExtra("ownerhashcode", 0);
      if (ownerHash != r.hashCode())
      {
        // Turn off activation
        canActivate = false;
      }
    }
  }

  private void onTransactionEnd(Intent intent)
  {
    // Allow activations
    canActivate = true;
  }

  private void onCollided()
  {
    // Take not of the collision if you need to but in general don't worry about it!
  }

  /**
   * Collisions are off while the finger is down, and any running impact wobble stops. dragOffset
   * is reset so the fling on release uses only this touch's pan.
   */
  @Override
  public void touchesBegan(MotionEvent touchEvents, View view)
  {
    // Enter the touching state
    touching = true;
    panned = false;

    // Disable collisions
    SceneNode r = this.ownerNode();
    if (r != null)
    {
      r.setCollisionEnabled(false);
    }
    // Disable impact
    collisionIntensity = 0;
    collisionTimer = 0;
    collisionDuration = 0;

    // Restore default scale lerp
    scaleLerpRate = 0.1f;

    // Clear the drag offset
    dragOffset = new PointF(0, 0);
  }

  @Override
  public void touchesMoved(MotionEvent touchEvents, View view)
  {

  }

  @Override
  public void touchesEnded(MotionEvent touchEvents, View view)
  {
    // Check if we were panning the object
    if (panned)
    {
      // The touchpoints
      PointF start = new PointF(touchEvents.getX(), touchEvents.getY());
      PointF end = new PointF(touchEvents.getX(), touchEvents.getY());

      // The difference
      float deltaX = start.x - end.x;
      float deltaY = start.y - end.y;

      // Inverted
      if (invertedYAxis)
      {
        deltaY = -deltaY;
      }
      if (invertedXAxis)
      {
        deltaX = -deltaX;
      }

      // Add the drag offset
      deltaX = deltaX + dragOffset.x;
      deltaY = deltaY + dragOffset.y;

      // Half the speed (no extra needed)
      PointF delta = new PointF(0.5f * deltaX, 0.5f * deltaY);


      // Apply the drag offset (so we keep up with the visual position)
      applyDrag(delta);

      // Apply velocity based on the pan motion
      applyVelocity(delta);

      // Change direction after bounce
      directionChanged = true;
    }

    // Reset state
    touching = false;

    // Enable collisions
    SceneNode r = this.ownerNode();
    if (r != null)
    {
      r.setCollisionEnabled(true);
    }

    // Restore default scale lerp
    scaleLerpRate = 0.1f;

  }

  /**
   * Unlike touchesEnded, no fling is applied. panned is left as is until the next touchesBegan
   * resets it.
   */
  @Override
  public void touchesCancelled(MotionEvent touchEvents, View view)
  {
    // Reset state
    touching = false;

    // Enable collisions
    SceneNode r = this.ownerNode();
    if (r != null)
    {
      r.setCollisionEnabled(true);
    }

    // Restore default scale lerp
    scaleLerpRate = 0.1f;
  }

  /**
   * A pan moves the node straight away and keeps the delta as dragOffset for the fling on release.
   * A tap either bounces the bubble or starts activation, depending on popMethod and canActivate.
   */
  @Override
  public void gestureRecognized(GestureRecognizer recognizer)
  {
    // Check if we have a pan event
    if (recognizer instanceof PanGestureRecognizer)
    {
      // Now we know we panned on the object
      panned = true;

      // Extract the pan deltas
      PointF deltas = ((PanGestureRecognizer)recognizer).getDelta();

      // Inverted
      if (invertedYAxis)
      {
        deltas.y = -deltas.y;
      }
      if (invertedXAxis)
      {
        deltas.x = -deltas.x;
      }

      // Set the drag offset
      dragOffset = deltas;

      // Apply the visual drag (no speed added)
      applyDrag(deltas);

      // Restore default scale lerp
      scaleLerpRate = 0.1f;
    }
    // Check if we have a tap event
    else if (recognizer instanceof TapGestureRecognizer)
    {
      if (popMethod == PopMethod.EXPAND)
      {
        // Bounce as we would off the walls
        edgeCollided = true;
      }
      // We are in tap mode?
      else if (popMethod == PopMethod.TAP)
      {
        // Check if we can activate
        if (canActivate)
        {
          // Start the transaction
          SceneNode r = this.ownerNode();
          // Every floating receiver gets this broadcast, and each other node clears canActivate. The
          // pop state's exit sends the matching end broadcast.
          if (r != null)
          {
            Intent intent = new Intent("offerActivationTransactionBegin");
            intent.putExtra("ownerhashcode", r.hashCode());
            LocalBroadcastManager.getInstance(r.getContext()).sendBroadcast(intent);

            // Goto the pop state
            nextState = "pop";
          }
        }
        else
        {
          // Bounce as we would off the walls
          edgeCollided = true;
        }
      }
    }
  }

  /**
   * Moves the position only; direction and speed are untouched.
   */
  private void applyDrag(PointF pos)
  {
    // Apply the drag visually
    SceneNode r = this.ownerNode();
    if (r != null)
    {
      float x = r.position().x + pos.x;
      float y = r.position().y + pos.y;
      r.setPosition(new PointF(x, y));
    }
  }

  /**
   * The direction is set to the raw vector, not a unit vector. Speed is 30 × its length, capped at
   * 1000; a length of 40 gives 1200, which is capped to 1000.
   */
  private void applyVelocity(PointF vel)
  {
    // Set the direction of the bubble and get the length
    SceneNode r = this.ownerNode();
    if (r != null)
    {
      r.setDirection(vel);
    }
    float length = (float)Math.sqrt(vel.x * vel.x + vel.y * vel.y);

    // Set the length as the bubbles speed (times by a magic number)
    float speed = 30.0f * length;

    // No greater than 1000
    if (r != null)
    {
      r.setSpeed(Math.min(speed, 1000.0f));
    }
    ;
  }

  /**
   * While touching, the node does not move or collide, but the scale wobble and icon bounce still
   * run. nextState stays set once assigned, so every later call returns it until enter clears it.
   */
  @Override
  public String update(double elapsedTime, double nominalFactor)
  {
    // The next state defaults to null
    SceneNode r = this.ownerNode();
    if (r == null)
    {
      return null;
    }


    if (!touching)
    {
      // Get the view bounds
      Context ctx = r.getContext();
      RectF bounds = DeviceUtils.screenbounds(ctx);

      // Calculate the collisions as well
      PointF newPos = r.position();
      PointF newDir = r.direction();
      PointF velocity = r.velocity();

      PointF screenSizeScale = DeviceUtils.nominalScreenSizeScaleFactorsComparedToiOS(bounds, DeviceUtils.isRunningOnTabletDevice(ctx).booleanValue());

      float newPosX = newPos.x + velocity.x * (float)elapsedTime * screenSizeScale.x;
      float newPosY = newPos.y + velocity.y * (float)elapsedTime * screenSizeScale.y;

      // Want to calculate the collisions against the screen and other objects
      float radius = r.radius();

      // Could use this to make the edges a little softer
      float tolerence = 0.0f;

      // Are we still having our grace time?
      if (bounceGraceTime <= 0)
      {
        // Check for bounds collisions - horizontal
        if (newPosX - (radius) < (-tolerence))
        {
          // Hit horizontal left
          if (newDir.x < 0)
          {
            OffersLog.d("Bubble-FloatingState", "BOUNDSCOLLISION - HORIZONTAL");

            // Bounce off horizontal
            newDir.x = -newDir.x;

            // Collision
            edgeCollided = true;
            directionChanged = true;
          }
        }
        else if (newPosX + (radius) > (bounds.right + tolerence))
        {
          // Hit horizontal right
          if (newDir.x > 0)
          {
            OffersLog.d("Bubble-FloatingState", "BOUNDSCOLLISION - HORIZONTAL");

            // Bounce off horizontal
            newDir.x = -newDir.x;

            // Collision
            edgeCollided = true;
            directionChanged = true;
          }
        }

        // Check for bounds collisions - vertical
        if (newPosY - (radius) < (-tolerence))
        {
          // Hit vertical top
          if (newDir.y < 0)
          {
            OffersLog.d("Bubble-FloatingState", "BOUNDSCOLLISION - VERTICLE");

            // Bounce off vertical
            newDir.y = -newDir.y;

            // Collision
            edgeCollided = true;
            directionChanged = true;
          }
        }
        else if (newPosY + (radius) > (bounds.bottom + tolerence))
        {
          // Hit vertical bottom
          if (newDir.y > 0)
          {
            OffersLog.d("Bubble-FloatingState", "BOUNDSCOLLISION - VERTICLE");

            // Bounce off vertical
            newDir.y = -newDir.y;

            // Collision
            edgeCollided = true;
            directionChanged = true;
          }
        }

        // Check for a collision with a node
        SceneNode collidedWith = Scenegraph.getInstance().nodeCollision(r);
        if (collidedWith != null)
        {
          // Prevent the last object from being collided with
          if (collidedWith != lastCollisionNode)
          {
            // bounce off the node updating the direction and speed of the other
            newDir = bounceOff(collidedWith);

            // Let the collision listeners know
            onCollided();
          }
        }

        // Wobble our direction (if you want to add this)
        if (angleChangeEnabled)
        {
          newDir = wobbleDirection(newDir, elapsedTime);
        }
      }

      // Did we just collide with the edge
      if (edgeCollided)
      {
        OffersLog.d("Bubble-FloatingState", "EDGECOLLISION");

        // Start our bounce effect
        startEdgeBounce();

        // Let the collision listeners know
        onCollided();

        // Reset the flag
        edgeCollided = false;
      }

      // Update the grace time
      if (bounceGraceTime > 0)
      {
        bounceGraceTime = (float)(bounceGraceTime - elapsedTime);
      }

      // Update the node with the new visual state
      r.setDirection(newDir);
      r.setPosition(new PointF(newPosX, newPosY));

      // Also update the bubbles speed to slowly tend towards its desired speed
      float delta = (((BubbleNode)r).targetSpeed() - r.speed());
      double newSpeed = delta * (1.0 - speedDampen) * (float)nominalFactor;
      float curSpeed = r.speed();
      r.setSpeed(curSpeed + (float)(newSpeed));
    }

    // Apply our visual wobble
    applyWobble(elapsedTime, nominalFactor);

    // Apply the icon bounce if needed
    if (iconBounceTimer > 0)
    {
      // Bounce the icon
      applyIconBounce(elapsedTime);
    }

    // Return our next state or null if don't wish to change state
    return nextState;
  }

  /**
   * Returns a unit vector. The angle is measured with atan2(x, y), so sin gives x and cos gives y.
   * A node hit (intensity 1.0) uses angleChanges[2]; an edge bounce (exactly 0.6) uses
   * angleChanges[1].
   */
  private PointF wobbleDirection(PointF direction, double timeElapsed)
  {
    // Update the directions to wobble
    SceneNode r = this.ownerNode();
    if (r == null)
    {
      return direction;
    }

    // Grab our base angle
    float desiredAngleChange = angleChanges[0];

    // Check for a collision
    if (collisionIntensity > 0)
    {
      // Change the angle change factor depending on the intensity
      if (collisionIntensity > 0.6f)
      {
        desiredAngleChange = angleChanges[2];
      }
      else
      {
        desiredAngleChange = angleChanges[1];
      }
    }

    // Extract the angle from the direction
    float newAngle = (float)Math.atan2((direction.x), (direction.y));

    // Extract the speed ratio
    float speedRatio = r.speed() / ((BubbleNode)r).targetSpeed();

    // Update the angle timer
    angleTimer = (float)(angleTimer + timeElapsed);

    // Check for a direction change or the interval passing
    if (directionChanged || angleTimer > angleChangeInterval)
    {
      // Update the angle offset
      angleOffset = (float)(Math.toRadians(desiredAngleChange) * timeElapsed);

      // Is the angle offset going to change direction
      int randomCheck = random.nextInt(100);
      if (randomCheck > 50)
      {
        // Flip the offset to go in a different direction
        angleOffset = -angleOffset;
      }

      // Reset the interval timer
      angleChangeInterval = angleChangeTime / speedRatio;

      // Reset the angle offset timer when whole direction changed
      angleTimer = 0;
      directionChanged = false;
    }

    // Calculate a new angle change offset based on our speed
    newAngle += angleOffset * speedRatio;

    // Create sin and cos angle offsets
    float sinAngle = (float)Math.sin(newAngle);
    float cosAngle = (float)Math.cos(newAngle);

    // Return the new direction
    return new PointF(sinAngle, cosAngle);
  }

  /**
   * A weaker and shorter version of the node impact (0.6 for 0.5 instead of 1.0 for 0.75), with no
   * icon bounce.
   */
  private void startEdgeBounce()
  {
    // Perform the same effect as if the collision was to a node but don't make it quite as intense

    // Set the collision intensity as if we hit an object
    collisionIntensity = 0.6f;

    // Perform a slightly short bounce on the bounds
    collisionDuration = 0.5f;

    // Reset the timer to bounce (counts down while bouncing)
    collisionTimer = collisionDuration;

    // Start back at the original angle
    wobbleAngle = 0;

    // Change the scale at a faster rate during the bounce
    scaleLerpRate = 0.5f;
  }

  /**
   * deltaX/deltaY form the unit vector from the other node to this one. Each direction moves
   * halfway toward its side of that vector; example: direction (1, 0) with normal (0, 1) becomes
   * (0.5, 0.5), which is not normalised. The other node changes only if it allows collision
   * changes.
   */
  private PointF bounceOff(SceneNode involvedNode)
  {
    // Bounce off another node
    SceneNode r = this.ownerNode();
    if (r == null)
    {
      return new PointF(0, 0);
    }

    // Extract the positions
    float deltaX = r.position().x - involvedNode.position().x;
    float deltaY = r.position().y - involvedNode.position().y;

    // Normalize the X and Y (with the length)
    float length = (float)Math.sqrt(deltaX * deltaX + deltaY * deltaY);
    deltaX = deltaX / length;
    deltaY = deltaY / length;

    // Set the direction of the bubble to bounce off the other one (but only half way)
    float bounceX = r.direction().x + (deltaX - r.direction().x) * 0.5f;
    float bounceY = r.direction().y + (deltaY - r.direction().y) * 0.5f;
    PointF bounceDir = new PointF(bounceX, bounceY);

    // Set the direction of the other bubble to bounce in the other direction v half way
    bounceX = involvedNode.direction().x + (-deltaX - involvedNode.direction().x) * 0.5f;
    bounceY = involvedNode.direction().y + (-deltaY - involvedNode.direction().y) * 0.5f;
    if (involvedNode.allowCollisionChanges())
    {
      involvedNode.setDirection(new PointF(bounceX, bounceY));
    }

    // Transfer the speed between the two nodes so that one gains speed and the other looses it
    float deltaSpeed = Math.abs(r.speed() - involvedNode.speed()) * 0.5f;
    float newSpeed = involvedNode.speed() + deltaSpeed;
    if (involvedNode.allowCollisionChanges())
    {
      // No greater than 1000
      involvedNode.setSpeed(Math.min(newSpeed, 1000.0f));
    }

    // Cap the bubbles speed
    newSpeed = r.speed() - deltaSpeed;
    if (newSpeed > 1000)
    {
      // No greater than 1000
      newSpeed = 1000;
    }
    else if (newSpeed < ((BubbleNode)r).targetSpeed())
    {
      // And not less than the desired speed for the bubble
      newSpeed = ((BubbleNode)r).targetSpeed();
    }

    r.setSpeed(newSpeed);

    // Set a collision intensity for a limited time
    collisionIntensity = 1.0f;

    // Set the collision duration and reset the timer
    collisionDuration = 0.75f;
    collisionTimer = collisionDuration;

    // Change the scale at a faster rate during the bounce
    scaleLerpRate = 0.5f;

    // Icon bounce is now active
    iconBounceDuration = 1.5f;
    iconBounceTimer = iconBounceDuration;

    // Update the bouce direction for the icon
    bounceDirection = new PointF(deltaX, deltaY);

    // Set the last collision node (so we don't collide with it again until later on)
    lastCollisionNode = involvedNode;

    // Return the bounced direction
    return bounceDir;
  }

  /**
   * Three modes in priority order: collision wobble, pop growth, then idle wobble. wobbleAngle is
   * read as degrees and advances by scaleFactor each frame. originalScale must be set before the
   * first call; enter does not set it.
   */
  private void applyWobble(double timeElapsed, double scaleFactor)
  {
    // Grab a valid scenenode
    SceneNode r = this.ownerNode();
    if (r == null)
    {
      return;
    }

    // Need to calculate the scale change
    float angleRadians;
    float scaleXChange;
    float scaleYChange;

    // Apply the collision scale if needed
    if (collisionTimer > 0)
    {
      // Calculate the scale of the collision using angle, duration and intensity
      float frequency = collisionWobble[0];
      float amplitude = collisionWobble[1] * collisionIntensity;

      // Calculate the angle and scale changes
      angleRadians = (float)Math.toRadians(wobbleAngle);
      scaleXChange = (float)Math.sin(angleRadians * frequency) * amplitude;
      scaleYChange = (float)Math.sin(angleRadians * frequency) * amplitude;

      // Calculate the completion ratio as a ratio
      float ratio = 1.0f - (collisionTimer / collisionDuration);

      // Dampen the intensity at the midpoint of the collision bounce
      if (ratio > 0.5f)
      {
        // Dampen the collision as we hit the middle
        float extra = (ratio - 0.5f);
        float percent = 1.0f - extra;
        collisionIntensity = collisionIntensity * percent;
      }

      // Tick down the timer
      collisionTimer = (float)(collisionTimer - timeElapsed);
      if (collisionTimer < 0)
      {
        // Collision bounce finished
        collisionIntensity = 0f;
        collisionDuration = 0f;
        collisionTimer = collisionDuration;
        wobbleAngle = 0f;

        // Restore default scale lerp
        scaleLerpRate = 0.1f;

        // Reset the last collision node
        lastCollisionNode = null;
      }
    }
    else if (popTimer > 0)
    {
      // Slowly grow instead

      // Calculate the scale of the grow exponent
      scaleXChange = 30.0f * (1.0f - (popTimer / popDuration));
      scaleYChange = 30.0f * (1.0f - (popTimer / popDuration));

      // Tick down the timer
      popTimer = (float)(popTimer - timeElapsed);

      // Have we hit one
      if (popTimer <= 0)
      {
        // Clear the timer
        popTimer = 0;

        // Start the pop immediately
        nextState = "pop";
      }
    }
    else
    {
      // Calculate the scale wobble factors
      angleRadians = (float)Math.toRadians(wobbleAngle);
      // abs keeps the idle wobble at or above originalScale, never below it.
      scaleXChange = Math.abs((float)Math.sin(angleRadians * wobbleX[0])) * wobbleX[1];
      scaleYChange = Math.abs((float)Math.cos(angleRadians * wobbleY[0])) * wobbleY[1];
    }

    // For next time
    wobbleAngle = wobbleAngle + scaleFactor;

    // Apply the scale change (smoothly)
    PointF targetWobble = new PointF(originalScale.x + (scaleXChange / offsetDivisor), originalScale.y + (scaleYChange / offsetDivisor));

    PointF curWobble = r.scale();

    // Moves scaleLerpRate of the way to the target. The rate grows by ×1.1 per frame until it
    // reaches at least 0.9. Example: starting from 0.1 this takes 24 frames.
    float scaleX = curWobble.x + ((targetWobble.x - curWobble.x) * scaleLerpRate);
    float scaleY = curWobble.y + ((targetWobble.y - curWobble.y) * scaleLerpRate);
    if (scaleLerpRate < 0.9f)
    {
      scaleLerpRate *= 1.1f;
    }

    // Update the node scale
    r.setScale(new PointF(scaleX, scaleY));
  }

  /**
   * Offsets the icon along bounceDirection by sin(20 × timer) × 3, scaled down by timer /
   * duration. Example: timer 0.75 of 1.5 gives sin(15) × 3 × 0.5 ≈ 0.98.
   */
  private void applyIconBounce(double timeElapsed)
  {
    // Icon bounce is used to produce a bouncy bounce on the icon in the correct direction

    // Grab a valid scenenode
    SceneNode r = this.ownerNode();
    if (r == null)
    {
      return;
    }

    // Update the timer
    iconBounceTimer = (float)(iconBounceTimer - timeElapsed);

    // Calculate the y offset
    float yOffset = 20.0f * iconBounceTimer;
    yOffset = (float)Math.sin(yOffset) * 3.0f;

    // Dampen the bounce with the timer
    float dampen = iconBounceTimer / iconBounceDuration;

    // Calculate the offsets
    float xOffset = bounceDirection.x * yOffset;
    xOffset = xOffset * dampen;
    yOffset = bounceDirection.y * yOffset;
    yOffset = yOffset * dampen;

    // Apply the bounce along the direction of the bounce (something like a spring)
    if (r instanceof BubbleNode)
    {
      ((BubbleNode)r).setIconOffset(new PointF(xOffset, yOffset));
    }

    // The timer goes negative on the last frame; the offset is then cleared, so the icon ends at
    // rest.
    if (iconBounceTimer < 0)
    {
      // Clear the icon offset
      if (r instanceof BubbleNode)
      {
        ((BubbleNode)r).setIconOffset(new PointF(0, 0));
      }

      // Clear the timer
      iconBounceTimer = 0;

    }

  }

  /**
   * Baseline scale that every wobble mode adds to; must be set before update runs.
   */
  public void setOriginalScale(PointF originalScale)
  {
    // Set the original scale of the bubble
    this.originalScale = originalScale;
  }


  /**
   * Negates pan deltas and fling deltas on that axis.
   */
  public void setInvertedYAxis(boolean invert)
  {
    this.invertedYAxis = invert;
  }

  public void setInvertedXAxis(boolean invert)
  {
    this.invertedXAxis = invert;
  }

}

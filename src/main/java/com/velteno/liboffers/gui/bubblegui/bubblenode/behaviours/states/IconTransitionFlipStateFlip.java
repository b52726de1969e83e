package com.velteno.liboffers.gui.bubblegui.bubblenode.behaviours.states;

import android.graphics.PointF;

import com.velteno.liboffers.gui.bubblegui.bubblenode.opengl.BubbleNodeOpenGLImpl;
import com.velteno.liboffers.gui.misc.State;
import com.velteno.liboffers.gui.renderer.opengl.SpriteArrayOpenGLImpl;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/*
	
	Flips through an images array
	
*/
public class IconTransitionFlipStateFlip implements State
{
	// Angle to move per frame
	private final float flipAngle;
	// Amount rotated in the current transition so far
	private float accumulatedAngle;
	// Has icon been flipped
	private boolean flipped;
	
	// Who we are acting on
	private final WeakReference<Object> target;
	
	public IconTransitionFlipStateFlip(Object targetObject)
	{
		target = new WeakReference<Object>(targetObject);
		
		// This is π radians per second of deltaTime, so a full 180° flip takes about one second.
		flipAngle = (float)Math.toRadians(180d);
	}
	
	// Update
	public String update(double deltaTime, double nominalTimestepFactor)
	{
		String exitState = null;
		
		Object returned = target.get();
		if(returned instanceof BubbleNodeOpenGLImpl)
		{
			BubbleNodeOpenGLImpl bubble = (BubbleNodeOpenGLImpl)returned;
			
			// The icon must be a SpriteArrayOpenGLImpl, or this throws ClassCastException.
			SpriteArrayOpenGLImpl iconSprite = (SpriteArrayOpenGLImpl)bubble.getIconSprite();
			
			PointF rotation = bubble.getIconRotation();
			
			// Scale angle by timestep and sin wave it
			float rotAmount = (float)Math.sin(flipAngle * (float)deltaTime);
			
			rotation.y += rotAmount;
			
			accumulatedAngle += rotAmount;
			
			// If we have gone past 90 degrees and not flipped, swap in transition to idle source
			if(!flipped && (Math.toRadians(90d) - accumulatedAngle) < 0d)
			{
				// Fix above threshold to 1
				iconSprite.spriteObjectAtIndex(1).setAlphaMultiplier(1f);
				
				// Remove idle
				iconSprite.dettachSpriteAtIndex(0);
				// Invert rotation by one half turn
				rotation.y -= Math.toRadians(180d);
				
				// Set new index
				bubble.setIconIndex(bubble.getNextIconIndex());
				
				flipped = true;
			}
			
			bubble.setIconRotation(rotation);
			
			// Check to see if over angle
			boolean finished = (Math.toRadians(180d) - accumulatedAngle) < 0d;
			
			// Finished transitioning
			if(finished)
			{
				// Reset rotation
				bubble.setIconRotation(new PointF(0f, 0f));
				// Flag non transition
				bubble.setInTransition(false);
				
				// Reset
				exitState = "idle";
			}
		}
		
		return exitState;
	}

	/**
	 * Both fields must reset before each flip, or the swap and the finish test would fire at once.
	 */
	public void enter()
	{
		accumulatedAngle = 0f;
		flipped = false;
	}

	// Parse parameter dictionary for initialising data
	public void parseProperties(HashMap<String, Object> properties)
	{

	}

	public void exit()
	{
		
	}
}

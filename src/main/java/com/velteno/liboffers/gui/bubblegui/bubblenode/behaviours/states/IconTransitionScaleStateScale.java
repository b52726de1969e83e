package com.velteno.liboffers.gui.bubblegui.bubblenode.behaviours.states;

import android.graphics.PointF;

import com.velteno.liboffers.gui.bubblegui.bubblenode.opengl.BubbleNodeOpenGLImpl;
import com.velteno.liboffers.gui.misc.State;
import com.velteno.liboffers.gui.renderer.opengl.SpriteArrayOpenGLImpl;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/*
	
	Scales through an images array
	
*/
public class IconTransitionScaleStateScale implements State
{
	// Step of the scale down / up action
	private float scaleStep;
	// Has scaled down at least once
	private boolean reversed;
	
	private final WeakReference<Object> target;
	
	public IconTransitionScaleStateScale(Object targetObject)
	{		
		target = new WeakReference<Object>(targetObject);
		
		// Default scale step
		scaleStep = -4f;
	}
	
	public void enter()
	{
		reversed = false;
		// The step is a fixed 4 units per update and ignores deltaTime, so the speed follows the
		// frame rate.
		scaleStep = -4f;
	}
	
	/**
	 * Restores the original scale, releases the lock and clears the transition flag that
	 * IconTransitionScaleStateIdle set.
	 */
	public void exit()
	{
		Object returned = target.get();
		if(returned instanceof BubbleNodeOpenGLImpl)
		{
			BubbleNodeOpenGLImpl bubble = (BubbleNodeOpenGLImpl)returned;
			
			bubble.setIconScaleLocked(false);
			bubble.setIconScale(bubble.getOriginalIconScale());
			bubble.setInTransition(false);
		}
	}
	
	// Parse parameter dictionary for initialising data
	public void parseProperties(HashMap<String, Object> properties)
	{

	}
	
	public String update(double deltaTime, double nominalTimestepFactor)
	{
		String exitState = null;
		Object returned = target.get();
		if(returned instanceof BubbleNodeOpenGLImpl)
		{
			BubbleNodeOpenGLImpl bubble = (BubbleNodeOpenGLImpl)returned;
			
			// Reference to sprite collection
			SpriteArrayOpenGLImpl iconSprite = (SpriteArrayOpenGLImpl)bubble.getIconSprite();
			// Reference to scale
			PointF scale = bubble.getIconScale();
			// Reference to default scale
			PointF defaultScale = bubble.getOriginalIconScale();
			
			// Scale down and up
			scale.x += scaleStep;
			scale.y += scaleStep;
			
			// threshold is 4. Below it, one more downward step would take the scale to zero or
			// below.
			float threshold = Math.abs(scaleStep);
			
			boolean finished = false;
			
			// If we have not yet been reversed
			if(!reversed)
			{
				// If scaled down
				if(scale.x < threshold)
				{
					// Fix above threshold to 1
					iconSprite.spriteObjectAtIndex(1).setAlphaMultiplier(1f);
					
					// Remove idle
					iconSprite.dettachSpriteAtIndex(0);
					// Invert direction
					scaleStep = -scaleStep;
					
					// Set new index
					bubble.setIconIndex(bubble.getNextIconIndex());
					
					reversed = true;
				}
				
				// Just scaled up
				scale.x = Math.max(scaleStep, scale.x);
				scale.y = Math.max(scaleStep, scale.y);
			}
			else
			{
				// Went upto original size
				if(scale.x > defaultScale.x)
				{
					finished = true;
					scale = defaultScale;
				}
				
				scale.x = Math.min(defaultScale.x, scale.x);
				scale.y = Math.min(defaultScale.y, scale.y);
			}
			
			bubble.setIconScale(scale);
			
			// Finished transitioning
			if(finished)
			{
				// Reset
				exitState = "idle";
			}
		}
		
		return exitState;
	}
}

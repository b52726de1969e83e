package com.velteno.liboffers.gui.bubblegui.bubblenode.behaviours.states;

import com.velteno.liboffers.gui.bubblegui.bubblenode.opengl.BubbleNodeOpenGLImpl;
import com.velteno.liboffers.gui.misc.State;
import com.velteno.liboffers.gui.renderer.opengl.SpriteArrayOpenGLImpl;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/*
	
	Checks to see if an icon is ready to flip to the next
	
*/
public class IconTransitionFlipStateIdle implements State
{
	// Current time alive
	private double elapsed;
	
	// Interval between transitions
	private final double idleTime;
	// Icon index
	private Integer imageIndex;
	
	private final WeakReference<Object> target;
	
	public IconTransitionFlipStateIdle(double seconds, Object targetObject)
	{
		idleTime = seconds;
		elapsed = 0f;
		imageIndex = 0;
		target = new WeakReference<Object>(targetObject);
	}
	
	public void enter()
	{
		elapsed = 0d;
	}
	
	public void exit()
	{
		
	}
	
	// Parse parameter dictionary for initialising data
	public void parseProperties(HashMap<String, Object> properties)
	{

	}
	
	/**
	 * Once idleTime seconds have passed, this attaches the next image and hands over to "flip".
	 * Time only accumulates while the target is alive and its icon is a SpriteArrayOpenGLImpl.
	 */
	public String update(double deltaTime, double nominalTimestepFactor)
	{
		String exitState = null;
		Object returned = target.get();
		if(returned instanceof BubbleNodeOpenGLImpl)
		{
			BubbleNodeOpenGLImpl bubble = (BubbleNodeOpenGLImpl)returned;
			
			if(bubble.getIconSprite() instanceof SpriteArrayOpenGLImpl)
			{
				elapsed += deltaTime;
				
				// elapsed resets only in enter(), so the handover repeats on every update until
				// the state is re-entered.
				if(elapsed > idleTime)
				{
					SpriteArrayOpenGLImpl icon = (SpriteArrayOpenGLImpl)bubble.getIconSprite();
						
					// The first flip goes to image 1. The index wraps to 0 at imageCount, so a
					// single image always flips back to 0.
					imageIndex = imageIndex + 1;
					// Wrap
					if(imageIndex >= icon.imageCount())
					{
						imageIndex = 0;
					}
					
					// Attach new sprite
					icon.attachSpriteFromImagesWithIndex(imageIndex, 0f);
					// Mark transition flag
					bubble.setInTransition(true);
					
					// Set next sprite index
					bubble.setNextIconIndex(imageIndex);
					
					// Change state
					exitState = "flip";
				}
			}
		}
		
		return exitState;
	}
}

package com.velteno.liboffers.gui.bubblegui.bubblenode.behaviours.states;

import com.velteno.liboffers.gui.bubblegui.bubblenode.opengl.BubbleNodeOpenGLImpl;
import com.velteno.liboffers.gui.misc.State;
import com.velteno.liboffers.gui.renderer.opengl.SpriteArrayOpenGLImpl;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/*
	
	Checks to see if an icon is ready to scale to the next
	
*/
public class IconTransitionScaleStateIdle implements State
{
	// Current time alive
	private double elapsed;
	
	// Interval between transitions
	private final double idleTime;
	// Icon index
	private Integer imageIndex;
	
	private final WeakReference<Object> target;
	
	public IconTransitionScaleStateIdle(double seconds, Object targetObject)
	{
		target = new WeakReference<Object>(targetObject);
		
		idleTime = seconds;
		elapsed = 0f;
		imageIndex = 0;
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
	 * Once idleTime seconds have passed and the scale lock is free, this attaches the next image
	 * and hands over to "transition".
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
				
				if(elapsed > idleTime)
				{
					// While the pulse behaviour holds the lock, this waits with elapsed still
					// growing. The lock taken here is released in
					// IconTransitionScaleStateScale.exit.
					if(!bubble.isIconScaleLocked())
					{
						// Lock scale
						bubble.setIconScaleLocked(true);
						
						SpriteArrayOpenGLImpl icon = (SpriteArrayOpenGLImpl)bubble.getIconSprite();
						
						// The first transition goes to image 1, and the index wraps to 0 at
						// imageCount.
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
						exitState = "transition";
					}
				}
			}
		}
		
		return exitState;
	}
}

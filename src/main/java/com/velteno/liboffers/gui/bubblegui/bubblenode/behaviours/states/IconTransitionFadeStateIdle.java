package com.velteno.liboffers.gui.bubblegui.bubblenode.behaviours.states;

import com.velteno.liboffers.gui.bubblegui.bubblenode.opengl.BubbleNodeOpenGLImpl;
import com.velteno.liboffers.gui.misc.State;
import com.velteno.liboffers.gui.renderer.opengl.SpriteArrayOpenGLImpl;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/*
	
	Checks to see if an icon is ready to fade to the next
	
*/
public class IconTransitionFadeStateIdle implements State
{
	// Current time alive
	private double elapsed;
	
	// Interval between transitions
	private final double interval;
	// Icon index
	private Integer imageIndex;
	
	private final WeakReference<Object> target;
	
	public IconTransitionFadeStateIdle(double seconds, Object targetObject)
	{
		interval = seconds;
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
	 * Once interval seconds have passed, this attaches the next image and hands over to "fade".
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
				
				// elapsed is reset only in enter(), so the handover happens again on every update
				// until the state is re-entered.
				if(elapsed > interval)
				{
					SpriteArrayOpenGLImpl icon = (SpriteArrayOpenGLImpl)bubble.getIconSprite();
						
					// imageIndex starts at 0, so the first transition goes to image 1. With 3
					// images the order is 1, 2, 0, 1. With a single image it always wraps back to
					// 0.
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
					exitState = "fade";
				}
			}
		}
		
		return exitState;
	}
}

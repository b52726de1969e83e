/*
 * Idle half of an icon pulse cycle. While the weakly held target is a BubbleNodeOpenGLImpl whose
 * icon is a SpriteOpenGLImpl, each update adds frame time to a timer. Once the timer passes
 * pulseTime, update takes the bubble's icon scale lock and returns "pulse" as the next state name.
 * enter restarts the timer, and parseProperties can replace pulseTime from "cornerPulseIconTimer".
 */
package com.velteno.liboffers.gui.bubblegui.bubblenode.behaviours.states;

import com.velteno.liboffers.gui.bubblegui.bubblenode.opengl.BubbleNodeOpenGLImpl;
import com.velteno.liboffers.gui.misc.State;
import com.velteno.liboffers.gui.renderer.opengl.SpriteOpenGLImpl;
import com.velteno.liboffers.utils.OffersLog;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/*
	
	Pulses an icon over time
	
*/
public class IconPulseStateIdle implements State
{
	// Current time alive
	private double elapsed;
	
	// Time to pulse at
	private double pulseTime;
	
	// Who we are acting on
	private final WeakReference<Object> target;
	
	// Standard constructor
	public IconPulseStateIdle(double seconds, Object targetObject)
	{
		pulseTime = seconds;
		elapsed = 0f;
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
		// Pulse time
		if(properties.containsKey("cornerPulseIconTimer"))
		{
			// The value must be a Float, because any other boxed type such as Double makes this
			// cast throw ClassCastException.
			pulseTime = (Float)properties.get("cornerPulseIconTimer");
		}
		else
		{
			OffersLog.w("Offers", "WARNING: No pulse icon time found in initialisation data - using default value");
		}
	}
	
	/**
	 * Returns null to stay in this state. If the target has been collected or is another type,
	 * nothing changes.
	 */
	public String update(double deltaTime, double nominalTimestepFactor)
	{
		String exitState = null;
		
		Object returned = target.get();
		if(returned instanceof BubbleNodeOpenGLImpl)
		{
			BubbleNodeOpenGLImpl bubble = (BubbleNodeOpenGLImpl)returned;
			
			if(bubble.getIconSprite() instanceof SpriteOpenGLImpl)
			{
				elapsed += deltaTime;
				
				// The test is strict, so with pulseTime 2 and 0.5 s frames it fires on the fifth
				// frame (2.5), not the fourth (2.0).
				if(elapsed > pulseTime)
				{
					// If the lock is already held, the timer keeps growing and this check is
					// retried every frame, so the state exits on the first frame the lock is free.
					if(!bubble.isIconScaleLocked())
					{
						bubble.setIconScaleLocked(true);
						exitState = "pulse";
					}
				}
			}
		}
		
		return exitState;
	}
}

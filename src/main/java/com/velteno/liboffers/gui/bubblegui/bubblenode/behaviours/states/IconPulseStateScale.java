/*
 * Scale half of the pulse cycle. Each update adds an absolute-sine offset to the bubble's original
 * icon scale, so the icon swells and shrinks pulseCount times. After that it restores the original
 * scale and returns "idle". exit releases the scale lock taken by the idle state and restores the
 * original scale again, so both paths out leave the icon at its original size. Time advances by
 * nominalTimestepFactor, not deltaTime.
 */
package com.velteno.liboffers.gui.bubblegui.bubblenode.behaviours.states;

import android.graphics.PointF;

import com.velteno.liboffers.gui.bubblegui.bubblenode.opengl.BubbleNodeOpenGLImpl;
import com.velteno.liboffers.gui.misc.State;
import com.velteno.liboffers.utils.OffersLog;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/*
	
	Pulses an icon
	
*/
public class IconPulseStateScale implements State
{
	private double elapsed;
	
	private Integer pulseCount;
	
	private final WeakReference<Object> target;
	
	private void reset()
	{
	
	}
	
	public IconPulseStateScale(Object targetObject)
	{		
		target = new WeakReference<Object>(targetObject);
		
		// Default count
		pulseCount = 2;
	}
	
	public void enter()
	{
		elapsed = 0f;
		
		reset();
	}
	
	public void exit()
	{
		Object returned = target.get();
		if(returned instanceof BubbleNodeOpenGLImpl)
		{
			BubbleNodeOpenGLImpl bubble = (BubbleNodeOpenGLImpl)returned;
			bubble.setIconScaleLocked(false);
			bubble.setIconScale(bubble.getOriginalIconScale());
		}
	}
	
	// Parse parameter dictionary for initialising data
	public void parseProperties(HashMap<String, Object> properties)
	{
		if(properties.containsKey("cornerPulseIconCount"))
		{
			// The value must be an Integer. A null stored under this key is accepted here, but it
			// throws NullPointerException when unboxed in update.
			pulseCount = (Integer)properties.get("cornerPulseIconCount");
		}
		else
		{
			OffersLog.w("Offers", "WARNING: No pulse icon count found in initialisation data - using default value");
		}
	}
	
	public String update(double deltaTime, double nominalTimestepFactor)
	{
		String exitState = null;
		Object returned = target.get();
		if(returned instanceof BubbleNodeOpenGLImpl)
		{
			BubbleNodeOpenGLImpl bubble = (BubbleNodeOpenGLImpl)returned;
			
			PointF originalScale = bubble.getOriginalIconScale();
			PointF newScale = originalScale;
			
			float pulseScale = 4f;
	
			// elapsed is used as degrees. The factor 16 makes |sin| complete one hump every 180/16
			// = 11.25 units, with a peak offset of pulseScale (4) on both axes.
			float s = (float)Math.abs(Math.sin((float)Math.toRadians(elapsed) * 16f)) * pulseScale;
			newScale = new PointF(originalScale.x + s, originalScale.y + s);
			
			elapsed += nominalTimestepFactor;
			
			// Stop after the configured number of pulses
			if(elapsed >= 180f * pulseCount / 16f)
			{
				elapsed = 0f;
				newScale = originalScale;
				
				exitState = "idle";
			}
			
			bubble.setIconScale(newScale);
		}
		
		return exitState;
	}
}

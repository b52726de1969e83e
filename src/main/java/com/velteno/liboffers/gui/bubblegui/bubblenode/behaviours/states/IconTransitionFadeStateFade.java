package com.velteno.liboffers.gui.bubblegui.bubblenode.behaviours.states;

import android.opengl.GLES20;

import com.velteno.liboffers.gui.bubblegui.bubblenode.opengl.BubbleNodeOpenGLImpl;
import com.velteno.liboffers.gui.maths.Interpolation;
import com.velteno.liboffers.gui.misc.State;
import com.velteno.liboffers.gui.renderer.Sprite;
import com.velteno.liboffers.gui.renderer.opengl.SpriteArrayOpenGLImpl;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/*
	
	Fades through an images array
	
*/
public class IconTransitionFadeStateFade implements State
{
	// Who we are acting on
	private final WeakReference<Object> target;
	
	// Time alive
	private float elapsed;
	
	// What type of fade are we using
	public enum FadeType
	{
		LINEAR, LINEAR_OVERLAY
	}
	private final FadeType fadeType;
	
	public IconTransitionFadeStateFade(Object targetObject, FadeType type)
	{
		target = new WeakReference<Object>(targetObject);
		
		fadeType = type;
		
		elapsed = 0f;
	}
	
	public void enter()
	{
		
	}
	
	// Update
	public String update(double deltaTime, double nominalTimestepFactor)
	{
		String exitState = null;
		
		Object returned = target.get();
		if(returned instanceof BubbleNodeOpenGLImpl)
		{
			BubbleNodeOpenGLImpl bubble = (BubbleNodeOpenGLImpl)returned;
			
			// The icon must be a SpriteArrayOpenGLImpl, or this throws ClassCastException. Index 0
			// is the outgoing sprite and index 1 the incoming one.
			SpriteArrayOpenGLImpl array = (SpriteArrayOpenGLImpl)bubble.getIconSprite();
			// Fade between first and second sprite by default
			Sprite from = array.spriteObjectAtIndex(0);
			Sprite to = array.spriteObjectAtIndex(1);
			
			float fromAlpha = from.getAlphaMultiplier();
			float toAlpha = to.getAlphaMultiplier();
			
			// Animate image alpha
			if(fadeType == FadeType.LINEAR)
			{
				// Transition time
				float scale = 3f / 4f;
				
				// The fade lasts 0.75 s. For example, elapsed 0.375 gives d = 0.5, so both sprites
				// are at alpha 0.5. The clamp holds d at 1 after that.
				float d = (float)(Math.max(Math.min(elapsed / scale, 1f), 0f));
				fromAlpha = Interpolation.lerp(1f, 0f, d);
				toAlpha = Interpolation.lerp(0f, 1f, d);
			}
			else if(fadeType == FadeType.LINEAR_OVERLAY)
			{
				// Transition time
				float scale = 3f / 4f;
				
				// In overlay mode the outgoing sprite keeps its current alpha while the incoming
				// one fades in on top. The blending is set again every frame.
				from.setEnableCustomBlending(true);
				from.setBlendFactorSource(GLES20.GL_SRC_ALPHA);
				from.setBlendFactorDestination(GLES20.GL_ONE_MINUS_SRC_ALPHA);
				
				to.setEnableCustomBlending(true);
				to.setBlendFactorSource(GLES20.GL_ONE);
				to.setBlendFactorDestination(GLES20.GL_ONE_MINUS_SRC_ALPHA);
				
				float d = (float)(Math.max(Math.min(elapsed / scale, 1f), 0f));
				toAlpha = Interpolation.lerp(0f, 1f, d);
				
				// Once the incoming sprite is opaque, the outgoing one is hidden and default
				// blending is restored before it is detached below.
				if(toAlpha > 0.999f)
				{
					// Reset
					fromAlpha = 0f;
					
					from.setEnableCustomBlending(false);
					to.setEnableCustomBlending(false);
				}
			}
			
			// elapsed advances after the alphas are computed, so the first frame uses d = 0 and
			// the incoming sprite starts fully transparent.
			elapsed += deltaTime;
			
			// From is out of sight
			boolean fromFinished = false;
			// To is ready
			boolean toFinished = false;
			
			// Clamp to ends
			if(fromAlpha < 0.001f)
			{
				// Finished
				fromAlpha = 0f;
				fromFinished = true;
			}
			
			if(toAlpha > 0.999f)
			{
				// Finished
				toAlpha = 1f;
				toFinished = true;
			}
			
			// Switch icon over (set next icon index as icon at 50%)
			if(toAlpha > 0.5f)
			{
				if(bubble.getIconIndex() != bubble.getNextIconIndex())
				{
					// Set new index
					bubble.setIconIndex(bubble.getNextIconIndex());
				}
			}
			
			from.setAlphaMultiplier(fromAlpha);
			to.setAlphaMultiplier(toAlpha);
			
			// Both faded
			if(fromFinished && toFinished)
			{
				// Remove first
				array.dettachSpriteAtIndex(0);
				
				// This clears the flag set by IconTransitionFadeStateIdle.
				bubble.setInTransition(false);
				
				// Reset and exit
				elapsed = 0f;
				exitState = "idle";
			}
		}
		
		return exitState;
	}

	// Parse parameter dictionary for initialising data
	public void parseProperties(HashMap<String, Object> properties)
	{

	}

	public void exit()
	{
		
	}
}

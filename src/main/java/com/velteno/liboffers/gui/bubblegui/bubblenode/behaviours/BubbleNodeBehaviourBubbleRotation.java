package com.velteno.liboffers.gui.bubblegui.bubblenode.behaviours;

import android.graphics.PointF;

import com.velteno.liboffers.gui.bubblegui.bubblenode.opengl.BubbleNodeOpenGLImpl;
import com.velteno.liboffers.gui.misc.Behaviour;

import java.util.HashMap;

/**
 * Rotates the associated bubble based on the current speed.
 */
public class BubbleNodeBehaviourBubbleRotation implements Behaviour {
	
	//------------------------------------------------------------------------
	// Private Member Variables
	//------------------------------------------------------------------------
	
	/**
	 * The rotation frequency to apply.
	 */
	private final float frequency;

	//------------------------------------------------------------------------
	// Public Interface
	//------------------------------------------------------------------------

	/**
	 * Constructer
	 * @param frequency The speed of the rotation effect.
	 */
	public BubbleNodeBehaviourBubbleRotation(float frequency) {
		super();
		this.frequency = frequency; 
	}
	
	//------------------------------------------------------------------------
	// Behaviour Implementation
	//------------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public void parseProperties(HashMap<String, Object> properties) {
        // There are no properties needed for this behaviour.
    }
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void update(double timestep, double nominalTimestepFactor, Object node) {
        // Nodes of any other type are ignored.
        if (node instanceof BubbleNodeOpenGLImpl) {
            BubbleNodeOpenGLImpl bubbleNode = (BubbleNodeOpenGLImpl)node;

            // A targetSpeed of zero does not throw. Float division gives Infinity or NaN, and the
            // rotation then becomes NaN.
            float normalisedSpeed = bubbleNode.speed() / bubbleNode.targetSpeed();
            // The adjustment lies in [-1, 1] and is added to the current rotation on each update,
            // so it accumulates. For example, normalised speed 1, frequency 2 and time 0.785 give
            // about 1. The y rotation is reset to 0 each time.
            float rotationAdjustment = (float)Math.sin(normalisedSpeed * frequency * (float)timestep);

            // Adjust the bubblenodes rotation property.
            bubbleNode.setRotation(new PointF(bubbleNode.rotation().x + rotationAdjustment, 0.0f));
        }
	}
}

package com.velteno.liboffers.gui.bubblegui.bubblenode.behaviours;

import com.velteno.liboffers.gui.bubblegui.bubblenode.opengl.BubbleNodeOpenGLImpl;
import com.velteno.liboffers.gui.misc.Behaviour;
import com.velteno.liboffers.gui.renderer.opengl.SpriteArrayOpenGLImpl;

import java.util.HashMap;

/**
 * Triggers an effect that cycles through the icon images of the bubble when activated.
 */
public class BubbleNodeBehaviourIconTransitionSwitch implements Behaviour {

    //------------------------------------------------------------------------
    // Private Member Variables
    //------------------------------------------------------------------------

    /**
     * The period of time between icon switches.
     */
    private final double switchInterval;

    /**
     * The accumulated time since the last switch.
     */
    private double elapsedTime;

    /**
     * The index of the currently active image.
     */
    private Integer imageIndex;

    //------------------------------------------------------------------------
    // Public Interface
    //------------------------------------------------------------------------

    /**
     * Constructer
     * @param switchInterval The interval used to switch.
     */
    public BubbleNodeBehaviourIconTransitionSwitch(double switchInterval) {
        super();
        this.switchInterval = switchInterval;
        elapsedTime = 0.0;
        imageIndex = 0;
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
        if (node instanceof BubbleNodeOpenGLImpl) {
            BubbleNodeOpenGLImpl bubbleNode = (BubbleNodeOpenGLImpl)node;
            // Only icon sprites that hold several images cycle. Any other icon is left alone.
            if (bubbleNode.getIconSprite() instanceof SpriteArrayOpenGLImpl) {
                elapsedTime += timestep;

                // Check if the accumulated time has passed the switching interval.
                if (elapsedTime > switchInterval) {
                    SpriteArrayOpenGLImpl arraySprite = (SpriteArrayOpenGLImpl)bubbleNode.getIconSprite();
                    // Slot 0 holds the one visible image, so it is detached before the next image
                    // is attached.
                    arraySprite.dettachSpriteAtIndex(0);

                    // imageIndex is a boxed Integer, and the increment unboxes and reboxes it.
                    imageIndex ++;
                    // The index wraps around: with 3 images it runs 0, 1, 2, 0.
                    if (imageIndex >= arraySprite.imageCount()) {
                        imageIndex = 0;
                    }
                    arraySprite.attachSpriteFromImagesWithIndex(imageIndex, 1.0f);
                    // The timer resets to zero, so time past the interval is discarded rather than
                    // carried into the next switch.
                    elapsedTime = 0.0;
                }
            }
        }
    }
}

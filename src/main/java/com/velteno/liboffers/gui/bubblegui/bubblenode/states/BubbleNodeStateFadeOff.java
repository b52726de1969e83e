/*
 * Fades the owner bubble out by lowering its alpha multiplier on each update, and asks for the
 * "close" state once alpha reaches zero.
 */
package com.velteno.liboffers.gui.bubblegui.bubblenode.states;

import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;

public class BubbleNodeStateFadeOff extends BubbleNodeStateImpl
{
    private float fadeDuration;

    public BubbleNodeStateFadeOff(SceneNode owner)
    {
        super(owner);
    }

    @Override
    public void enter()
    {
        // Reset on every enter; at a timestep of 1/60, a bubble starting at alpha 1 takes 15
        // updates to fade.
        fadeDuration = 0.25f;
    }

    @Override
    public String update(final double timestep, final double nominalTimestepFactor)
    {
        String returnValue = null;

        final SceneNode owner = getOwner();

        if (owner != null)
        {
            // Each update subtracts timestep / 0.25 from the current alpha. For example, alpha
            // 1.0 with timestep 0.05 becomes 0.8.
            final float alpha = (float)(owner.alphaMultiplier() - (timestep / fadeDuration));

            // Clamps alpha to exactly zero before handing over; a null owner makes update return
            // null, so the state stays.
            if (alpha <= 0.0f)
            {
                owner.setAlphaMultiplier(0.0f);
                returnValue = "close"; // We can safely remove ourselves
            }
            else
            {
                owner.setAlphaMultiplier(alpha);
            }
        }

        return returnValue;
    }
}

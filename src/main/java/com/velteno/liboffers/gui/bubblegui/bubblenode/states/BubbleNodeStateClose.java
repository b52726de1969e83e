/*
 * Ends a bubble: entering broadcasts a local "closeoffer" intent carrying the owner's hashCode as
 * "ownerhashcode", and update always returns null, so this state never moves on by itself.
 */
package com.velteno.liboffers.gui.bubblegui.bubblenode.states;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;

public class BubbleNodeStateClose extends BubbleNodeStateImpl
{
    public BubbleNodeStateClose(SceneNode owner)
    {
        super(owner);
    }

    @Override
    public void enter()
    {
        final SceneNode node = getOwner();

        // With no owner nothing is sent, since both the hash code and the Context come from it.
        if (node != null)
        {
            final Intent intent = new Intent("closeoffer");
            intent.putExtra("ownerhashcode", node.hashCode());

            final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(node.getContext());
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    @Override
    public String update(final double timestep, final double nominalTimestepFactor)
    {
        // No next state
        return null;
    }
}

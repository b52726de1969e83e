/*
 * Sends a bubble off the right edge: enter points it right at speed 600, and each update moves it
 * by velocity times timestep.
 */
package com.velteno.liboffers.gui.bubblegui.bubblenode.states;

import android.graphics.PointF;
import android.graphics.RectF;

import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;
import com.velteno.liboffers.utils.DeviceUtils;

public class BubbleNodeStateSwipeOffRight extends BubbleNodeStateImpl {

	public BubbleNodeStateSwipeOffRight(SceneNode owner) {
		super(owner);
	}

	@Override
	public void enter() {
		owner().setDirection(new PointF(1,0));
		owner().setSpeed(600);
		prepareSwipe();
	}
	
	private void prepareSwipe(){
		
	}

	@Override
	public String update(double timestep, double nominalTimestepFactor) {
		RectF screenbounds = DeviceUtils.screenbounds(owner().getContext());
		
		PointF pos = owner().position();
		PointF vel = owner().velocity();
		
		float xPos = pos.x + (vel.x) * (float)timestep;
		float yPos = pos.y + (vel.y) * (float)timestep;
		float radius = owner().radius();
		
		float bubbleOffRadius = radius * 2;
		
		// With radius 50 and the right edge at 1080, close comes once xPos passes 1130; the bubble
		// is not moved on that step, and null is returned until then.
		if(xPos + radius > screenbounds.right + bubbleOffRadius) return "close";
		else {
			owner().setPosition(new PointF(xPos, yPos));
		}
		return null;
	}

}

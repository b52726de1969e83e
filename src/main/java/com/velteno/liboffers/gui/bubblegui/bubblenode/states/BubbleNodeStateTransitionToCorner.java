/*
 * Eases an offer bubble toward a corner position while letting the user tap it or drag it away.
 * enter clears the flags and broadcasts showbadgenotification with the owner's hash code and the
 * offer id, so the setters must be called first. Touch and gesture callbacks only record what
 * happened and move the bubble during a drag. update then eases the bubble and returns corner,
 * release or releasewithvelocity, or null until one of these applies.
 */
package com.velteno.liboffers.gui.bubblegui.bubblenode.states;

import android.content.Intent;
import android.graphics.PointF;
import android.support.v4.content.LocalBroadcastManager;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;

import com.velteno.liboffers.gui.interaction.TouchEvents;
import com.velteno.liboffers.gui.interaction.gestures.GestureEvents;
import com.velteno.liboffers.gui.interaction.gestures.GestureRecognizer;
import com.velteno.liboffers.gui.interaction.gestures.PanGestureRecognizer;
import com.velteno.liboffers.gui.interaction.gestures.TapGestureRecognizer;
import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;

public class BubbleNodeStateTransitionToCorner extends BubbleNodeStateImpl implements TouchEvents, GestureEvents{

	/**
	 * Once set to corner it stays set, so later updates keep returning it unless a release or a
	 * tap replaces it.
	 */
	private String transitionResult;
	private PointF targetPos;
	private String offerId;
	private boolean invertedYAxis = false;
	private boolean invertedXAxis;
	
	/**
	 * panned stops the easing toward the corner for the rest of this state; panDelta is read only
	 * after panned is true, so it is never null when read.
	 */
	private boolean panned;
	private boolean tapped;
	private boolean released;
	private PointF panDelta;

	public BubbleNodeStateTransitionToCorner(SceneNode owner) {
		super(owner);
	}

	@Override
	public void enter() {
		released = false;
		tapped = false;
		panned = false;
		transitionResult = null;
		
		Intent intent = new Intent("showbadgenotification");
		intent.putExtra("ownerhashcode", owner().hashCode());
		intent.putExtra("offerid", offerId);
		LocalBroadcastManager.getInstance(owner().getContext()).sendBroadcast(intent);
	}

	@Override
	public void touchesBegan(MotionEvent motionEvent, View view) {
		
	}

	@Override
	public void touchesMoved(MotionEvent motionEvent, View view) {
		
	}

	@Override
	public void touchesCancelled(MotionEvent motionEvent, View view) {
		
	}

	@Override
	public void touchesEnded(MotionEvent motionEvent, View view) {
		
		// Only a drag leads to a throw. Both points come from the same event, so the direction
		// terms are zero and the throw is half the last pan step: a panDelta of (20, -10) moves
		// the bubble by (10, -5) and sets that as its direction.
		if(panned){
			
			PointF lastPoint = new PointF(motionEvent.getX(), motionEvent.getY());
			PointF endPoint = new PointF(motionEvent.getX(), motionEvent.getY());
			float directionDeltaX = lastPoint.x - endPoint.x;
			float directionDeltaY = lastPoint.y - endPoint.y;
			
			if(invertedYAxis) directionDeltaY = -directionDeltaY; 
			if(invertedXAxis) directionDeltaX = -directionDeltaX; 
								
			directionDeltaX += panDelta.x;
			directionDeltaY += panDelta.y;
			
			PointF delta = new PointF(directionDeltaX * 0.5f, directionDeltaY * 0.5f);
			moveBy(delta);
			applyVelocity(delta);
			released = true;
			
		}
	}
	
	
	@Override
	public void gestureRecognized(GestureRecognizer gestureRecognizer) {
		// Each pan step moves the bubble at once by its delta, flipped on an inverted axis, and
		// keeps that delta for the throw in touchesEnded.
		if(gestureRecognizer instanceof TapGestureRecognizer){
			tapped = true;
		} else 	if(gestureRecognizer instanceof PanGestureRecognizer){
			panned = true;
			PointF delta = ((PanGestureRecognizer)gestureRecognizer).getDelta();
			if(invertedYAxis){ 
				delta.y = -delta.y;
			}
			if(invertedXAxis){
				delta.x = -delta.x;
			}
			panDelta = delta;
			moveBy(delta);
		}

	}

	@Override
	public String update(double timestep, double nominalTimestepFactor) {
		
		if(!panned){
			PointF currentPos = owner().position();
			
			// Covers 10% of the remaining distance per nominal step, and snaps to targetPos once a
			// step moves less than 0.005 on both axes.
			float newX = currentPos.x + (targetPos.x - currentPos.x) * (0.1f * (float)nominalTimestepFactor);
			float newY = currentPos.y + (targetPos.y - currentPos.y) * (0.1f * (float)nominalTimestepFactor);
			
			float diffX = Math.abs(newX - currentPos.x);
			float diffY = Math.abs(newY - currentPos.y);
			if(diffX < 0.005f && diffY < 0.005f){
				owner().setPosition(targetPos);
				transitionResult= "corner";
			} else {
				owner().setPosition(new PointF(newX, newY));
			}
		}
		
		// A release wins over a tap when both are set; either one broadcasts shownextoffer and
		// replaces an earlier corner result.
		if(released) {
			Intent intent = new Intent("shownextoffer");
			LocalBroadcastManager.getInstance(owner().getContext()).sendBroadcast(intent);
			transitionResult = "release";
		} else if(tapped) {
			Intent intent = new Intent("shownextoffer");
			LocalBroadcastManager.getInstance(owner().getContext()).sendBroadcast(intent);
			transitionResult = "releasewithvelocity";
		}
		return transitionResult;
		
		
	}
	
	private void moveBy(PointF delta){
						
		float newX = owner().position().x + delta.x;
		float newY = owner().position().y + delta.y;
		
		owner().setPosition(new PointF(newX, newY));
	}
	
	
	private void applyVelocity(PointF delta){
		
		owner().setDirection(delta);
		float scaleUp = 30.0f;
		// Speed is 30 times the length of delta, capped at 1000: a delta of (10, -5) has length
		// about 11.18 and gives about 335, and any length above about 33.3 hits the cap.
		float total = scaleUp * FloatMath.sqrt((delta.x * delta.x) + (delta.y * delta.y));
		total = Math.min(total, 1000.0f);
		owner().setSpeed(total);
		
	}
	
	/**
	 * enter reads this, so it must be set before the state is entered to reach the broadcast.
	 */
	public void setOfferId(String offerId) {
		this.offerId = offerId;
	}
	
	/**
	 * update reads this while not panned, so it must be set before the first update.
	 */
	public void setTargetPos(PointF targetPos) {
		this.targetPos = targetPos;
	}
	
	public void setInvertedYAxis(boolean invertedYAxis) {
		this.invertedYAxis = invertedYAxis;
	}
	
	public void setInvertedXAxis(boolean invertedXAxis) {
		this.invertedXAxis = invertedXAxis;	}

}

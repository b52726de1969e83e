/*
 * Shows the offer bubbles as an Android view. It creates bubble and badge nodes in the shared
 * Scenegraph singleton, fades a dim background layer in and out, and sends touches to the node
 * under the finger. offerReleased and offerRemoved change an offer count that sets a goal colour,
 * and each update call moves the shown colour a step toward it. onInterceptTouchEvent picks a node
 * on ACTION_DOWN, and the rest of that gesture goes to onTouchEvent, which feeds the
 * GestureDetector and forwards raw touches to the node until the gesture ends or is cancelled.
 * updateBubbleViewForOffer needs the telemetry handler set first, and cleanup needs the delegate
 * set first.
 */
package com.velteno.liboffers.gui.bubblegui.ui.imageview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PointF;
import android.support.v4.content.LocalBroadcastManager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.velteno.liboffers.gui.bubblegui.badgenode.imageview.BadgeNodeImageViewImpl;
import com.velteno.liboffers.gui.bubblegui.bubblenode.imageview.BubbleNodeImageViewImpl;
import com.velteno.liboffers.gui.bubblegui.ui.BubbleView;
import com.velteno.liboffers.gui.bubblegui.ui.BubbleViewController;
import com.velteno.liboffers.gui.bubblegui.ui.BubbleViewControllerBroadcastReceiver;
import com.velteno.liboffers.gui.interaction.TouchEvents;
import com.velteno.liboffers.gui.interaction.gestures.GestureEvents;
import com.velteno.liboffers.gui.interaction.gestures.PanGestureRecognizer;
import com.velteno.liboffers.gui.interaction.gestures.TapGestureRecognizer;
import com.velteno.liboffers.gui.renderer.ViewControllerDelegate;
import com.velteno.liboffers.gui.renderer.imageview.ImageViewControllerImpl;
import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;
import com.velteno.liboffers.gui.ui.scenegraph.Scenegraph;
import com.velteno.liboffers.gui.ui.scenenodes.emitternode.imageview.EmitterNodeImageViewImpl;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.partnerapi.OfferGuiTelemetryHandler;
import com.velteno.liboffers.utils.DeviceUtils;
import com.velteno.liboffers.utils.OffersLog;

import java.util.HashMap;

public class BubbleViewControllerViewImpl extends ImageViewControllerImpl implements GestureDetector.OnGestureListener, BubbleViewController {


	private GestureDetector gestureDetector;
	/**
	 * Node that receives the current gesture; selectNodeAt sets it on ACTION_DOWN and it is
	 * cleared when the gesture ends or is cancelled.
	 */
	private SceneNode touchedNode;
	private ViewControllerDelegate delegate;
	private BubbleViewControllerBroadcastReceiver broadcastReceiver;
	/**
	 * Display position given to each new bubble node and to telemetry; it starts at 0 and grows by
	 * one for each offer shown.
	 */
	private int bubbleIndex;
	/**
	 * Number of offerReleased calls minus offerRemoved calls; the layer turns on when this becomes
	 * positive and turns off only when it is back at exactly zero.
	 */
	private int activeOfferCount;
	private boolean backgroundLayerActive;
	/**
	 * Despite the names, targetBackgroundColor holds the colour actually shown on the view, and
	 * currentBackgroundColor is the goal that it is eased toward.
	 */
	private int targetBackgroundColor;
	private int currentBackgroundColor;
	private boolean colorChanging;
	/**
	 * When false, the goal colour is left alone, update does no fading and taps on empty space are
	 * not consumed; parseProperties sets it.
	 */
	private boolean layerEnabled;

	public BubbleViewControllerViewImpl(Context context) {
		super(context);
		initialise();
	}

	@Override
	public void initialise() {
		// Both colours start transparent, so no fade runs until an offer changes the goal.
		currentBackgroundColor = targetBackgroundColor = 0;
		applyBackgroundColor();
		colorChanging = false;
		layerEnabled = true;		
		gestureDetector = new GestureDetector(getContext(), this);
		bubbleIndex = 0;	
		broadcastReceiver = new BubbleViewControllerBroadcastReceiver(
				this,
				getContext());
		delegate = delegate;
	}	

	/**
	 * Only the call that finds the layer inactive dims it and broadcasts
	 * offerBackgroundLayerActive with active true; later calls only count. The goal is
	 * semi-transparent black (alpha 128 of 255), and the flag and broadcast happen even when
	 * layerEnabled is false.
	 */
	public void offerReleased(Intent intent){
		activeOfferCount++;
		
		if(activeOfferCount > 0 && !backgroundLayerActive) {
			if(layerEnabled)
				currentBackgroundColor = Color.argb(128, 0, 0, 0);
			backgroundLayerActive = true;
			Intent intent2 = new Intent("offerBackgroundLayerActive");
			intent2.putExtra("active", backgroundLayerActive);
			LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent2);
			
		}
	}
	
	/**
	 * When the count drops to exactly zero with the layer active, the goal returns to transparent
	 * 0 and active false is broadcast; a count that goes below zero never matches this test.
	 */
	public void offerRemoved(Intent intent){
		
		activeOfferCount--;
		
		if(activeOfferCount == 0 && backgroundLayerActive) {
			
			if(layerEnabled)
				currentBackgroundColor  = 0;
			backgroundLayerActive = false;
			Intent intent2 = new Intent("offerBackgroundLayerActive");
			intent2.putExtra("active", backgroundLayerActive);
			LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent2);
		}
		
	}

	@Override
	protected void update(double timestep, double nominalTimestepFactor) {
		
		// The fade advances once per call and repaints only while the shown colour still differs
		// from the goal.
		if(layerEnabled){
			colorChanging = stepBackgroundColor(timestep, nominalTimestepFactor);
			if(colorChanging) applyBackgroundColor();
		}
		
	}
	
	/**
	 * Moves the shown colour 20% of the remaining gap toward the goal per nominal step, channel by
	 * channel as 0..1 floats. It returns true while any channel differs by more than 0.001, which
	 * is smaller than one byte step, so it stops once both colours match. Example: with shown
	 * alpha 0 and goal 128 the gap is 0.502, and at factor 1 the new alpha is 0.100, which rounds
	 * to byte 26.
	 */
	private boolean stepBackgroundColor(double timestep, double nominalTimestepFactor){
		boolean changedColor = false;
		float r1 = Color.red(currentBackgroundColor) / 255.f;
		float g1 = Color.green(currentBackgroundColor) / 255.f;
		float b1 = Color.blue(currentBackgroundColor) / 255.f;
		float a1 = Color.alpha(currentBackgroundColor) / 255.f;
		
		float r2 = Color.red(targetBackgroundColor) / 255.f;
		float g2 = Color.green(targetBackgroundColor) / 255.f;
		float b2 = Color.blue(targetBackgroundColor) / 255.f;
		float a2 = Color.alpha(targetBackgroundColor) / 255.f;
		
		float r3 = r1 - r2;
		float g3 = g1 - g2;
		float b3 = b1 - b2;
		float a3 = a1 - a2;
		
		if(Math.abs(a3) > 0.001f || Math.abs(r3) > 0.001f || Math.abs(g3) > 0.001f || Math.abs(b3) > 0.001f) {
			// The step grows in proportion to nominalTimestepFactor; a factor of 5 closes the
			// whole gap in one step.
			float multiplier = 0.2f * (float)nominalTimestepFactor;
			a2 = a2 + a3 * multiplier;
			r2 = r2 + r3 * multiplier;
			g2 = g2 + g3 * multiplier;
			b2 = b2 + b3 * multiplier;
			
			int byteA = Math.round(a2 * 255.f);
			int byteR = Math.round(r2 * 255.f);
			int byteG = Math.round(g2 * 255.f);
			int byteB = Math.round(b2 * 255.f);
			
			int nextColor = Color.argb(byteA, byteR, byteG, byteB);
			// A step too small to move any channel lands on the goal directly.
			targetBackgroundColor = (nextColor == targetBackgroundColor) ? currentBackgroundColor : nextColor;
			changedColor = true;
		}
		return changedColor;
	}
	
	/**
	 * Puts the shown colour, which is kept in targetBackgroundColor, onto the view.
	 */
	private void applyBackgroundColor(){
		setBackgroundColor(targetBackgroundColor);
	}
	
	
	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		
		// Hiding the view clears both colours at once and skips the fade, so the next time it is
		// shown it starts transparent.
		if(visibility == View.GONE){
			currentBackgroundColor = targetBackgroundColor = 0;
			applyBackgroundColor();
		}
	}

	@Override
	public void addBubbleViewFromClass(
			Class<?> bubbleViewClass) {
	}

	@Override
	public void onBubbleViewAdded(BubbleView bubbleView) {

	}

	@Override
	public int numberOfBubblesActive() {
		
		@SuppressWarnings("rawtypes")
		Class aClass = BubbleNodeImageViewImpl.class;

		// Adds bubbles already in the scene to those still waiting to be created or added, so
		// offers just requested are counted before they appear.
		return Scenegraph.getInstance().numberOfNodesInSceneOfType(aClass)
		+ Scenegraph.getInstance().numberOfNodesToBeCreatedOfType(aClass)
		+ Scenegraph.getInstance().numberOfNodesToBeAddedToSceneOfType(aClass);
	}

	@Override
	public void parseProperties(HashMap<String, Object> properties) {
		
		// The cast throws ClassCastException if the value is not a Boolean; if the key is missing,
		// layerEnabled keeps its value.
		Boolean backgroundEnabledBool = (Boolean)properties.get("backgroundLayerEnabled");
		if(backgroundEnabledBool!= null){
			boolean backgroundEnabled = backgroundEnabledBool;
			if(backgroundEnabled!=layerEnabled) layerEnabled = backgroundEnabled;
		}
		
	}

	@Override
	public void updateBubbleViewForOffer(Offer offer,
			HashMap<String, Object> initialisationData) {

		// Writes into the caller's map, so the map still holds these entries after the call; the
		// new node reads its offer, parent view, index and emitter class from it.
		initialisationData.put("offerData", offer);
		initialisationData.put("parentview", this);
		initialisationData.put("index", bubbleIndex);	
		initialisationData.put("emitterClassName", EmitterNodeImageViewImpl.class.getName());
		String nodeClassName = BubbleNodeImageViewImpl.class.getName();
		Scenegraph.getInstance().createNode(nodeClassName, false, initialisationData, getContext());
		// Telemetry gets the same index as the node, before the increment, so the first offer
		// reports index 0.
		telemetryHandler.offerWasDisplayedWithIndex(offer, bubbleIndex);
		
		bubbleIndex++;
	}

	@Override
	public void cleanup() {
		super.cleanup();
		Scenegraph.releaseInstance();
		removeAllViews();
		
		// Posting delays the delegate callback to a later turn of the UI thread's message queue,
		// after cleanup has returned and the views are removed.
		post(new Runnable(){
			public void run() {
				delegate.onViewControllerCleanupComplete();				
			}
		});
		
	}

	@Override
	public void setBackgroundLayerEnabled(boolean enabled) {}

	@Override
	public boolean backgroundLayerEnabled() {return false;}

	@Override
	public void updateBadgeNotification(
			HashMap<String, Object> initialisationData) {
		
		// The caller's map is changed here too, then used to create the badge node.
		initialisationData.put("parentview", this);
		Scenegraph.getInstance().createNode(
				BadgeNodeImageViewImpl.class.getName(),
				false,
				initialisationData, 
				getContext());
		
	}

	@Override
	public void removeBadgeNotification() {
		
		// Only badge nodes already in the scene get the shutdown message; a badge still waiting to
		// be created is missed, and if there are none, nothing is sent.
		if(Scenegraph.getInstance().numberOfNodesInSceneOfType(BadgeNodeImageViewImpl.class) != 0){
			HashMap<String,Object> shutdownMessage = new HashMap<String, Object>(1);
			shutdownMessage.put("identifier", "shutdown");
			Scenegraph.getInstance().sendMessageToNodesOfType(BadgeNodeImageViewImpl.class, shutdownMessage);
		}
		
	}

	
    /**
     * Returning true takes the event away from child views and sends it to onTouchEvent; after the
     * down event, this goes on only while a node is held.
     */
    @Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean intercept = false;		
		if(ev.getAction() == MotionEvent.ACTION_DOWN) {			
			intercept = selectNodeAt(ev);
		} else if(touchedNode!=null){
			intercept = true;
		}
		return intercept;    	
	}
	
	/**
	 * If a different node is hit while another is held, it replaces the held one only when the
	 * held node also contains the point. If no node is hit, a touch on the active dim layer is
	 * consumed and broadcasts dismissoffers; every other touch passes through.
	 */
	private boolean selectNodeAt(MotionEvent ev){
		
		boolean hit = false;
		PointF point = new PointF(ev.getX(), ev.getY());
		SceneNode nodehit = Scenegraph.getInstance().pointCollision(point);
		
		if(nodehit!=null){
			if(touchedNode == null) {
				touchedNode = nodehit;	
			} else if(touchedNode != nodehit) {
				if(touchedNode.hitTest(point)){
					touchedNode = nodehit;
				}
			}
			hit = true;						
		} else if(layerEnabled){
			if(backgroundLayerActive){
				hit = true;
				
				Intent intent = new Intent("dismissoffers");
				LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
				
			}
		}
		return hit;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
	
		// The detector sees every event first, so on ACTION_UP onSingleTapUp still finds
		// touchedNode set before dispatchTouchEnded clears it.
		gestureDetector.onTouchEvent(event);
		
		if(touchedNode != null){
			switch (event.getAction()) {

			case MotionEvent.ACTION_DOWN:
				dispatchTouchBegan(event);				
				break;

			case MotionEvent.ACTION_MOVE:
				dispatchTouchMoved(event);
				break;

			case MotionEvent.ACTION_UP:
				dispatchTouchEnded(event);						
				break;

			case MotionEvent.ACTION_CANCEL:
				dispatchTouchCancelled(event);				
				break;

			}
		} else {
			return false;
		}
		return true;
	}
	
	private void dispatchTouchBegan(MotionEvent motionEvent){		
		OffersLog.d("OffersBubbleViewController", "touchesBegan: " + motionEvent.toString());
		
		if(touchedNode!=null){
			if(touchedNode instanceof TouchEvents) ((TouchEvents)touchedNode).touchesBegan(motionEvent, this);
		}
	}
	
	private void dispatchTouchMoved(MotionEvent motionEvent){
		OffersLog.d("OffersBubbleViewController", "touchesMoved: " + motionEvent.toString());
		
		if(touchedNode!=null){
			if(touchedNode instanceof TouchEvents) ((TouchEvents)touchedNode).touchesMoved(motionEvent, this);
		}		
	}
	
	private void dispatchTouchCancelled(MotionEvent motionEvent){
		OffersLog.d("OffersBubbleViewController", "touchesCancelled: " + motionEvent.toString());
		
		if(touchedNode!=null){
			if(touchedNode instanceof TouchEvents) ((TouchEvents)touchedNode).touchesCancelled(motionEvent, this);
			// Clearing the held node stops interception, so the next gesture starts with a new hit
			// test.
			touchedNode = null;
		}
	}
	
	private void dispatchTouchEnded(MotionEvent motionEvent){
		OffersLog.d("OffersBubbleViewController", "touchesEnded: " + motionEvent.toString());
		
		if(touchedNode!=null){
			if(touchedNode instanceof TouchEvents) ((TouchEvents)touchedNode).touchesEnded(motionEvent, this);
			touchedNode = null;
		}		
	}
	
	
	
	@Override
	public boolean onDown(MotionEvent event) {
		OffersLog.d("OffersBubbleViewController", "onDown: " + event.toString());
		
		return true;
	}

	@Override
	public boolean onFling(MotionEvent event1, MotionEvent event2,	float velocityX, float velocityY) {
		OffersLog.d("OffersBubbleViewController", "onFling: " + event1.toString() + event2.toString());
		
		if(touchedNode != null) {
			if(touchedNode instanceof GestureEvents){
			}
		}
		
		return true;
	}

	@Override
	public void onLongPress(MotionEvent event) {
		OffersLog.d("OffersBubbleViewController", "onLongPress: " + event.toString());
		
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		OffersLog.d("OffersBubbleViewController", "onScroll: " + e1.toString() + e2.toString());
		
		// Each scroll step reaches the node as a PanGestureRecognizer built from the down event,
		// the current event and the distance since the previous step.
		if(touchedNode != null) {
			if(touchedNode instanceof GestureEvents){
				((GestureEvents)touchedNode).gestureRecognized(new PanGestureRecognizer(e1, e2, distanceX, distanceY));
			}
		}
		
		return true;
	}

	@Override
	public void onShowPress(MotionEvent event) {
		OffersLog.d("OffersBubbleViewController", "onShowPress: " + event.toString());
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent event) {
		OffersLog.d("OffersBubbleViewController", "onSingleTapUp: " + event.toString());
		
		if(touchedNode != null) {
			if(touchedNode instanceof GestureEvents){
				((GestureEvents)touchedNode).gestureRecognized(new TapGestureRecognizer(event));
			}
		}
		return true;
	}
	
	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom) {
		
		// From API level 11 on, the base layout pass is skipped, so this override does not
		// position any children.
		if(!DeviceUtils.isRunningOnDeviceWithMinimumAPILevel(11)){
			super.onLayout(changed, left, top, right, bottom);
		}		
	}

	@Override
	public void setViewControllerDelegate(ViewControllerDelegate vcDelegate) {
		delegate = vcDelegate;		
	}
	
	/**
	 * Used by updateBubbleViewForOffer to report each offer shown; set through
	 * setTelemetryHandler.
	 */
	OfferGuiTelemetryHandler telemetryHandler;

	@Override
	public void setTelemetryHandler(OfferGuiTelemetryHandler telemetryHandler) {
    	 this.telemetryHandler = telemetryHandler;		
	}	
}

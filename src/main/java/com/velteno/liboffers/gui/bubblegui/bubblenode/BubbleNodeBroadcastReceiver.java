package com.velteno.liboffers.gui.bubblegui.bubblenode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.ref.WeakReference;

/**
 * Implements a broadcast receiver object which forwards messages received on
 * the android message bus to the BubbleNode class for processing. 
 */
public final class BubbleNodeBroadcastReceiver extends BroadcastReceiver {
	
	//------------------------------------------------------------------------
	// Private Member Variables
	//------------------------------------------------------------------------
	
	/**
	 * A weak reference to the bubble node object that is creating this object.
	 */
	private final WeakReference<BubbleNode> nodeRef;
	
	/**
	 * A reference to the android context object in which this receiver is
	 * registered.
	 */
	private final Context context;

	//------------------------------------------------------------------------
	// Public Interface
	//------------------------------------------------------------------------

	/**
	 * Constructer
	 * @param node A reference to the bubble node object that has requested this
	 * object.
	 * @param context The context in which this receiver is registered.
	 */
	public BubbleNodeBroadcastReceiver(BubbleNode node, Context context) {
		super();
		// The reference is weak so the registration does not keep the node alive. Once the node is
		// collected, messages are dropped silently. shutdown() is still needed to remove all five
		// registrations at once.
		nodeRef = new WeakReference<BubbleNode>(node);	
		this.context = context;
		
		// Register for the message bus message identifiers for this object. 
		LocalBroadcastManager.getInstance(this.context).registerReceiver(
                this, new IntentFilter("activateoffer"));
		// Each action gets its own filter on the same receiver, and onReceive() tells them apart
		// by action.
		LocalBroadcastManager.getInstance(this.context).registerReceiver(
				this, new IntentFilter("closeoffer"));
		LocalBroadcastManager.getInstance(this.context).registerReceiver(
				this, new IntentFilter("removenode"));
		LocalBroadcastManager.getInstance(this.context).registerReceiver(
                this, new IntentFilter("offerreleased"));
		LocalBroadcastManager.getInstance(this.context).registerReceiver(
                this, new IntentFilter("offerimagesupdated"));
	}
	
	//------------------------------------------------------------------------
	// BroadcastReceiver Implementation
	//------------------------------------------------------------------------
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		BubbleNode node = nodeRef.get();
		if (node != null) {
			String action = intent.getAction();
			
			// Actions arrive only through the filters registered in the constructor, so the action
			// is non-null and is one of these five.
			if (action.equals("activateoffer")) {
                node.activateOffer(intent);
			} else if (action.equals("closeoffer")) {
                node.closeOffer(intent);
			} else if (action.equals("removenode")) {
                node.removeNode(intent);
			} else if (action.equals("offerreleased")) {
                node.offerReleased(intent);
			} else if (action.equals("offerimagesupdated")) {
                node.offerImagesUpdated(intent);
            }
		}
	}
	
	//------------------------------------------------------------------------
	// Public Interface
	//------------------------------------------------------------------------
	
	/**
	 * Shuts down this object and unregister it from receiving all messages from the
	 * android message bus.
	 */
	public void shutdown()	{
		// Unregisters this object from the android message bus.
		LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
	}
}

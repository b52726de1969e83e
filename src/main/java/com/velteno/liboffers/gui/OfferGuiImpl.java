package com.velteno.liboffers.gui;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.velteno.liboffers.OfferSession.OffersCorner;
import com.velteno.liboffers.OfferSession.OffersFrameInterval;
import com.velteno.liboffers.OfferSession.OffersUpdateMethod;
import com.velteno.liboffers.gui.bubblegui.ui.BubbleView;
import com.velteno.liboffers.gui.bubblegui.ui.BubbleViewController;
import com.velteno.liboffers.gui.bubblegui.ui.opengl.BubbleViewControllerOpenGLImpl;
import com.velteno.liboffers.gui.bubblegui.ui.opengl.BubbleViewOpenGLImpl;
import com.velteno.liboffers.gui.renderer.ViewController;
import com.velteno.liboffers.gui.renderer.ViewControllerDelegate;
import com.velteno.liboffers.gui.renderer.opengl.ShaderProgramManager;
import com.velteno.liboffers.gui.renderer.opengl.TextureManager;
import com.velteno.liboffers.gui.theme.Theme;
import com.velteno.liboffers.gui.theme.ThemeManager;
import com.velteno.liboffers.gui.ui.scenegraph.Scenegraph;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;
import com.velteno.liboffers.partnerapi.OfferGui;
import com.velteno.liboffers.partnerapi.OfferGuiDeactivateListener;
import com.velteno.liboffers.partnerapi.OfferGuiSession;
import com.velteno.liboffers.partnerapi.OfferGuiTelemetryHandler;
import com.velteno.liboffers.utils.DeviceUtils;
import com.velteno.liboffers.utils.OffersLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * The Offer GUI implementation
 * 
 */
public class OfferGuiImpl implements ViewControllerDelegate, OfferGui {
	private static final String TAG = "OffersGUI";
	
	// Broadcast actions handled by the offer action receiver
	private static final String NEXT_OFFER_RECEIVE_INTENT = "shownextoffer";
	private static final String ACTIVATE_OFFER_RECEIVE_INTENT = "activateoffer";
	private static final String CLOSE_OFFER_RECEIVE_INTENT = "closeoffer";
	private static final String SHOW_BADGE_NOTIFICATION_RECEIVE_INTENT = "showbadgenotification";
	
	// Minimum delay in seconds between consecutive offer releases
	private static final double MIN_OFFER_RELEASE_DELAY = 1.1;
	
	// Delay in seconds used when releasing a corner tap offer
	private static final double CORNER_TAP_RELEASE_WINDOW = 5.0;
	
	// Default bubble properties
	private static final float DEFAULT_BUBBLE_SIZE = 128.0f;
	private static final float DEFAULT_BUBBLE_SPEED = 30.0f;
	private static final float DEFAULT_BUBBLE_RATE_Z = 4.0f;
	private static final float DEFAULT_RELEASE_SPEED = 1000.0f;
	private static final float DEFAULT_RELEASE_ANGLE = 45.0f;
	private static final float DEFAULT_ICON_SCALE = 0.65f;
	private static final Boolean DEFAULT_CORNER_PULSE_ICON_ENABLED = Boolean.TRUE;
	private static final float DEFAULT_CORNER_PULSE_ICON_TIMER = 5.0f;
	private static final int DEFAULT_CORNER_PULSE_ICON_COUNT = 2;
	private static final int DEFAULT_FLOATING_POP_METHOD = 1;
	private static final float DEFAULT_FLOAT_WOBBLE_X_AMPLITUDE = 10.25f;
	private static final float DEFAULT_FLOAT_WOBBLE_X_FREQUENCY = 2.25f;
	private static final float DEFAULT_FLOAT_WOBBLE_Y_AMPLITUDE = 8.75f;
	private static final float DEFAULT_FLOAT_WOBBLE_Y_FREQUENCY = 4.75f;
	private static final float DEFAULT_COLLISION_TO_NODE_AMPLITUDE = 5.0f;
	private static final float DEFAULT_COLLISION_TO_NODE_FREQUENCY = 50.0f;
	private static final float DEFAULT_FLOATING_SPEED_DAMPEN = 0.9f;
	private static final Boolean DEFAULT_FLOATING_ANGLE_CHANGE_ENABLED = Boolean.TRUE;
	private static final float DEFAULT_FLOATING_ANGLE_CHANGE = 35.0f;
	private static final float DEFAULT_FLOATING_ANGLE_CHANGE_TIME = 1.0f;
	
	// Reference to the context that this instance is running in
	private final Context context;
	
	// Weak reference to the OfferGuiSession subscribing to our notifications
	private WeakReference<OfferGuiSession> sessionRef = new WeakReference<OfferGuiSession>(null);
	
	// Weak reference to a listener to be notified when the Offer GUI has been deactivated
    private WeakReference<OfferGuiDeactivateListener> deactivateListenerRef = new WeakReference<OfferGuiDeactivateListener>(null);
    
	// The telemetry handler
	private OfferGuiTelemetryHandler telemetryHandler;
	
	// The configuration
	private OfferConfig config;
	
	// Receiver for the offer GUI actions
	private OfferActionReceiver actionReceiver;
	
	// The controller responsible for drawing bubbles on the screen. These can be added according to the
	// start/stop drawing messages. Note that the view itself might be added from the layout initially
	private BubbleViewController bubbleViewController;
	
	// The last corner that drawing has been started over
	private OffersCorner corner;
	
	// The current frame interval
	private OffersFrameInterval frameInterval;
	
	// The current update method
	private OffersUpdateMethod updateMethod;
	
	// Flag to indicate if a corner offer is visible or not
	private boolean cornerOfferVisible = false;
	
	// A list of the offers that have been released, with their release timestamp and delay
	private final List<HashMap<String, Object>> releasedOffers = new ArrayList<HashMap<String, Object>>();

	// The initialisation data to apply to the view controller
    private HashMap<String, Object> initialisationData;
    
    // Default number of offers that are allowed to be displayed at once
    private static final Integer DEFAULT_MAX_OFFERS = 3;
    	
    // Default number of offers that are released only with a corner tap
    private static final Integer DEFAULT_CORNER_TAP_OFFERS = 1;
    
    // Default number of offers that are automatically released
    private static final Integer DEFAULT_AUTO_RELEASED_OFFERS = 0;
	
	/**
	 * Class to handle offer specific action broadcasts
	 */
    private class OfferActionReceiver extends BroadcastReceiver {
    	// Weak reference to the offer GUI
    	private final WeakReference<OfferGuiImpl> implRef;
    	
    	// Reference to the context this receiver resides in
    	private final Context context;
    	
    	/**
    	 * Initialise a new instance of Action Receiver class
    	 * @param impl
    	 * 		OfferGuiImpl
    	 * @param context
    	 * 		Context
    	 */
        public OfferActionReceiver(OfferGuiImpl impl, Context context) {
        	// A weak reference keeps this receiver from holding the GUI in memory. Once the GUI is
        	// collected, broadcasts are ignored.
        	implRef = new WeakReference<OfferGuiImpl>(impl);
        	this.context = context;
        	
        	// Register this receiver for the types of offer action that are supported
        	LocalBroadcastManager.getInstance(this.context).registerReceiver(this, new IntentFilter(NEXT_OFFER_RECEIVE_INTENT));
        	LocalBroadcastManager.getInstance(this.context).registerReceiver(this, new IntentFilter(ACTIVATE_OFFER_RECEIVE_INTENT));
        	LocalBroadcastManager.getInstance(this.context).registerReceiver(this, new IntentFilter(CLOSE_OFFER_RECEIVE_INTENT));
        	// One receiver is registered under four filters. The single unregisterReceiver call in
        	// unregister removes all of them.
        	LocalBroadcastManager.getInstance(this.context).registerReceiver(this, new IntentFilter(SHOW_BADGE_NOTIFICATION_RECEIVE_INTENT));
        }
        
        /**
         * Called when this receiver has finished being used
         */
    	public void unregister() {
    		// Unregister receiver
    		LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    	}
    	
    	/**
    	 * Called when an offer specific action is received
    	 * @param context
    	 * 		The context that this action was received 
    	 * @param intent
    	 * 		The action the user took
    	 */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
           
            // Get the implementation
            final OfferGuiImpl guiImpl = this.implRef.get();
            // Actions other than the four registered ones fall through with no effect.
            if(guiImpl != null) {
                // Determine what action was received and call the corresponding method
            	if(action.equals(NEXT_OFFER_RECEIVE_INTENT)) {
            		guiImpl.onShowNextOffer(intent);
            	} else if(action.equals(ACTIVATE_OFFER_RECEIVE_INTENT)) {
            		guiImpl.onActivateOffer(intent);
            	} else if(action.equals(CLOSE_OFFER_RECEIVE_INTENT)) {
            		guiImpl.onCloseOffer(intent);
            	} else if(action.equals(SHOW_BADGE_NOTIFICATION_RECEIVE_INTENT)) {
            		guiImpl.onShowBadgeNotification(intent);
            	}
            }
        }
    }
    
    /**
     * Initialise a new instance of Offer Gui Impl class
     * @param context
     * 		Context to use
     */
	public OfferGuiImpl(Context context) {
		// Only the context is kept here. initialise must be called before drawing starts.
		this.context = context;
	}
    
	/**
	 * Calculate the remaining delay to wait until the smallest release delay
	 * @param smallestReleaseDelay
	 *            The smallest release delay to check for
	 * @return The remaining delay to wait until release of the offer
	 */
	private double calculateRemainingDelay(final double smallestReleaseDelay) {
		// Only the most recent entry in releasedOffers is considered, and an empty list gives 0.
		// For example, if the last offer had a 2.0 s delay, the minimum is 1.1 s and 1.5 s have
		// passed, the result is 2.0 + 1.1 - 1.5 = 1.6 s. Once 3.1 s have passed the result is 0,
		// never negative.
		double remainingDelay = 0.0;
		
		// If there are any released offers to consider
		if(this.releasedOffers.size() > 0) {
			// Get the last released offer
			final HashMap<String, Object> lastReleasedItem = this.releasedOffers.get(this.releasedOffers.size() - 1);
			
			// If there is a released offer available
			if(lastReleasedItem != null) {
				// Get the last timestamp a bubble was released
				final Date lastReleasedTs = (Date)lastReleasedItem.get("timestamp");
				// The casts rely on the record shape written by releaseNextOffer: a Date under
				// "timestamp" and a boxed Double under "delay".
				final double lastReleasedDelay = (Double)lastReleasedItem.get("delay");
				
				// Calculate the number of seconds that have elapsed since then
				final Date currentDate = new Date();
				// Elapsed time is in seconds, taken from wall-clock milliseconds.
				final double timeSinceLastReleaseSeconds = ((double)currentDate.getTime() - (double)lastReleasedTs.getTime()) / 1000.0;

				// If there is a delay determine how long is remaining
				OffersLog.d(TAG, "Time since last release: " + timeSinceLastReleaseSeconds);
				
				// Check if the time elapsed is less than this item was released for
				if(timeSinceLastReleaseSeconds > lastReleasedDelay+smallestReleaseDelay) {
					// Remaining delay is zero as we can release immediately
					remainingDelay = 0.0;
				} else {
					// There is still some remaining delay to be considered
					remainingDelay = lastReleasedDelay+smallestReleaseDelay - timeSinceLastReleaseSeconds;
				}
			}
		}
		
		// The result is 0 or more, in seconds.
		return remainingDelay;
	}

	/**
	 * Calculate the delay before automatically released bubbles can be started
	 * @param numberOfAutoReleasedBubbles
	 *				The number of auto release offers there are to consider
	 * @return The delay before auto release bubbles can be started
	 */
	private double calculateAutoReleaseDelay(final Integer numberOfAutoReleasedBubbles) {
		// Calculate the first delay for the first auto released bubble
		// This is a base duration plus the remaining time until a fuller release delay is reached
		final double firstAutoReleaseDelay = 0.5 + this.calculateRemainingDelay(MIN_OFFER_RELEASE_DELAY);
		// Releasing happens here, not only timing: each loop pass asks for one auto-release offer,
		// and each later one is spaced MIN_OFFER_RELEASE_DELAY after the one before. The first
		// starts 0.5 s after the gap the last release still needs. For example, with no pending
		// gap and 3 offers, they are asked for at 0.5, 1.6 and 2.7 s, and 3.8 is returned. That
		// returned slot is where a following corner tap offer can go. With a count of zero or less
		// nothing is released and the first delay is returned.
		double currentAutoReleaseDelay = firstAutoReleaseDelay;
		
		// For all the auto released bubbles to be calculated 
		for(int i = 0; i < numberOfAutoReleasedBubbles; ++i) {
			// Release the auto release offer
			this.releaseAutoReleaseOffer(currentAutoReleaseDelay);
			
			// Increase release delay for the next auto release offer
			currentAutoReleaseDelay += MIN_OFFER_RELEASE_DELAY;
		}
		
		// Return the total time the last auto release delay will take
		return currentAutoReleaseDelay;
	}

	// Perform cleanup on GUI view controller
	public void deactivateUiWithListener(final OfferGuiDeactivateListener listener, final boolean immediateDeactivation) {
		// Check if this GUI is already in the process of deactivating
		if(this.deactivateListenerRef == null || this.deactivateListenerRef.get() == null) {
			// A live listener reference marks a deactivation in progress, and further calls are
			// ignored until onViewControllerCleanupComplete clears it. A null listener does not
			// set this mark.
			OffersLog.d(TAG, "deactivateUiWithListener");
	
			// Save weak reference to listener to be notified when the deactivate is complete
			this.deactivateListenerRef = new WeakReference<OfferGuiDeactivateListener>(listener);
			
			// If the offer GUI action receiver exists then it can be removed and cleared
	        if(this.actionReceiver != null) {
	        	// The receiver is unregistered first, so broadcasts can no longer schedule offer
	        	// releases while the view is being torn down.
	        	this.actionReceiver.unregister();
	        	this.actionReceiver = null;
	        }
	        
	        // If there is the demand to deactivate the view controller immediately
	        if(immediateDeactivation) {
	        	// Perform the immediate deactivation. The GL thread stops with the view, so the
	        	// shared scene and caches are let go here; a later GUI starts with none of its bubbles.
	        	this.onViewControllerCleanupComplete();
	        	Scenegraph.releaseInstance();
	        	TextureManager.releaseInstance();
	        	ShaderProgramManager.releaseInstance();
	        } else {
		        // Request the view controller to perform any cleanup it needs and notify when complete
			    // so that it can be removed
				if(this.bubbleViewController != null) {
					// In the deferred path the controller is expected to call
					// onViewControllerCleanupComplete when done. With no controller, cleanup
					// completes at once.
					this.bubbleViewController.cleanup();
				} else {
					this.onViewControllerCleanupComplete();
				}
	        }
		} else {
			// Already deactivating
			OffersLog.d(TAG, "Offers GUI is already in the process of being deactivated");
		}
    }

	// Return frame interval
    public OffersFrameInterval frameInterval() {
		// Returns null before initialise has run.
		return this.frameInterval;
	}

    // Initial setup
    public void initialise(final OfferConfig config, final String themeName, final OfferGuiSession session, final OfferGuiTelemetryHandler telemetryHandler) {
        OffersLog.d(TAG, "initialise");
        
        // A GUI session is required
        if(session == null) {
        	// session and telemetryHandler are required, but config may be null. In that case the
        	// getters fall back to their DEFAULT_ values or 1.0.
        	throw new IllegalArgumentException("No GUI session");
        }
        
        // Check if a telemetry handler was specified
        if(telemetryHandler == null) {
			throw new IllegalArgumentException("No telemetry handler");
		}

        // Set theme to use
        ThemeManager.getInstance().setTheme(themeName);
        
        // Save offer configuration
        this.config = config;
        
        // Add the GUI as an observer of the state session
        this.sessionRef = new WeakReference<OfferGuiSession>(session);
        
        // Save the telemetry handler
        this.telemetryHandler = telemetryHandler;

        // No views should be drawn by default
        this.cornerOfferVisible = false;
        
        // Set initial values
        this.corner = OffersCorner.OFFERS_CORNER_BOTTOM_LEFT;
        // These start values are overwritten by startDrawingOverActivity and by restored instance
        // state.
        this.frameInterval = OffersFrameInterval.OFFERS_FRAME_INTERVAL_LOW;
        this.updateMethod = OffersUpdateMethod.TIMER;
        
        // Load configuration from the theme
        this.loadConfiguration();
    }

    // Check whether the GUI is active or not
    public boolean isUIActive() {
    	// A controller that exists but is hidden counts as inactive.
    	return (this.bubbleViewController != null && this.bubbleViewController.getVisibility() == View.VISIBLE);
	}

    // Notify that offer data has been updated
	public void offerDataUpdatedWithConfig(final OfferConfig config) {
        OffersLog.d(TAG, "offerConfigUpdated");
        
		// Update configuration
		if(config != null) {
			// Update local configuration
			this.config = config;
			
			// Update background grey layer state on the view controller
			if(this.bubbleViewController != null) {
				// Create array to pass in parameters
				final HashMap<String, Object> properties = new HashMap<String, Object>(2);
				
				// Set if background grey layer should be shown or not
				final Boolean backgroundEnabled = this.config.getGreyBackground();
				// Keys are added only for non-null config values. A missing value leaves the
				// controller's current setting unchanged.
				if(backgroundEnabled != null) {
					properties.put("backgroundLayerEnabled", backgroundEnabled);	
				}
				
				// Set if grey background layer should be shown after an offer has been released
				final Boolean enableGreyBackgroundAfterAutoRelease = this.config.getEnableGreyBackgroundAfterAutoRelease();
				if(enableGreyBackgroundAfterAutoRelease != null) {
					properties.put("enableGreyBackgroundAfterAutoRelease", enableGreyBackgroundAfterAutoRelease);
				}
				
				// Pass in properties
				this.bubbleViewController.parseProperties(properties);
			}
		}

		// Now determine if offers can be displayed with the new data
		this.determineOffersToDisplay();
	}	
	
	// Notify offer images are available
	public void offerImageDataUpdated() {
		// Determine if offers can be displayed with the newly loaded image data
		this.determineOffersToDisplay();
	}

	// Perform any re-configuration needed
	public void onConfigurationChanged(final Activity activity, final Configuration newConfiguration) {
        // do nothing
	}

	// Pause rendering
	public void onPause() {
        // Pausing does nothing until a controller exists.
        if (this.bubbleViewController != null) {
        	((ViewController)this.bubbleViewController).onPause();
        }
	}

	// Restore state
	public void onRestoreInstanceState(final Activity activity, final Bundle savedInstanceState) {
        // State is stored as enum ordinals. Reordering the constants of these enums would restore
        // different values from bundles saved earlier.
        this.corner = OffersCorner.values()[savedInstanceState.getInt("offerUICorner")];
        this.frameInterval = OffersFrameInterval.values()[savedInstanceState.getInt("offerUIFrameInterval")];
        this.updateMethod = OffersUpdateMethod.values()[savedInstanceState.getInt("offerUIUpdateMethod")];
	}

	// Resume rendering
	public void onResume() {
		// Resuming does nothing until a controller exists.
		if (this.bubbleViewController != null) {
        	((ViewController)this.bubbleViewController).onResume();
        }
	}

	// Save the state
	public void onSaveInstanceState(final Activity activity, final Bundle savedInstanceState) {
        // corner, frameInterval and updateMethod must be non-null here. initialise sets all three.
        savedInstanceState.putInt("offerUICorner", this.corner.ordinal());
        savedInstanceState.putInt("offerUIFrameInterval", this.frameInterval.ordinal());
        savedInstanceState.putInt("offerUIUpdateMethod", this.updateMethod.ordinal());
	}

	// Method for the view controller to notify this GUI that it has finished cleanup
	public void onViewControllerCleanupComplete() {
        OffersLog.d(TAG, "onViewControllerCleanupComplete");

        // Remove the view controller from where it was added
        if(this.bubbleViewController != null) {
			// The cast requires the controller to be a View.
			final ViewParent parent = ((View)this.bubbleViewController).getParent();
			
			// If possible remove this view from the parent
			if (parent instanceof ViewGroup) {
				((ViewGroup)parent).removeView((View)this.bubbleViewController);
				// The controller is forgotten only once it has been detached. If it has no
				// ViewGroup parent, it is kept but hidden, and isUIActive then reports false.
				this.bubbleViewController = null;
		    } else {
		    	// Could not remove so hide it instead
		    	this.bubbleViewController.setVisibility(View.GONE);
		    }
        }

        // Reset offer states
        this.cornerOfferVisible = false;
        
        // If the listener exists then notify the listener that the GUI has been deactivated
        if(this.deactivateListenerRef != null) {
        	// The listener may already have been collected, in which case nobody is notified.
        	final OfferGuiDeactivateListener listener = this.deactivateListenerRef.get();
            
        	if(listener != null) {
            	// The listener is called at most once, since the reference is cleared right after.
            	listener.deactivateUIComplete();	
            }
        	
        	// Clearing the reference ends the in-progress state that deactivateUiWithListener
        	// checks, so a later deactivation can run.
        	this.deactivateListenerRef = null;
        }
	}

	// Pause the drawing of the overlay without removing views
	public void pauseDrawing() {
        OffersLog.d(TAG, "pauseDrawing");

        // Request the controller to pause drawing
        if (this.bubbleViewController != null) {
        	((ViewController)this.bubbleViewController).setPaused(true);
        }
	}

	// Remove the view
	public void removeView() {
        // do nothing
	}

	// Resume the drawing of the overlay
	public void resumeDrawing() {
        OffersLog.d(TAG, "resumeDrawing");

        // Request the controller to resume drawing
        if (this.bubbleViewController != null) {
        	((ViewController)this.bubbleViewController).setPaused(false);
        }
	}

	// Change the frame interval
	public void setFrameInterval(final OffersFrameInterval newInterval) {
        // The new interval is only stored here. It reaches the view on the next
        // startDrawingOverActivity.
        this.frameInterval = newInterval;
	}

	// Change the update method
	public void setUpdateMethod(final OffersUpdateMethod newMethod) {
        // The new method is only stored here. No running controller is told of it in this class.
        this.updateMethod = newMethod;
	}

	// Start drawing over the specified activity
	public void startDrawingOverActivity(final Activity activity, final OffersCorner newCorner, final OffersFrameInterval newFrameInterval) {
        OffersLog.d(TAG, "startDrawingOverActivity");

        // Create action receiver for action broadcasts from the GUI
        if(this.actionReceiver != null) {
        	this.actionReceiver.unregister();
        }
        this.actionReceiver = new OfferActionReceiver(this, activity.getApplication());    
        
        // Save properties
        this.corner = newCorner;
        this.frameInterval = newFrameInterval;

        // Clear any bounds caches
        DeviceUtils.clearScreenBoundsCache();

        // Try to find an existing view controller that has already been customised
        this.bubbleViewController = this.findBubbleViewController(activity);
        
        // If an existing view controller could not be found then one will need to be created
        boolean addedNewViewController = false;
        // A controller declared in the activity layout is reused as it is. Only a newly created
        // one is added to the window further down.
        if (this.bubbleViewController == null) {
        	this.bubbleViewController = this.createBubbleViewController(activity);
        	addedNewViewController = true;
        }

        // Set the telemetry handler to the controller
    	this.bubbleViewController.setTelemetryHandler(this.telemetryHandler);
		
		// Register for the view controller as the delegate
		this.bubbleViewController.setViewControllerDelegate(this);
		
		// Find or create the bubble view
		final BubbleView bubbleView = this.findBubbleView(activity);
		
		// A bubble view from the layout is reused. Otherwise the controller creates an OpenGL
		// view.
		if(bubbleView != null) {
			// Alert bubble view controller so that the existing view can be configured
			this.bubbleViewController.onBubbleViewAdded(bubbleView);
		} else {
			// Create a new view
			this.bubbleViewController.addBubbleViewFromClass(BubbleViewOpenGLImpl.class);
		}
			
	    // Set the frame interval this view will display at
        ((ViewController)this.bubbleViewController).setFrameInterval(this.frameInterval);

        // If a new view controller was created, then add the new GUI view to the activity
        if (addedNewViewController) {
        	// A controller found in the layout is already in the view hierarchy. Adding it again
        	// would give it a second parent.
        	this.addViewToActivity(activity);
        }

        // Make the view visible for drawing bubble data over the activity
        this.bubbleViewController.setVisibility(View.VISIBLE);
        
		// Update the view controller grey background layer state
		// Create array to pass in parameters
		final HashMap<String, Object> properties = new HashMap<String, Object>(2);
		
		// Without a config, an empty map is passed and the controller keeps its own background
		// settings.
		if(this.config != null) {
			final Boolean backgroundEnabled = this.config.getGreyBackground();
			if(backgroundEnabled != null) {
				properties.put("backgroundLayerEnabled", backgroundEnabled);	
			}
			
			// Set if grey background layer should be shown after an offer has been released
			final Boolean enableGreyBackgroundAfterAutoRelease = this.config.getEnableGreyBackgroundAfterAutoRelease();
			// The grey background setting is sent only when the config provides it.
			if(enableGreyBackgroundAfterAutoRelease != null) {
				properties.put("enableGreyBackgroundAfterAutoRelease", enableGreyBackgroundAfterAutoRelease);
			}
		}
		
		// Pass in properties
		this.bubbleViewController.parseProperties(properties);
        
        // Determine if we should start drawing any offers after a short delay
        if(this.hasOffersAvailable()) {
        	// new Handler() binds to the looper of the calling thread, so this method must run on
        	// a thread that has one. The runnable runs about 100 ms later on that thread.
        	final Handler handler = new Handler();
        	handler.postDelayed(new Runnable() {
        	         public void run() {
        	        	 // Determine which offers should be drawn.
        	        	 OfferGuiImpl.this.determineOffersToDisplay();
        	         }
        	    }, 100);	
        }
        
        OffersLog.d(TAG, "Finished startDrawingOverActivity");
	}

	// Return the update method
	public OffersUpdateMethod updateMethod() {
		// Returns null before initialise has run.
		return this.updateMethod;
	}

    /**
	 * Method called when an activate offer intent is received
	 * 
	 * @param intent
	 *            The activate offer intent
	 */
	private void onActivateOffer(final Intent intent) {
		// After 2 seconds check if more offers should be displayed
		final Handler handler = new Handler();
    	// The handler is created on the thread that delivers the broadcast. Offers are
    	// re-evaluated 2 s after an activation.
    	handler.postDelayed(new Runnable() {
    	         public void run() {
    	        	// Determine which offers should be drawn.
    	        	OfferGuiImpl.this.determineOffersToDisplay();
    	         }
    	    }, 2000);
	}

	/**
	 * Release an offer towards the game view
	 * 
	 * @param offer
	 *            The offer to release
	 * @param introDelayTime
	 *            The intro delay time before the bubble is released
	 * @param tapToRelease
	 *            If the offer is a tap to release
	 */
	private void releaseOffer(final Offer offer, final double introDelayTime, final boolean tapToRelease) {
		try {
			OffersLog.d(TAG, "releaseOffer");

			// Copy the initialisation data
			final HashMap<String, Object> copy = new HashMap<String, Object>(this.initialisationData);

			// If the offer is tap to release then add this to the map
			if(tapToRelease) {
				// The key is added only when true, so the controller sees it as absent for
				// auto-release offers.
				copy.put("tapToRelease", tapToRelease);
			}
			
			// Add the release delay
			copy.put("introDelayTime", introDelayTime);
			
			// Add the currently active corner
			copy.put("corner", this.corner);
			
			// Add the size scale factor override
			copy.put("sizeScaleFactor", this.getBubbleSizeAdjust());
		
			// Add the corner offset scale factor override
			copy.put("cornerOffsetScaleFactor", this.getCornerOffsetScale());
			
			// Add the GUI session to the bubble data
			copy.put("guiSession", this.sessionRef.get());
			
			// Pass the telemetry handler to the controller
			copy.put("telemetryHandler", this.telemetryHandler);
			
			// Update the view controller with the offer data wrapper
			this.bubbleViewController.updateBubbleViewForOffer(offer, copy);
		} catch (Throwable error) {
			// Failures while handing the offer to the controller are only logged. The caller still
			// records the offer in releasedOffers.
			OffersLog.d(TAG, "Error when trying to release the next offer: " + error);
		}
	}
	
	/**
	 * Method to update the badge notification given a new offer has been displayed
	 * @param offerId
	 * 		The offer ID used in the bubble
	 */
	private void updateBadge(final String offerId) {
	
		// This requires bubbleViewController to be set. The badge broadcast is handled only after
		// startDrawingOverActivity has created the controller.
		int numOffersActive = this.bubbleViewController.numberOfBubblesActive();
		
		// Determine the badge value. If an offer is being displayed then bubble value would be +1
		// but if no offer is being displayed then it will only be the new offer value
		int badgeValue = (this.getMaxOffers() - numOffersActive) + 1;
		
		if (this.getRemainingNewOffers() < badgeValue)
		{
			badgeValue = this.getRemainingNewOffers();
		}
		
		if (badgeValue > 0 && !this.hasOfferBeenDisplayed(offerId))
		{
			HashMap<String, Object> params = new HashMap<String, Object>(2);
			params.put("identifier", "update");
			params.put("corner", this.corner);
			params.put("text", Integer.toString(badgeValue));
			
			// Update the offer GUI with the number of offers that still need displaying.
			this.bubbleViewController.updateBadgeNotification(params);
		}
	}
	
	/**
	 * Release the next offer that is ready
	 * @param cornerTapRelease
	 *            If the release is for a corner tap release or not
	 * @param releaseDelay
	 *            The delay for the release of the offer
	 */
	private void releaseNextOffer(final boolean cornerTapRelease, final double releaseDelay) {
		// A delay of 0 means the offer is released without waiting.
		OffersLog.d(TAG, "Releasing offer: [" + cornerTapRelease + "][" + releaseDelay + "]");

		// Find the next available offer
		final Offer nextAvailableOffer = this.findNextOffer(this.getReleasedOfferIds());

		// If there is an offer to display then release it
		if(nextAvailableOffer != null) {
			// Release the next available offer with the delay
			this.releaseOffer(nextAvailableOffer, releaseDelay, cornerTapRelease);

			// Add offer object to the released offers array
			final Date currentDate = new Date();
			// This record is read by calculateRemainingDelay (timestamp, delay) and
			// getReleasedOfferIds (offer). The keys and value types must stay in step with those
			// readers.
			final HashMap<String, Object> releasedItem = new HashMap<String, Object>(3);
			
			// Add the offer object
			releasedItem.put("offer", nextAvailableOffer);
			
			// Add the date time stamp when the delay was applied
			releasedItem.put("timestamp", currentDate);
			
			// Add the applied delay 
			releasedItem.put("delay", releaseDelay);
			
			// Add the released item to the array
			this.releasedOffers.add(releasedItem);

			// If the bubble released was a corner tap bubble then a corner offer is now visible
			if(cornerTapRelease) {
				// This stays true until the next show-next-offer broadcast or a GUI cleanup resets
				// it.
				this.cornerOfferVisible = true;
			}
		} else {
			// In this case nothing is recorded, so releasedOffers does not grow.
			OffersLog.d(TAG, "Offer data available but no offer ready for release");
		}
	}

	/**
	 * Determine if the remaining order of offers are ready for display
	 * 
	 * @param maxReadyNextOffer
	 *            The maximum number of offers allowed to be ready at once
	 * @return True if all the offers are ready and released already
	 */
	private boolean areOffersReadyInOrder(final int maxReadyNextOffer) {
		// Get a list of offers that have already been displayed
		final ArrayList<String> displayedOffers = this.getReleasedOfferIds();

		// Determine from the given released offers and already displayed offers
		return(this.sessionRef.get() != null && this.sessionRef.get().areOffersWithCountReadyInOrder(maxReadyNextOffer,
				displayedOffers));
	}

	/**
	 * Returns a boolean to determine whether an offer of a certain type can be
	 * released
	 * 
	 * @param cornerTapRelease
	 *            If the offer type is a corner tap offer
	 * @return If the offer can be released
	 */
	private boolean canReleaseOffer(final boolean cornerTapRelease) {
		// Should be able to release some offer bubbles
		boolean canReleaseOffers = true;

		// Determine how many bubbles are currently visible
		final int currentShownBubbles = this.bubbleViewController.numberOfBubblesActive();

		// If the total number of bubbles is less than the max then another one can be shown
		if(currentShownBubbles < this.getMaxOffers()) {
			// Determine if some offer data is available yet
			if(this.hasOffersAvailable()) {
				// If the release is for a corner tap offer
				if(cornerTapRelease) {
					// Determine if a corner tap offer has already been released
					if(this.cornerOfferVisible) {
						OffersLog.d(TAG, "Corner offer already visible when trying to release another corner tap offer");
						// Only one corner tap offer may be on screen at a time. Auto-release
						// offers ignore this flag.
						canReleaseOffers = false;
					}
				}
			} else {
				OffersLog.d(TAG, "No more offers to display when trying to release");
				canReleaseOffers = false;
			}
		} else {
			OffersLog.d(TAG, "Max number of offers to display reached when trying to release");
			canReleaseOffers = false;
		}

		// Returns false when the bubble limit is reached, no offer data is available, or a corner
		// tap offer is already visible.
		return canReleaseOffers;
	}

	/**
	 * Method to return the number of corner tap bubbles
	 * 
	 * @return The number of corner tap bubbles
	 */
	private int getCornerTapCount() {
		final int configCornerTapCount = (this.config != null ? this.config.getNumberOfOffersCornerTap() : DEFAULT_CORNER_TAP_OFFERS);
		// At least one corner tap offer is always used, even if the config gives zero or a
		// negative value.
		return Math.max(configCornerTapCount, 1);
	}
	
	/**
	 * Create the controller that will be used
	 * @param activity
	 * 		The activity to inspect for creating the controller with
	 * @return Bubble View Controller
	 */
	private BubbleViewController createBubbleViewController(final Activity activity)
	{	
		// The bubble view controller should be created dynamically
		final Application application = activity.getApplication();
		
		// The view uses OpenGL
		return new BubbleViewControllerOpenGLImpl(application);
	}

	/**
	 * Checks to see if a specific offer has been displayed
	 * 
	 * @param offerId
	 *            The offer ID to check if it has been displayed
	 * @return If the specific offer has been displayed
	 */
	private Boolean hasOfferBeenDisplayed(final String offerId) {
		// Returns false once the session has been collected.
		return(this.sessionRef.get() != null && this.sessionRef.get().hasOfferBeenDisplayed(offerId));
	}

	/**
	 * Release an auto release offer if possible
	 * 
	 * @param releaseDelay
	 *            The delay for the offer
	 */
	private void releaseAutoReleaseOffer(final double releaseDelay) {
		OffersLog.d(TAG, "Attempting to release auto-release offer with " + releaseDelay + " seconds delay");

		// Determine if a auto release offer can be released
		if(this.canReleaseOffer(false)) {
			// Auto releases pass false, so the one-visible-corner-offer rule is not applied to
			// them.
			this.releaseNextOffer(false, releaseDelay);
		} else {
			OffersLog.d(TAG, "Unable to release auto-release offer yet");
		}
	}

	/**
	 * Method called when a close offer intent is received
	 * 
	 * @param intent
	 *            The close offer intent
	 */
	private void onCloseOffer(final Intent intent) {
		// After 0.5 seconds check if more offers should be displayed
		final Handler handler = new Handler();
    	// Offers are re-evaluated 0.5 s after a close, so a freed slot can be refilled.
    	handler.postDelayed(new Runnable() {
    	         public void run() {
    	        	// Determine which offers should be drawn.
    	        	OfferGuiImpl.this.determineOffersToDisplay();
    	         }
    	    }, 500);
	}

	/**
	 * Return the number of auto release offers that are allowed
	 * 
	 * @return The number of offers that are auto-release. Not tap to release
	 */
	private int getAutoReleaseCount() {
		// Without a config, no offers are auto-released, so only corner tap releases happen.
		return (this.config != null ? this.config.getNumberOfOffersAutoReleased() : DEFAULT_AUTO_RELEASED_OFFERS);
	}

	/**
	 * Method to add the initial offer GUI view to the activity
	 * 
	 * @param activity
	 *            The activity to add the view to
	 */
	private void addViewToActivity(final Activity activity) {
		// Add the new GUI view to the view
		OffersLog.d(TAG, "addOfferGUIViewToActivity: " + activity.toString(), true, true);
		// FILL_PARENT in both directions makes the overlay cover the whole content area of the
		// window.
		activity.getWindow().addContentView((View)this.bubbleViewController, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
	}
	
	/**
	 * Method to show a badge notification on the bubble based on new offers remaining.
	 * Assumes there is an offer association with the bubble and it is actually in the world.
	 * @param intent
	 * 		The badge notification intent, carrying the offer ID used in the bubble
	 */
	private void onShowBadgeNotification(final Intent intent) {
		// The offer id comes from the "offerid" extra of the badge broadcast.
		updateBadge(intent.getStringExtra("offerid"));
	}
	
	/**
	 * Method called when a show next offer intent is received
	 * 
	 * @param intent
	 *            The next offer intent
	 */
	private void onShowNextOffer(final Intent intent) {
		OffersLog.d(TAG, "showNextOffer");
		
		// Clear any current badge notifications being shown
		this.clearBadgeNotification();

		// Get the number of corner tap bubbles in configuration
		int cornerTapCount = this.getCornerTapCount();

		// Determine if any offers have not been displayed
		final boolean allOffersReady = (this.isOrderEnforced() ? this.areOffersReadyInOrder(cornerTapCount) : true);

		// If all offers are ready
		if(allOffersReady) {
			// Reset corner tap notification flag
			this.cornerOfferVisible = false;

			// Release the corner tap bubble (now 1 less corner tap bubble)
			--cornerTapCount;

			// For the remaining corner tap offers work out the time increments to use for showing them
			// If there are still corner tap offers to release calculate when they will be released
			double cornerTapReleaseDelay = 0.0;
			
			// If there are still corner tap releases remaining
			if(cornerTapCount > 0) {
				// Workout the delay needed until the corner tap offers can be released
				cornerTapReleaseDelay = this.calculateAutoReleaseDelay(cornerTapCount);
			}
				
			// Release the offers with the given times
			this.releaseCornerTapOffer(cornerTapReleaseDelay);
		}
	}

	/**
	 * Release a corner tap offer if possible
	 * 
	 * @param releaseDelay
	 *            The delay for the offer
	 */
	private void releaseCornerTapOffer(final double releaseDelay) {
		OffersLog.d(TAG, "Attempting to release corner tap offer with " + releaseDelay + " seconds delay");

		// Determine if a corner tap offer can be released
		if(this.canReleaseOffer(true)) {
			// Passing true makes a successful release set cornerOfferVisible.
			this.releaseNextOffer(true, releaseDelay);
		} else {
			OffersLog.d(TAG, "Unable to release corner tap offer yet");
		}
	}

	/**
	 * Find the next offer from the given released offer ids
	 * 
	 * @param excludingReleasedOffers
	 *            The released offers ids to use
	 * 
	 * @return The next offer available, or null if none are available
	 */
	private Offer findNextOffer(final ArrayList<String> excludingReleasedOffers) {
		// Find the next offer that should be displayed
		Offer nextOffer = null;
		if (this.sessionRef.get() != null) {
			// The released ids are passed as an exclusion filter, so an offer is not picked again
			// while it is still in releasedOffers.
			nextOffer = this.sessionRef.get().nextOfferDataFromListUsingFilter(excludingReleasedOffers);
		}
		return nextOffer;
	}
	
	/**
	 * Return the number of offers that are still remaining to be shown
	 * @return Number of offers remaining
	 */
	private int getRemainingNewOffers() {
		// Returns 0 once the session has been collected.
		return this.fetchRemainingNewOffers();
	}
	
	/**
	 * Get the current scale adjustment of the bubble size
	 * @return Bubble size scale adjustment
	 */
	private float getBubbleSizeAdjust() {
		// Without a config, bubbles keep their unscaled size.
		return (this.config != null ? this.config.getBubbleSizeAdjust().floatValue() : 1.f);
	}

	/**
	 * Get the current corner offset scale
	 * @return Corner offset scale
	 */
	private float getCornerOffsetScale() {
		// Without a config, the corner offset is left unscaled.
		return (this.config != null ? this.config.getCornerPositionAdjust().floatValue() : 1.f);
	}	
	
    /**
     * Method used to load the configuration
     */
    private void loadConfiguration() {
        // Build default properties
        this.buildDefaultProperties();
        
        // Attempt to load from the active theme
        this.loadInitialisationData();
    }

    /**
	 * Find view controller in the layout that can be used
	 * @param activity
	 * 		The activity to search for a controller with
	 * @return Bubble View controller, or <code>null</code> if one was not found
	 */
	private BubbleViewController findBubbleViewController(final Activity activity)
	{
		// Starts as null so a failed lookup returns null.
		BubbleViewController bubbleViewController = null;
		
		try {
			// Determine if the view is in the current layout already with the correct ID
			final Resources activityResources = activity.getResources();
			// Ids are resolved in the application package, so a layout view must use this exact id
			// name there.
			final Context applicationContext = activity.getApplicationContext();

			// Find a view identified by VeltenoBubbleViewController in the layout
			final int identifier = activityResources.getIdentifier("VeltenoBubbleViewController", "id", applicationContext.getPackageName());
			// If the id is unknown or the view has another type, the result is null, or the
			// exception is logged and null returned. Either way a new controller is created.
			bubbleViewController = (BubbleViewController)(activity.findViewById(identifier));
		} catch (Throwable e) {
			// A failed lookup is only a warning, since a new controller is created instead.
			OffersLog.w(TAG, "Exception occurred whilst checking for ViewController in layout: " + e);
		}
		
		// Returns null when no usable controller is declared in the layout.
		return bubbleViewController;
	}
  
   
    /**
     * Find bubble view in the layout that can be used
     * @param activity
     * 		The activity to search for a controller with
     * @return Bubble view, or <code>null</code> if one cannot be found
     */
    private BubbleView findBubbleView(final Activity activity) 
    {
    	// Starts as null so a failed lookup returns null.
    	BubbleView bubbleView = null;
    	
		try {
			// Determine if the view is in the current layout already with the correct ID
			final Resources activityResources = activity.getResources();
			final Context applicationContext = activity.getApplicationContext();

			// Find a view identified by VeltenoBubbleView in the layout
			final int identifier = activityResources.getIdentifier("VeltenoBubbleView", "id", applicationContext.getPackageName());
			// Returns null when the layout has no usable bubble view. The caller then creates one
			// from BubbleViewOpenGLImpl.
			bubbleView = (BubbleView)(activity.findViewById(identifier));
		} catch (Throwable e) {
			// A failed lookup is logged and null returned, so a new view is created instead.
			OffersLog.e(TAG, "Exception occurred whilst checking for View in layout: " + e);
		}

		// Returns null when no usable bubble view is declared in the layout.
		return bubbleView;
    }

    /**
     * Populate the initialisation data from the active theme
     */
    private void loadInitialisationData() {
		// Exceptions thrown here are caught below, so a missing theme does not stop initialise.
		try {
			// Determine which initialisation file to load
			final String filePath = (DeviceUtils.isRunningOnTabletDevice(this.context) ? "data/layout-large" : "data/layout");
			final String initialisationFilename = "bubble.xml";
					
			// Load initialisation data
			this.initialisationData = this.loadHashMapFromTheme(initialisationFilename, filePath);	
		} catch(Exception e) {
			// Failed to load initialisation data
			OffersLog.e("Offers", "Failed to load initialisation data from theme with error: " + e);
		}
	}

    /**
     * Load a hash map from the current theme
     * @param filename
     * 		Filename to load 
     * @param folder
     * 		Folder to place the file path in
     * @return Hash map containing parsed data
     */
    private HashMap<String,Object> loadHashMapFromTheme(final String filename, final String folder) {
    	// Parse the file
		final Theme bundle = ThemeManager.getInstance().activeTheme();
		if(bundle != null) {
			// The folder selects the device-specific variant of the file within the active theme.
			return bundle.hashMapWithContentsOfXMLFile(filename, this.context, folder);
		}
		
		// Use of this method when there is no theme is invalid
		throw new IllegalStateException("Failed to get active bundle when trying to load offer initialisation data");
	}
    
	/**
     * Default properties for the bubble system
     */
    private void buildDefaultProperties() 
    {
    	// Capacity 26 is only a sizing hint for the properties put below. Adding more keys does
    	// not need it changed.
    	final HashMap<String, Object> props = new HashMap<String, Object>(26);
    	
		// These names are looked up in the active theme, so the theme must provide files with
		// these names.
		props.put("image", bundleResource("bubble_bg"));
		props.put("reflection", bundleResource("bubble_fg"));
		props.put("popSprayImage", bundleResource("pop_particle"));
		props.put("popSplashImage", bundleResource("pop_splash"));
		props.put("cornerHighlightImage", bundleResource("bubble_highlight"));
		// Reflections are on by default unless the theme data turns them off.
		props.put("reflectionsEnabled", true);
		
		// Build size and speed properties
		props.put("size", DEFAULT_BUBBLE_SIZE);
		props.put("speed", DEFAULT_BUBBLE_SPEED);
        props.put("rotationRateZ", DEFAULT_BUBBLE_RATE_Z);
        props.put("releaseSpeed", DEFAULT_RELEASE_SPEED);
        props.put("releaseAngle", DEFAULT_RELEASE_ANGLE);
        props.put("iconScale", DEFAULT_ICON_SCALE);
        
        // Corner pulsing state
        props.put("cornerPulseIconEnabled", DEFAULT_CORNER_PULSE_ICON_ENABLED);
        props.put("cornerPulseIconTimer", DEFAULT_CORNER_PULSE_ICON_TIMER);
        props.put("cornerPulseIconCount", DEFAULT_CORNER_PULSE_ICON_COUNT);
        
        // Build alternative pop method
        props.put("floatingPopMethod", DEFAULT_FLOATING_POP_METHOD);
        
        // Build wobble properties
        props.put("floatingWobbleXAmplitude", DEFAULT_FLOAT_WOBBLE_X_AMPLITUDE);
        props.put("floatingWobbleXFrequency", DEFAULT_FLOAT_WOBBLE_X_FREQUENCY);
        props.put("floatingWobbleYAmplitude", DEFAULT_FLOAT_WOBBLE_Y_AMPLITUDE);
        props.put("floatingWobbleYFrequency", DEFAULT_FLOAT_WOBBLE_Y_FREQUENCY);      
        props.put("collisionToNodeAmplitude", DEFAULT_COLLISION_TO_NODE_AMPLITUDE);
        props.put("collisionToNodeFrequency", DEFAULT_COLLISION_TO_NODE_FREQUENCY);
        
        // Build bubble speed dampening
        props.put("floatingSpeedDampen", DEFAULT_FLOATING_SPEED_DAMPEN);
        
        // Build angle change properties
        props.put("floatingAngleChangeEnabled", DEFAULT_FLOATING_ANGLE_CHANGE_ENABLED);
        props.put("floatingAngleChange", DEFAULT_FLOATING_ANGLE_CHANGE);
        props.put("floatingAngleChangeTime", DEFAULT_FLOATING_ANGLE_CHANGE_TIME);
        
        // These defaults stay in use only if loading from the theme fails. A successful theme load
        // replaces the whole map rather than merging into it.
        this.initialisationData = props;
    }
    
    /**
     * Method to obtain a valid resource name for offer bundles
     * @param name
     * 		Name of the resource, without the file extension
     * @return Name of the resource to load
     */
    private String bundleResource(final String name) {
    	// Resource names passed here must omit the extension, because ".png" is appended.
    	return name + ".png";
    }
    
    /**
     * Determine which offers can now be displayed. Called when new offer data is available
     * or an offer has been closed or activated
     */
	private void determineOffersToDisplay() {
		// The log tag differs from the method name, so searches should look for this text.
		OffersLog.d(TAG, "determineIfAnyOffersShouldBeDisplayed");

		// If the system is not configured yet then return until set up
		if(this.bubbleViewController != null) {	
			// The whole evaluation is wrapped so one failure does not stop later evaluations.
			try {
				// Determine which offers should be drawn, this only applies if there is room to display new offers
				if(this.bubbleViewController.numberOfBubblesActive() < this.getMaxOffers()) {
					// Determine the auto release offer delay
					int numOffersMissing = this.releasedOffers.size();
					// releasedOffers counts every offer released so far, corner tap ones included.
					// Within this class entries are only ever added. So once that count reaches
					// the configured auto release count, later passes go to the corner tap branch.
					int numAutoReleases = this.getAutoReleaseCount() - numOffersMissing; 
					if(numAutoReleases > 0) {
						// Determine if any offers have not been displayed
						final boolean allOffersReady = (this.isOrderEnforced() ? this.areOffersReadyInOrder(numAutoReleases) : true);
	
						// If all offers are ready
						if(allOffersReady) {
							// Release the auto release offers
							this.calculateAutoReleaseDelay(numAutoReleases);
							
							// Can pop the next offer, handle this the next time around the loop
		                    final Handler handler = new Handler();
		                    // Posting to the end of the queue lets this method run again after the
		                    // releases above are recorded. Releasing stops once numAutoReleases is
		                    // no longer positive, nothing was released, the bubble limit is reached,
		                    // or the session reports offers not ready.
		                    if(this.releasedOffers.size() > numOffersMissing) handler.post(new Runnable() {
		                        @Override
		                        public void run() {
		                        	// Determine if there are any more offers to display
									OfferGuiImpl.this.determineOffersToDisplay();
		                        }
		                    });
						}
					}
					else {
						// Calculate the remaining delay
						boolean allOffersReady = (this.isOrderEnforced() ? this.areOffersReadyInOrder(1) : true);
						// In order mode, the corner tap offer waits until the session reports the
						// next offer ready.
						if(allOffersReady)
						{
							// A corner tap offer waits until CORNER_TAP_RELEASE_WINDOW seconds
							// after the last release's own delay has run out. For example, if the
							// last delay was 0.5 s and 2 s have passed, the wait is 0.5 + 5 - 2 =
							// 3.5 s.
							final double delay = this.calculateRemainingDelay(CORNER_TAP_RELEASE_WINDOW);
							
							// Release the corner tap offer 				
							this.releaseCornerTapOffer(delay);
						}
					}
				} else {
					OffersLog.d(TAG, "Max number of offers to display reached");
				}
			} catch (Throwable e) {
				// Any failure here is logged and not rethrown, because this method runs from
				// posted runnables and broadcast callbacks.
				OffersLog.e(TAG, "Exception occurred when trying to determine the next offers to show: " + e);
			}
		} else {
			// Offers arriving before startDrawingOverActivity are handled on the next evaluation
			// after it runs.
			OffersLog.d(TAG, "No view controller setup when trying to determine if any bubbles should be displayed");
		}
	}

	/**
	 * Return an array of offer ids that have already been released
	 * 
	 * @return Array of offer ids
	 */
	private ArrayList<String> getReleasedOfferIds() {
		// Process all offer data objects that make up the current bubble
		final ArrayList<String> offerIds = new ArrayList<String>(this.releasedOffers.size());
		for(final HashMap<String, Object> wrapper : this.releasedOffers) {
			// Process item
			final Offer offerData = (Offer)wrapper.get("offer");
			if(offerData != null) {
				// Records whose offer is null are skipped, so the returned list can be shorter
				// than releasedOffers.
				offerIds.add(offerData.getId().toString());
			}
		}
		// The returned list is a new copy, so callers may change it freely.
		return offerIds;
	}
	
	/**
	 * Method to remove any visible badge notifications from offer bubbles
	 */
	private void clearBadgeNotification() {
		// Ask the bubble controller to clear all visible badges
		this.bubbleViewController.removeBadgeNotification();
	}

	/**
	 * Calls the session to find the remaining offers that are still required to be shown
	 * @return Number of offers remaining
	 */
	private Integer fetchRemainingNewOffers() {
		// Returns 0 when the session has been collected, which keeps badge values at zero.
		return(this.sessionRef.get() != null ? this.sessionRef.get().remainingNewOffersToDisplay() : 0);
	}
	
	/**
	 * Should the offers be displayed in a certain order
	 * 
	 * @return If the offers are displayed in order
	 */
	private boolean isOrderEnforced() {
		// Without a config, offers are not held back for ordering.
		return(this.config != null ? this.config.getEnforceOrder() : false);
	}
	
	/**
	 * Determines if there are any offers that have yet to be displayed
	 * 
	 * @return If there are any offers that have not been displayed
	 */
	private boolean hasOffersAvailable() {
		// Returns false once the session has been collected, which stops all releases in
		// canReleaseOffer.
		return(this.sessionRef.get() != null && this.sessionRef.get().offerDataAvailable());
	}

	/**
	 * Return the maximum number of offers that are allowed
	 * 
	 * @return Maximum number of offers
	 */
	private int getMaxOffers() {
		// Without a config, at most DEFAULT_MAX_OFFERS bubbles are shown at once.
		return (this.config != null ? this.config.getNumberOfOffers() : DEFAULT_MAX_OFFERS);
	}
}

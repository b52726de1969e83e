/*
 * Shows offers as animated bubbles drawn over an activity, deciding when each offer is released
 * and how. initialise rejects a missing session or telemetry handler, applies the theme and builds
 * the bubble defaults. startDrawingOverActivity then finds or creates the bubble view controller
 * and attaches it. Local broadcasts for next offer, activation, close and badge arrive through the
 * inner receiver; like config updates, most of them end in determineOffersToShow, which picks
 * between auto releases and a single corner-tap release within the config limits. Each release is
 * appended to releasedOffers, whose last entry sets the timing of the next release and whose ids
 * filter the session's next offer. Deactivation finishes only when the controller reports cleanup
 * complete, and that is when the pending listener is called.
 */
package com.velteno.liboffers.gui;

import android.app.Activity;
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
import com.velteno.liboffers.gui.theme.Theme;
import com.velteno.liboffers.gui.theme.ThemeManager;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;
import com.velteno.liboffers.partnerapi.OfferGui;
import com.velteno.liboffers.partnerapi.OfferGuiDeactivateListener;
import com.velteno.liboffers.partnerapi.OfferGuiSession;
import com.velteno.liboffers.partnerapi.OfferGuiTelemetryHandler;
import com.velteno.liboffers.utils.DeviceUtils;
import com.velteno.liboffers.utils.OffersLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Bubble-based user interface for offer sessions.
 *
 */
public class OfferGuiImpl implements ViewControllerDelegate, OfferGui {

	/**
	 * Cap on bubbles on screen, used only while config is null.
	 */
	private static final Integer defaultMaxOffers = 3;
    /**
     * Corner-tap release count, used only while config is null.
     */
    private static final Integer defaultCornerReleaseCount = 1;
    
    /**
     * Set by initialise without a null check; every config-derived getter below falls back to a
     * default while it is null.
     */
    private OfferConfig config;
		
	/**
	 * initialise gives this and the next two fields their values; startDrawingOverActivity and
	 * state restore replace them, and onSaveInstanceState stores them as ordinals.
	 */
	private OffersFrameInterval frameInterval;
	private OffersUpdateMethod updateMethodValue;
	private OffersCorner corner;
	
	/**
	 * Base property map copied for every bubble update; built from hard-coded values and then
	 * replaced wholesale by the theme XML when that load succeeds.
	 */
	private HashMap<String, Object> bubbleDefaults;	
	/**
	 * One map per released offer with keys "offer", "timestamp" and "delay" (seconds). It is only
	 * appended to here, so its size counts every release made by this object and is compared
	 * against the auto-release count.
	 */
	private List<HashMap<String, Object>> releasedOffers = new ArrayList<HashMap<String, Object>>();
	private Context context;
	private BubbleViewController bubbleViewController;
	/**
	 * True after a corner-tap release; while true, canRelease(true) refuses another corner offer
	 * until showNextOffer or cleanup resets it.
	 */
	private boolean cornerOfferVisible;
	private OfferGuiTelemetryHandler telemetryHandler;
	private OfferGuiSession guiSession;
	/**
	 * Recreated on each startDrawingOverActivity and unregistered and dropped on deactivation.
	 */
	private OfferReceiver receiver;
	
	// Deactivate callback
	private OfferGuiDeactivateListener deactivateListener;
	
	/**
	 * Only stores the context, which is later used for tablet detection and theme XML loading;
	 * initialise must run before any drawing or release.
	 */
	public OfferGuiImpl(Context _context) {
		this.context = _context;
	}
	
	/**
	 * Both null checks throw before any field changes, so a failed call leaves the previous state
	 * intact. Corner, frame interval and update method are reset to bottom-left, low and timer on
	 * every call.
	 */
	@Override
	public void initialise(OfferConfig _config, String _theme, OfferGuiSession _guiSession, OfferGuiTelemetryHandler _telemetryHandler) {
		OffersLog.d("OffersGUI", "initialise");
		
		if( _guiSession == null ) {
			throw new IllegalArgumentException("No GUI session");
		}
		
		if( _telemetryHandler == null ) {
			throw new IllegalArgumentException("No telemetry handler");
		}
		
		// The theme has to be active before initialiseBubbleData, because loadThemeXml reads it
		// from ThemeManager.
		ThemeManager.getInstance().setTheme(_theme);		
				
		config = _config;
		guiSession = _guiSession;
		telemetryHandler = _telemetryHandler;
		
		cornerOfferVisible = false;
		corner = OffersCorner.OFFERS_CORNER_BOTTOM_LEFT;
		frameInterval = OffersFrameInterval.OFFERS_FRAME_INTERVAL_LOW;
		updateMethodValue = OffersUpdateMethod.TIMER;
						
		// Rebuilds bubbleDefaults, replacing whatever an earlier initialise loaded.
		initialiseBubbleData();
	}
	
	/**
	 * A null config keeps the previous one, but the release check below still runs in either case.
	 */
	@Override
	public void offerDataUpdatedWithConfig(OfferConfig _config) {
		OffersLog.d("OffersGUI", "offerConfigUpdated");
		
		if( _config != null ) {
			config = _config;
			
			// Update view if necessary
			if( bubbleViewController != null ) {
				// Only backgroundLayerEnabled can be sent, and only when the config sets it;
				// otherwise the controller gets an empty map.
				HashMap<String, Object> properties = new HashMap<String, Object>(2);
				
				Boolean greyBackgroundOverride = config.getGreyBackground();
				if( greyBackgroundOverride != null ) {
					properties.put("backgroundLayerEnabled", greyBackgroundOverride);
				}
				
				bubbleViewController.parseProperties(properties);
			}
		}
		
		// Re-evaluates releases against the new limits; this returns at once if no controller
		// exists yet.
		determineOffersToShow();
	}
			
	@Override
	public OffersFrameInterval frameInterval() {
		return this.frameInterval;
	}	
	
	@Override
	public void setFrameInterval( OffersFrameInterval _frameInterval ) {
		this.frameInterval = _frameInterval;
	}	
	
	@Override
	public OffersUpdateMethod updateMethod() {
		return updateMethodValue;
	}

	@Override
	public void setUpdateMethod( OffersUpdateMethod _updateMethod ) {
		this.updateMethodValue = _updateMethod;
	}	
	
	/**
	 * The order here matters: the delegate and telemetry handler are set before a bubble view is
	 * added, the frame interval before the view joins the window, and properties after it is
	 * visible.
	 */
	@Override
	public void startDrawingOverActivity(Activity parent, OffersCorner _corner, OffersFrameInterval _frameInterval) {
		OffersLog.d("OffersGUI", "startDrawingOverActivity");

		// Registers on the application context, so broadcasts reach this object only until
		// deactivateUiWithListener unregisters it.
		receiver = new OfferReceiver( this, parent.getApplication() );
		corner = _corner;
		frameInterval = _frameInterval;
			
		// Clear cached data
		DeviceUtils.clearCacheData();
		
		boolean addViewToLayout = false;
		
		// Find the viewcontroller/view from the parent
		bubbleViewController = findViewController( parent );
		if( bubbleViewController == null ) {
			addViewToLayout = true;
			
			bubbleViewController = createBubbleViewController( parent );
		}
				
		bubbleViewController.setTelemetryHandler( telemetryHandler );
		bubbleViewController.setViewControllerDelegate( this );
		
		// A layout view named "VeltenoBubbleView" is handed to the controller; otherwise the
		// controller creates an OpenGL bubble view itself.
		BubbleView bubbleView = findBubbleView( parent );
		if( bubbleView != null ) {
			bubbleViewController.onBubbleViewAdded( bubbleView );
		} else {
			bubbleViewController.addBubbleViewFromClass(BubbleViewOpenGLImpl.class);
		}		
		
		((ViewController)bubbleViewController).setFrameInterval(frameInterval);
		
		// Adds the created controller as a full-screen overlay above the activity content.
		if( addViewToLayout ) {
			addViewToActivity( parent );
		}

		bubbleViewController.setVisibility(View.VISIBLE);
		
		// Apply properties
		HashMap<String, Object> properties = new HashMap<String, Object>(2);
		
		if( config != null ) {
			Boolean greyBackgroundOverride = config.getGreyBackground();
			if( greyBackgroundOverride != null ) {
				properties.put("backgroundLayerEnabled", greyBackgroundOverride);
			}
		}
		
		// The same single property as in offerDataUpdatedWithConfig, applied to the new or reused
		// controller.
		bubbleViewController.parseProperties(properties);
		
		// Update the GUI if there are offers to show
		if(hasOffersAvailable()) {
			
			// Posting with a 100 ms delay runs the first release check after this method has
			// returned and the view has been added to the window.
			Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
            	@Override
				public void run() {            		
					determineOffersToShow();
                }
            }, 100);
		}
		
		OffersLog.d("OffersGUI", "Finished startDrawingOverActivity");
	}

	/**
	 * The controller is cast to ViewController, so it must implement both interfaces.
	 */
	@Override
	public void pauseDrawing() {
		OffersLog.d("OffersGUI", "pauseDrawing");
		
		if( bubbleViewController != null ) {
			((ViewController)bubbleViewController).setPaused(true);
		}		
	}
	
	@Override
	public void resumeDrawing() {
		OffersLog.d("OffersGUI", "resumeDrawing");
		
		if( bubbleViewController != null ) {
			((ViewController)bubbleViewController).setPaused(false);
		}		
	}

	/**
	 * A non-null deactivateListener marks a deactivation in progress, so a second call is ignored.
	 * A call with a null listener leaves the field null, so it never sets that guard.
	 */
	@Override
	public void deactivateUiWithListener(OfferGuiDeactivateListener listener) {
		if (deactivateListener == null) {
			OffersLog.d("OffersGUI", "deactivateUiWithListener");		

			deactivateListener = listener;
			
			// Tidy up receivers
			if( receiver != null ) {
				// Unregistering first stops broadcasts from starting new releases while cleanup
				// runs.
				receiver.unregister();
				receiver = null;
			}
			
			// With a controller, completion arrives later through onViewControllerCleanupComplete;
			// without one, the listener is called straight away.
			if (bubbleViewController != null) {
				bubbleViewController.cleanup();
			} else {
				deactivateListener = null;
				if( listener != null ) {
					listener.deactivateUIComplete();
				}
			}	
		} else {
			OffersLog.d("OffersGUI", "Offers GUI is already in the process of being deactivated");
		}
	}

	/**
	 * Any controller whose parent is a ViewGroup is removed and dropped, whether it came from the
	 * layout or from addViewToActivity; otherwise it is only hidden and kept, so isUIActive then
	 * returns false.
	 */
	@Override
	public void onViewControllerCleanupComplete() {
		OffersLog.d("OffersGUI", "onViewControllerCleanupComplete");
		
		ViewParent parent = ((View)bubbleViewController).getParent();
		// If the bubble view was added to an activity, remove it
		if( parent instanceof ViewGroup ) {
			((ViewGroup)parent).removeView((View)bubbleViewController);	
			bubbleViewController = null;
		} else {
			bubbleViewController.setVisibility(View.GONE);
		}

		cornerOfferVisible = false;
		// The listener is copied and the field cleared before the callback, so the callback may
		// start another deactivation without being ignored.
		OfferGuiDeactivateListener listener = deactivateListener;
		deactivateListener = null;
		if( listener != null ) {
			listener.deactivateUIComplete();
		}
	}

	@Override
	public void removeView() {
	}	
	
	/**
	 * Active means a controller exists and is visible; hidden or dropped controllers report false.
	 */
	@Override
	public boolean isUIActive() {
		boolean active = false;
		
		if( bubbleViewController != null ) {
			active = (bubbleViewController.getVisibility() == View.VISIBLE);
		}
		
		return active;
	}
	
	/**
	 * corner, frameInterval and updateMethodValue must be non-null here, which initialise
	 * guarantees.
	 */
	@Override
	public void onSaveInstanceState(Activity parent, Bundle outState) {
		outState.putInt("offerUICorner", corner.ordinal());
		outState.putInt("offerUIFrameInterval", frameInterval.ordinal());
		outState.putInt("offerUIUpdateMethod", updateMethodValue.ordinal());
	}

	/**
	 * Ordinals index values() directly, so the enum order must match between save and restore; a
	 * missing key yields 0, which is the first constant.
	 */
	@Override
	public void onRestoreInstanceState(Activity parent, Bundle inState) {
		int offerUICorner = inState.getInt("offerUICorner");
		int offerUIFrameInterval = inState.getInt("offerUIFrameInterval");
		int offerUIUpdateMethod = inState.getInt("offerUIUpdateMethod");
		
		corner = OffersCorner.values()[offerUICorner];
		frameInterval = OffersFrameInterval.values()[offerUIFrameInterval];
		updateMethodValue = OffersUpdateMethod.values()[offerUIUpdateMethod];
		
		OffersLog.d("OffersGUI", "Restarting UI after state restore");
		
		if (bubbleViewController == null) {
			startDrawingOverActivity(parent, corner, frameInterval);
		} else {
			// Tears down the running UI with no listener, then draws again with the restored
			// corner and interval.
			deactivateUiWithListener(null);
			startDrawingOverActivity(parent, corner, frameInterval);
		}
	}

	/**
	 * Redraws only when a controller exists, which rebuilds the overlay for the new configuration.
	 */
	@Override
	public void onConfigurationChanged(Activity parent, Configuration newConfig) {
		if (bubbleViewController != null) {
			deactivateUiWithListener(null);
			startDrawingOverActivity(parent, corner, frameInterval);
		}
	}

	@Override
    public void onPause() {
		if( bubbleViewController != null ) {
			((ViewController)bubbleViewController).onPause();
		}        
    }
    
	@Override
    public void onResume() {
		if( bubbleViewController != null ) {
			((ViewController)bubbleViewController).onResume();
		}        
    }
    
	/**
	 * Looks up the id by name in the application package. A lookup failure or a view of another
	 * type (ClassCastException) is caught, logged and reported as null, which makes the caller
	 * create its own controller.
	 */
	private BubbleViewController findViewController( Activity parent ) {
    	BubbleViewController foundViewController = null;
    	
    	try {
	    	Resources activityResources = parent.getResources();
			String name = "VeltenoBubbleViewController";
			int identifier = activityResources.getIdentifier( name , "id" , parent.getApplicationContext().getPackageName());
			
			foundViewController = (BubbleViewController)parent.findViewById( identifier );
		} catch (Throwable t){
			// Failed to find, nothing to do with this exception
			OffersLog.w( "OffersGUI", "Exception occurred whilst checking for ViewController in layout: " + t.getLocalizedMessage() );
			t.printStackTrace();
		}
		
    	return foundViewController;
    }
	
	/**
	 * The OpenGL controller is built on the application context, not the activity.
	 */
	private BubbleViewController createBubbleViewController( Activity parent ) {
		return new BubbleViewControllerOpenGLImpl(parent.getApplication());
	}
	
    /**
     * Same lookup as findViewController, for a bubble view placed in the layout.
     */
    private BubbleView findBubbleView( Activity parent ) {
    	BubbleView foundView = null;
    	
    	try {
	    	Resources activityResources = parent.getResources();
			String name = "VeltenoBubbleView";
			int identifier = activityResources.getIdentifier( name , "id" , parent.getApplicationContext().getPackageName());
			
			foundView = (BubbleView)parent.findViewById( identifier );
		} catch (Throwable t){
			// Failed to find, nothing to do with this exception
			OffersLog.e( "OffersGUI", "Exception occurred whilst checking for View in layout: " + t.getLocalizedMessage() );
			t.printStackTrace();
		}
		
    	return foundView;    	
    }
	
	/**
	 * addContentView places the view above the existing content, filling the window in both
	 * directions.
	 */
	private void addViewToActivity( Activity activity) {
		OffersLog.d("OffersGUI", "addOfferGUIViewToActivity: " + activity.toString(), true, true );

		activity.getWindow().addContentView( (View)bubbleViewController, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * The config value is used unchanged; only a null config gives the default of 3.
	 */
	@Override
	public int maximumNumberOfOffersToDisplay() {
		int max = defaultMaxOffers;
		
		if( config != null ) {
			max = config.getNumberOfOffers();
		}
		
		return max;
	}
	
	/**
	 * Clamped to at least one, so a config value of 0 or -2 still releases one offer per corner
	 * tap.
	 */
	@Override
	public int numberOfOffersToReleaseFromTheCorner() {
		int num = defaultCornerReleaseCount;
		
		if( config != null ) {
			num = config.getNumberOfOffersCornerTap();
		}
		
		// Ensure we always return 1 or more
		num = Math.max(num, 1);
		
		return num;
	}
	
	/**
	 * Defaults to 0, so without a config every release goes through the corner path.
	 */
	@Override
	public int numberOfOffersToAutoRelease() {
		int num = 0;
		
		if( config != null ) {
			num = config.getNumberOfOffersAutoReleased();
		}
		
		return num;
	}
	
	@Override
	public boolean releaseOffersInOrder() {
		boolean inOrder = false;
		
		if( config != null ) {
			inOrder = config.getEnforceOrder();
		}
		
		return inOrder;
	}
	
	@Override
	public int numberOfNewOffersToDisplay() {
		return remainingNewOffers();
	}
		
	/**
	 * The config adjustment replaces the neutral 1.0; it is passed into each bubble as
	 * sizeScaleFactor.
	 */
	@Override
	public float sizeScaleFactor() {
		float scaleFactor = 1.0f;
		
		if (this.config != null) {
			scaleFactor = this.config.getBubbleSizeAdjust().floatValue();
		}
		
		return scaleFactor;
	}
	
	/**
	 * Same pattern as sizeScaleFactor, for the distance of the corner position.
	 */
	@Override
	public float cornerOffsetScaleFactor() {
		float offsetScaleFactor = 1.0f;
		
		if (this.config != null) {
			offsetScaleFactor = this.config.getCornerPositionAdjust().floatValue();
		}
		
		return offsetScaleFactor;
	}
	
    /**
     * Defaults are set first so that a failed theme load still leaves a usable map.
     */
    private void initialiseBubbleData() {
    	setDefaultBubbleData();
    	loadBubbleDataFromTheme();
    }

    private void setDefaultBubbleData() {
    	HashMap<String, Object> defaultBubbleData = new HashMap<String, Object>(26);
		
    	// Offer specific defaults
    	defaultBubbleData.put("image", "bubble_bg.png");
    	defaultBubbleData.put("reflection", "bubble_fg.png");
    	defaultBubbleData.put("popSprayImage", "pop_particle.png");
    	defaultBubbleData.put("popSplashImage", "pop_splash.png");
    	defaultBubbleData.put("cornerHighlightImage", "bubble_highlight.png");
    	defaultBubbleData.put("reflectionsEnabled", Boolean.TRUE);
    	defaultBubbleData.put("size", 128.0f);
    	defaultBubbleData.put("speed", 30.0f);
    	defaultBubbleData.put("rotationRateZ", 4.0f);
    	defaultBubbleData.put("releaseSpeed", 1000.0f);
    	defaultBubbleData.put("releaseAngle", 45.0f);
    	defaultBubbleData.put("iconScale", 0.65f);
    	defaultBubbleData.put("cornerPulseIconEnabled", Boolean.TRUE);
    	defaultBubbleData.put("cornerPulseIconTimer", 5.0f);
    	defaultBubbleData.put("cornerPulseIconCount", 2);
    	
    	defaultBubbleData.put("floatingPopMethod", 1);
    	defaultBubbleData.put("floatingWobbleXAmplitude", 10.25f);
    	defaultBubbleData.put("floatingWobbleXFrequency", 2.25f);
    	defaultBubbleData.put("floatingWobbleYAmplitude", 8.75f);
    	defaultBubbleData.put("floatingWobbleYFrequency", 4.75f);

        defaultBubbleData.put("collisionToNodeAmplitude", 5f);
        defaultBubbleData.put("collisionToNodeFrequency", 50f);
        defaultBubbleData.put("floatingSpeedDampen", 0.9f);

    	defaultBubbleData.put("floatingAngleChangeEnabled", Boolean.TRUE);
    	defaultBubbleData.put("floatingAngleChange", 35f);
    	defaultBubbleData.put("floatingAngleChangeTime", 1f);
    	
    	bubbleDefaults = defaultBubbleData;
    }
    
    /**
     * Tablets read from "data/layout-large" and other devices from "data/layout"; on any exception
     * the hard-coded defaults stay in place.
     */
    private void loadBubbleDataFromTheme() {
    	try {
    		String baseResourcePath = "data/layout";
    		
    		if (DeviceUtils.isRunningOnTabletDevice(context)) {
    			baseResourcePath = "data/layout-large";
    		}
    		
	        bubbleDefaults = loadThemeXml("bubble.xml", baseResourcePath);
    	} catch (Exception e) {
    		OffersLog.e("Offers", "Failed to load initialisation data from theme");
    		OffersLog.e("Offers", "Error: " + e.getLocalizedMessage());
    		e.printStackTrace();
    	}
    }
    
    /**
     * Throws IllegalStateException when no theme is active; loadBubbleDataFromTheme catches it.
     */
    private HashMap<String, Object> loadThemeXml(String resourcePath, String resourceSubPath) {
		Theme activeTheme = ThemeManager.getInstance().activeTheme();
		
		if (activeTheme != null) {				
			return activeTheme.hashMapWithContentsOfXMLFile(resourcePath, context, resourceSubPath);
		}
		
		throw new IllegalStateException("Failed to get active bundle when trying to load offer initialisation data");
	}
    
	/**
	 * Waits 2 seconds after an offer is activated before checking whether more offers should be
	 * released.
	 */
	public void offerActivated(Intent _intent) {
		Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
        	@Override
			public void run() {           		
        		determineOffersToShow();
            }
        }, 2000);
	}

    /**
     * Waits 500 ms after an offer closes before checking for new releases.
     */
    public void offerClosed(Intent _intent) {
    	Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
        	@Override
			public void run() {            		
				determineOffersToShow();
            }
        }, 500);
    }
    
	/**
	 * Handles a corner tap. Example: a corner count of 3 with no earlier releases releases two
	 * auto offers at 0.5 and 1.6 seconds, then the corner offer at 2.7 seconds. With ordering
	 * enforced, nothing is released unless the session confirms all three can go in order.
	 */
	public void showNextOffer(Intent _intent) {
		OffersLog.d("OffersGUI", "showNextOffer");
				
		// Remove any badge that is showing
		removeBadge();
				
		int numberNeeded = numberOfOffersToReleaseFromTheCorner();
		boolean allowedToRelease = true;
		
		// Ensure requested offers can be shown in order
		if ( releaseOffersInOrder() ) {
			allowedToRelease = canReleaseCountInOrder(numberNeeded);
		}
		
		if( allowedToRelease ) {
			// Cleared before releasing, so the final releaseCornerOffer passes the corner check in
			// canRelease.
			cornerOfferVisible = false;		// Allow another cornerTap offer to be displayed
			
			double delayTime = 0;
			
			// Release all but one offer automatically
			int remainder = numberNeeded - 1;
			if( remainder > 0 ) {
				delayTime = scheduleReleases(remainder);
			}
			
			// Request the last one from the corner
			releaseCornerOffer(delayTime);
		}		
	}
	
    /**
     * The badge is keyed by the "offerid" extra of the broadcast.
     */
    public void showBadgeNotification(Intent _intent) {
    	String offerId = _intent.getStringExtra("offerid");
    	updateBadge(offerId);
    }
		
    /**
     * Returns the seconds still to wait, measured from when the last release was recorded, for its
     * delay plus additionalDelayTime to pass. Example: last delay 0.5, recorded 2.0 s ago,
     * additional 5.0 gives 5.5 - 2.0 = 3.5. An empty list or an overdue wait gives 0.
     */
    private double timeUntilNextRelease(double additionalDelayTime) {
        double delayTime = 0;

        if (releasedOffers.size() > 0) {
            HashMap<String, Object> lastOffer = releasedOffers.get(releasedOffers.size() - 1);

            if( lastOffer != null ) {
                Date timestamp = (Date) lastOffer.get("timestamp");
                double expectedDelay = (Double) lastOffer.get("delay");
                double timeSinceLastRelease = (new Date().getTime() - timestamp.getTime()) / 1000.0;

                OffersLog.d("OffersGUI", "Time since last release: " + timeSinceLastRelease);

                if( timeSinceLastRelease > (expectedDelay + additionalDelayTime) ) {
                    delayTime = 0;
                } else {
                    delayTime = (expectedDelay + additionalDelayTime) - timeSinceLastRelease;
                }
            }
        }

        return delayTime;
    }
	
	/**
	 * Example with max 3, 1 active, auto count 2 and nothing released: two auto releases are
	 * scheduled and the method reposts itself. On the next run released equals the auto count, so
	 * the corner path releases one offer, waiting 5 s beyond the last release delay. Throwables
	 * are logged and swallowed.
	 */
	private void determineOffersToShow() {
		 OffersLog.d("OffersGUI", "determineIfAnyOffersShouldBeDisplayed");
		
		if (bubbleViewController == null) {
			OffersLog.d("OffersGUI", "No view controller setup when trying to determine if any bubbles should be displayed");
			return;
		}
			
		try {
			// Determine if we can actually display more
			int numActive = bubbleViewController.numberOfBubblesActive();
			if (numActive < maximumNumberOfOffersToDisplay() ) {
				int totalReleased = releasedOffers.size();
				
				int numberOfAutoReleasedOffers = numberOfOffersToAutoRelease();
				// Auto releases stop once total releases reach the configured count; corner
				// releases are counted too.
				int numberToAutoRelease = numberOfAutoReleasedOffers - totalReleased;
				
				if ( numberToAutoRelease > 0 ) {
					boolean allowedToRelease = true;
					
					// Ensure requested offers can be shown in order
					if (releaseOffersInOrder()) {
						allowedToRelease = canReleaseCountInOrder(numberToAutoRelease);
					}
					
					if (allowedToRelease) {
						int releasedBefore = releasedOffers.size();
						scheduleReleases(numberToAutoRelease);

                        // Go back up here as we might need to auto release more
                        Handler handler = new Handler();
                        // Reposting only when the list grew keeps this from looping when nothing
                        // could be released.
                        if (releasedOffers.size() > releasedBefore) handler.post(new Runnable() {
                            @Override
                            public void run() {
                                determineOffersToShow();
                            }
                        });
					}
				} else {
					// Release one more offer from the corner after a delay
					boolean allowedToRelease = true;

					if (releaseOffersInOrder()) {
						allowedToRelease = canReleaseCountInOrder(1);
					}
					
					if (allowedToRelease) {
						double delayTime;
						delayTime = timeUntilNextRelease(5.0);
						releaseCornerOffer(delayTime);
					}
				}
			} else {
				OffersLog.d("OffersGUI", "Max number of offers to display reached");
			}
		} catch (Throwable t) {
			OffersLog.e("OffersGUI", "Exception occurred when trying to determine the next offers to show - " + t);
			t.printStackTrace();
		}
	}
	
	/**
	 * Releases are spaced 1.1 s apart, with the first 0.5 s after the wait computed from the last
	 * release. Example: no prior release and 3 offers gives delays 0.5, 1.6 and 2.7 and a return
	 * of 3.8, which is one spacing past the last. The delay advances even when a release is
	 * refused.
	 */
	private double scheduleReleases(Integer numberToRelease) {	
		double timePerBubble = 1.1;
		double delayToFirstBubble = timeUntilNextRelease( 1.1 );
		double delayTime = delayToFirstBubble + 0.5;
		
		// Schedule the release of the given number of offers
		for( int indexToRev = 0; indexToRev < numberToRelease; ++indexToRev ) {
			releaseAutoOffer( delayTime );
			delayTime = delayTime + timePerBubble;
		}
		
		// Return the time used for all offers
		return delayTime;
	}

	/**
	 * Auto releases skip only the corner-visible check; the bubble cap and offer availability
	 * still apply.
	 */
	private void releaseAutoOffer( double delayTime ) {
		OffersLog.d("OffersGUI", "Attempting to release auto-release offer with " + delayTime + " seconds delay");
		
	    // Determine if we can actually display more
	    if (canRelease(false)) {
	    	releaseNextOffer(false, delayTime);
	    } else {
	     	OffersLog.d("OffersGUI", "Unable to release auto-release offer yet");
	    }
	}	
		
    /**
     * Refused while a corner offer from an earlier tap is still visible.
     */
    private void releaseCornerOffer( double delayTime ) {
		OffersLog.d("OffersGUI", "Attempting to release corner tap offer with " + delayTime + " seconds delay");
		
        // determine if we can display more
        if (canRelease(true)) {
            releaseNextOffer(true, delayTime);
        } else {
         	OffersLog.d("OffersGUI", "Unable to release corner tap offer yet");
        }
    }

    /**
     * Requires a controller. It checks the bubble cap, then session data, then (for corner
     * releases) cornerOfferVisible, logging the first check that fails.
     */
    private boolean canRelease( boolean tapToRelease ) {
    	boolean canRelease = false;
    	
		if( bubbleViewController.numberOfBubblesActive() < maximumNumberOfOffersToDisplay() ) {
			if( hasOffersAvailable() ) {
				if( tapToRelease ) {
					// If there's already a corner tap offer visible, don't generate another until
				    // it's removed
		            if (cornerOfferVisible == false) {
		            	canRelease = true;
		            } else {
		            	OffersLog.d("OffersGUI", "Corner offer already visible when trying to release another corner tap offer");
		            }
				} else {
					canRelease = true;
				}
		    } else {
		    	OffersLog.d("OffersGUI", "No more offers to display when trying to release");
		    }
		} else {
			OffersLog.d("OffersGUI", "Max number of offers to display reached when trying to release");
		}
    	
    	return canRelease;
    }
    
	/**
	 * The ids of every offer already released are passed to the session so it can pick the next
	 * one. An entry is recorded only when an offer is returned, even if the bubble update below
	 * fails.
	 */
	private void releaseNextOffer( Boolean tapToRelease, double delayTime ) {
		OffersLog.d("OffersGUI", "Releasing offer: [" + tapToRelease + "][" + delayTime + "]");
		
	    Offer nextOffer = nextOfferFromList(releasedOfferIds());
	    if( nextOffer != null ) {
			// Show the offer in a bubble
			updateBubbleForOffer(nextOffer, delayTime, tapToRelease);

		    // Record this offer as released
		    Date timeNow = new Date();

		    HashMap<String, Object> data = new HashMap<String, Object>(3);
		    data.put("offer", nextOffer);
		    data.put("timestamp", timeNow);
		    data.put("delay", delayTime);
		    releasedOffers.add(data);

		    if (tapToRelease) {
		    	// Blocks further corner releases until a tap or cleanup clears it.
		    	cornerOfferVisible = true;
		    }
		} else {
	    	OffersLog.d("OffersGUI", "Offer data available but no offer ready for release");			
		}
	}

	/** Provides a list of the Id's for the offers that have already been fired.
	 */
	private ArrayList<String> releasedOfferIds() {
		ArrayList<String> ids = new ArrayList<String>(releasedOffers.size());
				
		// Collect the ids of the released offers
		for( HashMap<String, Object> offerData : releasedOffers ) {
			Offer activeOffer = (Offer)offerData.get("offer");
			if( activeOffer != null ) {
				// Ids are compared as strings, matching the filter the session receives.
				ids.add(activeOffer.getId().toString());
			}
		}
	
		return ids;
	}

	
	/**
	 * Copies bubbleDefaults so per-offer values never change the shared defaults. tapToRelease is
	 * added only when true. Errors are logged and not rethrown, so the caller still records the
	 * release.
	 */
	private void updateBubbleForOffer(Offer offer, double delayTime, boolean tapToRelease) {
		OffersLog.d("OffersGUI", "releaseOffer");

		try {
			HashMap<String, Object> bubbleUpdateData = new HashMap<String, Object>(bubbleDefaults);
			
			if (tapToRelease) {
				bubbleUpdateData.put("tapToRelease", tapToRelease);
			}
			
			bubbleUpdateData.put("introDelayTime", delayTime);
			bubbleUpdateData.put("corner", corner);
			bubbleUpdateData.put("sizeScaleFactor", sizeScaleFactor());
			bubbleUpdateData.put("cornerOffsetScaleFactor", cornerOffsetScaleFactor());
			bubbleUpdateData.put("guiSession", guiSession);
			bubbleUpdateData.put("telemetryHandler", telemetryHandler);
			
			bubbleViewController.updateBubbleViewForOffer(offer, bubbleUpdateData);
		} catch( Throwable t ) {
			// Something went wrong
			OffersLog.d("OffersGUI", "Error when trying to release the next offer");
			t.printStackTrace();
		}
	}
	
	/**
	 * Called on every corner tap, before any release.
	 */
	private void removeBadge() {
		bubbleViewController.removeBadgeNotification();
	}
	
	/**
	 * The +1 counts the badge's own offer as already occupying a slot. Example: max 3 and 2 active
	 * give 2 spaces; with 5 new offers the badge reads "2". No badge appears for zero or if the
	 * offer was already displayed.
	 */
	private void updateBadge(String offerId) {
		int numBubbles = bubbleViewController.numberOfBubblesActive();
		int spaceOnScreen = (maximumNumberOfOffersToDisplay() - numBubbles) + 1; // Notifation has already been shown
		
		int numToShow = numberOfNewOffersToDisplay();
		if( numToShow >= spaceOnScreen ) {
			numToShow = spaceOnScreen;
		}
		
		HashMap<String, Object> properties;
		
		if( numToShow > 0 && !hasBeenDisplayed(offerId) ) {
			properties = new HashMap<String, Object>(2);
			properties.put("identifier", "update");
			properties.put("corner", corner);
			properties.put("text", Integer.toString(numToShow));
			
			bubbleViewController.updateBadgeNotification(properties);	
		}
	}	
			
	/**
	 * This and the helpers below delegate to the session supplied to initialise.
	 */
	private Boolean hasBeenDisplayed(String offerId) {
    	return guiSession.hasOfferBeenDisplayed(offerId);
	}
	
	private Integer remainingNewOffers() {
        return guiSession.remainingNewOffersToDisplay();
	}
	
	/** Returns the next Offer to be fired from the list of available offers.
	 */
	private Offer nextOfferFromList(ArrayList<String> filteredOfferIDList) {
		return guiSession.nextOfferDataFromListUsingFilter(filteredOfferIDList);
	}

	private boolean hasOffersAvailable() {
		return guiSession.offerDataAvailable();
	}
	
	/** Checks whether the given number of offers can be released in order without skipping any.
	 */
	private boolean canReleaseCountInOrder(int releaseCount) {
		// The session judges order against the offers already released.
		ArrayList<String> offerIds = releasedOfferIds();
		return guiSession.areOffersWithCountReadyInOrder(releaseCount, offerIds);
	}
		
	/**
	 * Listens on LocalBroadcastManager for four actions and forwards each to its owner. unregister
	 * removes all four registrations at once and drops the owner.
	 */
	private class OfferReceiver extends BroadcastReceiver {
		
		private OfferGuiImpl owner;
		private Context context;
		
		public OfferReceiver(OfferGuiImpl _owner, Context _context) {
			owner = _owner;
			context = _context;
			LocalBroadcastManager.getInstance(context).registerReceiver(this, new IntentFilter("shownextoffer"));
			LocalBroadcastManager.getInstance(context).registerReceiver(this, new IntentFilter("activateoffer"));
			LocalBroadcastManager.getInstance(context).registerReceiver(this, new IntentFilter("closeoffer"));
			LocalBroadcastManager.getInstance(context).registerReceiver(this, new IntentFilter("showbadgenotification"));
		}
		
		/**
		 * Actions other than the four registered fall through without effect.
		 */
		public void onReceive(Context _context, Intent _intent) {
			String action = _intent.getAction();
			
			if( action.equals("shownextoffer") ) {
				owner.showNextOffer(_intent);
			} else if( action.equals("activateoffer") ) {
				owner.offerActivated(_intent);
			} else if( action.equals("closeoffer") ) {
				owner.offerClosed(_intent);
			} else if( action.equals("showbadgenotification") ) {
				owner.showBadgeNotification(_intent);
			}
		}

		/**
		 * Uses the same context the receiver was registered with, so the unregister reaches the
		 * same LocalBroadcastManager.
		 */
		public void unregister() {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
			owner = null;
		}	

	}

}

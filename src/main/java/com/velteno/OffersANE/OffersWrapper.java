/*
 * Bridges the AIR extension functions to an OfferSession from the liboffers library, and forwards
 * that session's callbacks back to AIR. Each public OnUIThread method first records its arguments
 * in fields on the calling thread, turning int indexes into enum constants. It then posts a
 * private method to the activity's UI thread, and that method reads those fields. The session is
 * created by the initialise path and dropped by the close path; until it exists, the activate,
 * deactivate, frame interval and update method calls only update fields or do nothing. Listener
 * callbacks are sent to AIR as status events.
 */
package com.velteno.OffersANE;

import android.app.Activity;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.OfferSessionFactory;
import com.velteno.liboffers.OfferSessionListener;

public class OffersWrapper implements OfferSessionListener 
{	
	private static final String LOG_TAG = "OffersWrapper";
	private static final String EVENT_STATUS = "status";
	
	// Member fields
	private final Activity mActivity;
	private final FREContext freContext;
	/**
	 * Null until initialiseOffersSession succeeds and again after closeOffersSession; the
	 * UI-thread methods check it before each use.
	 */
	private OfferSession offersession;
	private String theme = "universal";
	/**
	 * Null until it is set by setFrameIntervalOnUIThread or by the first activation, which fills
	 * it only while it is still null.
	 */
	private OfferSession.OffersFrameInterval frameInterval;
	@SuppressWarnings("unused")
	private OfferSession.OffersUpdateMethod updateMethod;
	private OfferSession.OffersCorner cornerToDisplayFrom;
	private OfferSession.StoreType storeType;
	
	public OffersWrapper(Activity currentActivity, FREContext freContext)
	{
		// Persist the activity
		Log.i(LOG_TAG, "Constructor called with currentActivity = " + currentActivity);
		mActivity = currentActivity;
		
		// Persist the context used to dispatch events
		this.freContext = freContext;
	}
	
	/**
	 * UI thread
	 */
	private void activateOffersUI()
	{
		try
		{
			// Activate Offers UI if the offersession has been initialised
			Log.d(LOG_TAG, "activateOffersUI");
			// Without a session, activation is skipped silently, so initialise must already have
			// run on the UI thread.
			if(offersession != null)
			{
				offersession.activateUIOverActivity(mActivity, cornerToDisplayFrom, frameInterval);
			}
		}
		catch(Throwable e)
		{
			Log.e(LOG_TAG, "Failed to activate Offers UI: " + e);
		}
	}
	
	public void activateOffersUIOnUIThread(final int corner, final int interval)
	{
		Log.d(LOG_TAG, "activateOffersUIOnUIThread");
		
		// The int is an index into OffersCorner.values(), so 0 picks the first corner; an
		// out-of-range index throws here, before any work is posted.
		cornerToDisplayFrom = OfferSession.OffersCorner.values()[corner];
		// The given interval is the default; one that the app has set stays
		if(frameInterval == null)
		{
			frameInterval = OfferSession.OffersFrameInterval.values()[interval];
		}
		
		mActivity.runOnUiThread(new Runnable() 
		{
			public void run() 
			{
				 activateOffersUI();
			}
		});		
	}
	
	/**
	 * UI thread
	 */
	private void closeOffersSession()
	{
		try
		{
			// Close Offer session
			Log.d(LOG_TAG, "closeOffersSession");
			if(offersession != null)
			{
				offersession.closeSession();
				// Clearing the field lets a later initialise create a fresh session.
				offersession = null;
			}
		}
		catch(Throwable e)
		{
			Log.e(LOG_TAG, "Failed to close offers session: " + e);
		}
	}
	
	public void closeOffersSessionOnUIThread()
	{
		Log.d(LOG_TAG, "closeOffersSessionOnUIThread");
		
		mActivity.runOnUiThread(new Runnable() 
		{
			public void run() 
			{
				closeOffersSession();
			}
		});
	}	
	
	/**
	 * UI thread
	 */
	private void deactivateOffersUI()
	{
		try
		{
			// Deactivate Offers UI
			Log.d(LOG_TAG, "deactivateOffersUI");
			if(offersession != null)
			{
				offersession.deactivateUI();
			}
		}
		catch(Throwable e)
		{
			Log.e(LOG_TAG, "Failed to deactivate Offers UI: " + e);
		}
	}
	
	public void deactivateOffersUIOnUIThread()
	{
		Log.d(LOG_TAG, "deactivateOffersUIOnUIThread");
		
		mActivity.runOnUiThread(new Runnable() 
		{
			public void run() 
			{
				deactivateOffersUI();
			}
		});
	}
	
	/**
	 * UI thread
	 */
	private void initialiseOffersSession()
	{
		try
		{
			// Initialise Offer session if it hasn't been done so already
			Log.d(LOG_TAG, "initialiseOffersSession");
			// An existing session is kept, so a new theme or store type takes effect only after
			// the session is closed and initialised again.
			if(offersession == null)
			{
				offersession = OfferSessionFactory.getInstance(this, theme, storeType, mActivity.getApplicationContext());
			}
		}
		catch(Throwable e)
		{
			Log.e(LOG_TAG, "Failed to initialise terms session: " + e);
		}
	}
	
	public void initialiseOffersSessionOnUIThread(String theme, int storeType)
	{
		Log.d(LOG_TAG, "initialiseOffersSessionOnUIThread");
		
		this.theme = theme;
		// StoreType.values() is indexed by the int; if the int is out of range, this throws after
		// theme has already been updated, and no initialisation is posted.
		this.storeType = OfferSession.StoreType.values()[storeType];
		
		mActivity.runOnUiThread(new Runnable() 
		{
			public void run() 
			{
				initialiseOffersSession();
			}
		});
	}	
	
	@Override
	public void offersClosed() 
	{
		Log.i(LOG_TAG, "offersClosed");
		sendMessageViaANE("offersClosed");
	}

	@Override
	public void offersReleased() 
	{
		Log.i(LOG_TAG, "offersReleased");
		sendMessageViaANE("offersReleased");
	}

	@Override
	public void pauseDrawing() 
	{
		Log.i(LOG_TAG, "pauseDrawing");
		sendMessageViaANE("pauseDrawing");
	}

	@Override
	public void restartDrawing() 
	{
		Log.i(LOG_TAG, "restartDrawing");
		sendMessageViaANE("restartDrawing");
	}
	
	private void sendMessageViaANE(final String message)
	{
		try
		{
			// Send incoming message string directly on to the AIR runtime via the FREContext
			Log.d(LOG_TAG, "Dispatching event: " + message);
			// The callback name becomes the event code and "status" the level; errors are caught
			// so that a callback from the session never throws back into it.
			freContext.dispatchStatusEventAsync(message, EVENT_STATUS);
		}
		catch(Throwable e)
		{
			Log.e(LOG_TAG, "Error dispatching event " + message + ": " + e);
		}
	}
	
	/**
	 * UI thread
	 */
	private void setFrameInterval()
	{
		if(offersession != null)
		{
			// Reads the field when it runs, so if several calls are queued, each one applies the
			// most recently stored interval.
			offersession.setFrameInterval(frameInterval);
		}
	}
	
	public void setFrameIntervalOnUIThread(int frameInterval)
	{
		this.frameInterval = OfferSession.OffersFrameInterval.values()[frameInterval];
		
		mActivity.runOnUiThread(new Runnable() 
		{
			public void run() 
			{
				setFrameInterval();
			}
		});
	}
	
	/**
	 * UI thread
	 */
	private void setUpdateMethod()
	{
		if(offersession != null)
		{
			offersession.setUpdateMethod(updateMethod);
		}
	}
	
	public void setUpdateMethodOnUIThread(int updateMethod)
	{
		this.updateMethod = OfferSession.OffersUpdateMethod.values()[updateMethod];
		
		mActivity.runOnUiThread(new Runnable() 
		{
			public void run() 
			{
				setUpdateMethod();
			}
		});
	}
}

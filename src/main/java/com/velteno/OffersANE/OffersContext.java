package com.velteno.OffersANE;

import android.app.Activity;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;

import java.util.HashMap;
import java.util.Map;

public class OffersContext extends FREContext
{	
	private static final String LOG_TAG = "OffersContext";
	
	// Member fields
	private OffersWrapper offersWrapper = null;
	
	// Constructors
	public OffersContext(String contextType)
	{
		Log.i(LOG_TAG, "Creating context - " + contextType);
	}
	
	@Override
	public void dispose() 
	{
		// Dispose of the OffersWrapper
		Log.i(LOG_TAG, "Dispose context");
		disposeOfOffersWrapper();
	}

	@Override
	public Map<String, FREFunction> getFunctions() 
	{
		Log.i(LOG_TAG, "Creating function Map");
		
		// Add the functions to a Map and return it
		Map<String, FREFunction> functions = new HashMap<String, FREFunction>();
		functions.put(OffersFunctionInitialiseSession.KEY, new OffersFunctionInitialiseSession());
		functions.put(OffersFunctionCloseSession.KEY, new OffersFunctionCloseSession());
		functions.put(OffersFunctionActivateUIFromCorner.KEY, new OffersFunctionActivateUIFromCorner());
		functions.put(OffersFunctionDeactivateUI.KEY, new OffersFunctionDeactivateUI());
		functions.put(OffersFunctionSetFrameInterval.KEY, new OffersFunctionSetFrameInterval());
		functions.put(OffersFunctionSetUpdateMethod.KEY, new OffersFunctionSetUpdateMethod());
		functions.put(OffersFunctionIsSupported.KEY, new OffersFunctionIsSupported());
		return functions;
	}
	
	/**
	 * Helper method to create the OffersWrapper
	 * @return An OffersWrapper or null if it couldn't be created
	 */
	private OffersWrapper createOffersWrapper()
	{
		OffersWrapper wrapper = null;
		try
		{
			Log.d(LOG_TAG, "Creating OffersWrapper");
			
			// Create the OffersWrapper
			Activity activity = getActivity();
			if (activity != null)
			{
				wrapper = new OffersWrapper(activity, this);
			}
			else
			{
				throw new IllegalStateException("Activity is invalid");
			}
		}
		catch(Throwable e)
		{
			Log.e(LOG_TAG, "Failed to create OffersWrapper: " + e);
		}
		return wrapper;
	}
	
	/**
	 * Helper method to dispose of the offersWrapper in this context
	 */
	private void disposeOfOffersWrapper()
	{
		// Validate the wrapper before using it 
		if(offersWrapper != null)
		{
			offersWrapper.closeOffersSessionOnUIThread();
			offersWrapper = null;
		}
	}
	
	/**
	 * Getter method for Offers wrapper - this will create a new OffersWrapper if none
	 * currently exists.
	 * @return A wrapper to offers
	 */
	public OffersWrapper getOffersWrapper()
	{
		// Create wrapper if needed
		if(offersWrapper == null)
		{
			offersWrapper = createOffersWrapper();
		}
		return offersWrapper;
	}
}

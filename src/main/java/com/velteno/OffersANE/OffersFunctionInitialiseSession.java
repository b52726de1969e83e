/*
 * Reads a theme and a store type from the AIR call, using defaults for null arguments, and hands
 * them to the context's OffersWrapper, which creates the offer session on the UI thread; it always
 * returns null.
 */
package com.velteno.OffersANE;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class OffersFunctionInitialiseSession implements FREFunction 
{
	private static final String DEFAULT_THEME = "universal";
	private static final int DEFAULT_STORE_TYPE = 0;
	
	public static final String KEY = "initialiseOffersSession";
	public static final String LOG_TAG = "OffersFunctionInitialiseSession";
	
	@Override
	public FREObject call(FREContext context, FREObject[] args) 
	{
		try
		{
			Log.i(LOG_TAG, "Invoked " + KEY);
			
			// Grab the theme and store type configuration parameters
			String theme = DEFAULT_THEME;
			FREObject incomingString = args[0];
			if(incomingString != null)
			{
				theme = incomingString.getAsString();
			}
			else
			{
				Log.w(LOG_TAG, "Failed to obtain theme parameter");
			}
			
			int storeType = DEFAULT_STORE_TYPE;
			// The store type comes from the third argument; a call with fewer than three arguments
			// throws here, and the catch below skips the whole initialisation.
			FREObject incomingInt = args[2];
			if(incomingInt != null)
			{
				// The wrapper uses this as an index into OfferSession.StoreType, so for example 1
				// picks its second constant.
				storeType = incomingInt.getAsInt();
			}
			else
			{
				Log.w(LOG_TAG, "Failed to obtain store type parameter");
			}	
			
			// Obtain the OffersWrapper associated with the incoming FREContext 
			OffersWrapper wrapper = ((OffersContext) context).getOffersWrapper();
			
			// Delegate the initialise offers session invocation down to the wrapper
			wrapper.initialiseOffersSessionOnUIThread(theme, storeType);
		}
		catch(Exception e)
		{
			Log.e(LOG_TAG, "Fialed to initialise Offer session: " + e);
		}
		return null;
	}	
}

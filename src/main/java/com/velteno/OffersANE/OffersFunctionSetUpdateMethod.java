/*
 * Passes an update method from the AIR call to the context's OffersWrapper, which stores it and
 * applies it on the UI thread only if a session already exists; returns null.
 */
package com.velteno.OffersANE;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class OffersFunctionSetUpdateMethod implements FREFunction
{	
	private static final int DEFAULT_UPDATE_METHOD = 0;
	
	public static final String KEY = "setOffersUpdateMethod";
	public static final String LOG_TAG = "OffersFunctionSetUpdateMethod";

	@Override
	public FREObject call(FREContext context, FREObject[] args) 
	{
		try
		{
			Log.i(LOG_TAG, "Invoked " + KEY);
			
			// Grab the update method
			int updateMethod = DEFAULT_UPDATE_METHOD;
			FREObject incomingInt = args[0];
			if(incomingInt != null)
			{
				// The wrapper uses this as an index into OfferSession.OffersUpdateMethod, so 0
				// picks its first constant; out-of-range values throw there and are logged below.
				updateMethod = incomingInt.getAsInt();
			}
			else
			{
				Log.w(LOG_TAG, "Failed to obtain frame interval parameter");
			}
			
			// Obtain the OffersWrapper associated with the incoming FREContext 
			OffersWrapper wrapper = ((OffersContext) context).getOffersWrapper();

			// Delegate the invocation down to the wrapper
			wrapper.setUpdateMethodOnUIThread(updateMethod);
		}
		catch(Exception e)
		{
			Log.e(LOG_TAG, "Failed to set Offers update method: " + e);
		}
		return null;
	}
}

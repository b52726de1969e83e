/*
 * Passes a frame interval from the AIR call to the context's OffersWrapper, which stores it and
 * applies it to the offer session on the UI thread; returns null.
 */
package com.velteno.OffersANE;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class OffersFunctionSetFrameInterval implements FREFunction
{	
	private static final int DEFAULT_FRAME_INTERVAL = 1;
	
	public static final String KEY = "setOffersFrameInterval";
	public static final String LOG_TAG = "OffersFunctionSetFrameInterval";

	@Override
	public FREObject call(FREContext context, FREObject[] args) 
	{
		try
		{
			Log.i(LOG_TAG, "Invoked " + KEY);
			
			// Grab the frame interval
			int frameInterval = DEFAULT_FRAME_INTERVAL;
			FREObject incomingInt = args[0];
			if(incomingInt != null)
			{
				// The wrapper uses this as an index into OfferSession.OffersFrameInterval, and an
				// out-of-range value throws before anything is posted. Once set, it replaces the
				// default that activating from a corner would otherwise supply.
				frameInterval = incomingInt.getAsInt();
			}
			else
			{
				Log.w(LOG_TAG, "Failed to obtain frame interval parameter");
			}
			
			// Obtain the OffersWrapper associated with the incoming FREContext 
			OffersWrapper wrapper = ((OffersContext) context).getOffersWrapper();

			// Delegate the invocation down to the wrapper
			wrapper.setFrameIntervalOnUIThread(frameInterval);
		}
		catch(Exception e)
		{
			Log.e(LOG_TAG, "Failed to set Offers frame interval: " + e);
		}
		return null;
	}	
}

package com.velteno.OffersANE;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class OffersFunctionCloseSession implements FREFunction
{
	public static final String KEY = "closeOffersSession";
	public static final String LOG_TAG = "OffersFunctionCloseSession";
	
	@Override
	public FREObject call(FREContext context, FREObject[] args) 
	{
		try
		{
			Log.i(LOG_TAG, "Invoked " + KEY);
			
			// Obtain the OffersWrapper associated with the incoming FREContext 
			OffersWrapper wrapper = ((OffersContext) context).getOffersWrapper();
			
			// Delegate the close Offers session invocation down to the wrapper
			wrapper.closeOffersSessionOnUIThread();
		}
		catch(Exception e)
		{
			Log.e(LOG_TAG, "Failed to close Offer session" + e);
		}
		return null;
	}	
}

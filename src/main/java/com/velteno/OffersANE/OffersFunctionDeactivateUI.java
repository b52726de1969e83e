package com.velteno.OffersANE;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class OffersFunctionDeactivateUI implements FREFunction
{
	public static final String KEY = "deactivateOffersUI";
	public static final String LOG_TAG = "OffersFunctionDeactivateUI";

	@Override
	public FREObject call(FREContext context, FREObject[] args) 
	{
		try
		{
			Log.i(LOG_TAG, "Invoked " + KEY);
			
			// Obtain the OffersWrapper associated with the incoming FREContext 
			OffersWrapper wrapper = ((OffersContext) context).getOffersWrapper();
			
			// Delegate the deactivate Offers UI invocation down to the wrapper
			wrapper.deactivateOffersUIOnUIThread();
		}
		catch(Exception e)
		{
			Log.e(LOG_TAG, "Failed to deactivate UI" + e);
		}
		return null;
	}	
}

package com.velteno.OffersANE;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class OffersFunctionActivateUIFromCorner implements FREFunction
{
	public static final String KEY = "activateOffersUIFromCorner";
	public static final String LOG_TAG = "OffersFunctionActivateUIFromCorner";	
	
	@Override
	public FREObject call(FREContext context, FREObject[] args) 
	{
		try
		{
			Log.i(LOG_TAG, "Invoked " + KEY);
			
			// Grab the corner/frame which will passed into the call to the wrapper
			int cornerIndex = 0;
			FREObject corner = args[0];
			if(corner != null)
			{
				cornerIndex = corner.getAsInt();
			}
			else
			{
				Log.w(LOG_TAG, "Failed to obtain corner parameter");
			}
			
			// Obtain the OffersWrapper associated with the incoming FREContext 
			OffersWrapper wrapper = ((OffersContext) context).getOffersWrapper();

			// Delegate the activate Offers UI invocation down to the wrapper; interval 1 (LOW)
			// applies only while the app has set none
			wrapper.activateOffersUIOnUIThread(cornerIndex, 1);
		}
		catch(Exception e)
		{
			Log.e(LOG_TAG, "Failed to activate Offers UI from corner: " + e);
		}
		return null;
	}
}

/*
 * Reports to the AIR side that the offers extension is available by returning a Boolean FREObject
 * holding true; if that object can't be made on the calling thread, it logs and returns null.
 */
package com.velteno.OffersANE;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;

public class OffersFunctionIsSupported implements FREFunction
{
	public static final String KEY = "isSupported";
	public static final String LOG_TAG = "OffersFunctionIsSupported";
	
	@Override
	public FREObject call(FREContext context, FREObject[] args) 
	{
		FREObject result = null;
		try
		{
			Log.i(LOG_TAG, "Invoked " + KEY);
			
			// Create an object to indicate we're supported and return it
			result = FREObject.newObject(true);
		}
		catch (FREWrongThreadException e)
		{
			Log.e(LOG_TAG, "Failed create new boolean for supported check: " + e);
		}
		return result;
	}
}

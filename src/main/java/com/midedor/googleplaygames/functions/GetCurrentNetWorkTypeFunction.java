/*
 * Reports the current connection type to AIR as an integer: 2 when Wi-Fi is connected, 1 when only
 * mobile data is connected, and 0 otherwise; null is returned if any lookup throws.
 */
package com.midedor.googleplaygames.functions;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class GetCurrentNetWorkTypeFunction implements FREFunction
{
	final int RC_UNUSED = 5001;

	@Override
	public FREObject call(FREContext context, FREObject[] agrs) {
		FREObject FRESig = null;
		
		try 
		{
	
			ConnectivityManager connManager = (ConnectivityManager) context.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		    NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		    NetworkInfo mObile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		    
		    // Wi-Fi is checked first, so a device with both Wi-Fi and mobile connected reports 2;
		    // a null NetworkInfo means that network type is absent and falls through.
		    if (mWifi != null && mWifi.getState() == NetworkInfo.State.CONNECTED) 
		    {
		    	int newWorkType = 2;
		    	Log.d("GooglePlayAne", "newWorkType: " + newWorkType);
		    	FRESig = FREObject.newObject(newWorkType);
		    }
		    else if(mObile != null && mObile.getState() == NetworkInfo.State.CONNECTED)
		    {
		    	int newWorkType = 1;
		    	Log.d("GooglePlayAne", "newWorkType: " + newWorkType);
		    	FRESig = FREObject.newObject(newWorkType);
		    }
		    else
		    {
		    	// Covers no network as well as states such as CONNECTING or DISCONNECTED.
		    	int newWorkType = 0;
		    	Log.d("GooglePlayAne", "newWorkType: " + newWorkType);
		    	FRESig = FREObject.newObject(newWorkType);
		    }
	    
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
	    return FRESig;
			
	}

}

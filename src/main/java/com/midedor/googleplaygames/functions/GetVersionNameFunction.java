/*
 * Returns the device's Android API level (Build.VERSION.SDK_INT) to AIR as an integer after
 * logging it and the release string through ExtensionContext.logEvent; failure yields null.
 */
package com.midedor.googleplaygames.functions;

import air.com.luyt.TestFacebookAndroid.ExtensionContext;

import android.os.Build;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class GetVersionNameFunction implements FREFunction
{
	
	

	@Override
	public FREObject call(FREContext context, FREObject[] agrs) {
		FREObject FRESig = null;
		int StudioVersion;
		try 
		{
			StudioVersion = Build.VERSION.SDK_INT;
			// Appending an empty string turns each value into a String for the log call.
			ExtensionContext.logEvent(Build.VERSION.SDK_INT+"");
		    ExtensionContext.logEvent(Build.VERSION.RELEASE+"");
			FRESig = FREObject.newObject(StudioVersion);
		} 
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
	    return FRESig;
			
	}

}

/*
 * Returns the value of Extension.context.getBuildModel() to AIR as a new FREObject, or null if
 * creating that object throws FREWrongThreadException.
 */
package com.midedor.googleplaygames.functions;

import air.com.luyt.TestFacebookAndroid.Extension;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;

public class GetBuildModel implements FREFunction {

	final int RC_UNUSED = 5001;
	
	
	@Override
	public FREObject call(FREContext context, FREObject[] args)
	{
		FREObject FRESig = null;
		try {
				
			FRESig = FREObject.newObject(Extension.context.getBuildModel());
		} catch (FREWrongThreadException e) {
			e.printStackTrace();
		}
		return FRESig;
			
	}
}

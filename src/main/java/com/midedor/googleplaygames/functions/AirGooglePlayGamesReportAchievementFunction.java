/*
 * Bridges an AIR native call for achievements. It reads a string id and an int from the arguments,
 * calls createHelperIfNeeded with the calling activity, then forwards them to the shared extension
 * context.
 */
package com.midedor.googleplaygames.functions;

import air.com.luyt.TestFacebookAndroid.Extension;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class AirGooglePlayGamesReportAchievementFunction implements FREFunction {
	
	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		
		String id;
		int percent;
		try {
			id = args[0].getAsString();
			percent = args[1].getAsInt();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
		Extension.context.createHelperIfNeeded(context.getActivity());
		
		// A percent of 0 picks the one-argument overload. For example, (id, 0) calls
		// reportAchivements(id), while (id, 50) passes 50 on.
		if (percent == 0) {
			Extension.context.reportAchivements(id);
		} else {
			Extension.context.reportAchivements(id, percent);
		}
		
		return null;
	}

}

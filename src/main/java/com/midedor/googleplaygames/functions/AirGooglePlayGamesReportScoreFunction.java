/*
 * Reads a string id and an int score from the AIR arguments and calls createHelperIfNeeded with
 * the calling activity. It then hands both values to reportScore on the shared extension context.
 */
package com.midedor.googleplaygames.functions;

import air.com.luyt.TestFacebookAndroid.Extension;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class AirGooglePlayGamesReportScoreFunction implements FREFunction {
	
	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		
		String id;
		int score;
		try {
			id = args[0].getAsString();
			score = args[1].getAsInt();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
		Extension.context.createHelperIfNeeded(context.getActivity());
		
		Extension.context.reportScore(id, score);
		
		return null;
	}

}

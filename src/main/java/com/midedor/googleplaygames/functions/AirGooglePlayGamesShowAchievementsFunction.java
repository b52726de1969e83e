/*
 * Opens the Play Games achievements screen over the calling activity, after first calling
 * createHelperIfNeeded. The screen opens only while the shared context reports a signed-in player;
 * otherwise the call does nothing and returns null.
 */
package com.midedor.googleplaygames.functions;

import air.com.luyt.TestFacebookAndroid.Extension;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.google.android.gms.games.Games;

public class AirGooglePlayGamesShowAchievementsFunction implements FREFunction {

    /**
     * This is the request code given to startActivityForResult; nothing in this class reads the
     * result.
     */
    final int RC_UNUSED = 5001;

    @Override
    public FREObject call(FREContext context, FREObject[] args) {

        Extension.context.createHelperIfNeeded(context.getActivity());
        if (Extension.context.isSignedIn()) {
            context.getActivity().startActivityForResult(
                    Games.Achievements.getAchievementsIntent(Extension.context.getGoogleApiClient()), RC_UNUSED);
        }
        return null;
    }
}

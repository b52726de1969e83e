/*
 * Opens the Play Games screen that lists all leaderboards, after first calling
 * createHelperIfNeeded. The screen opens only while the shared context reports a signed-in player;
 * when signed out, the call returns null and does nothing.
 */
package com.midedor.googleplaygames.functions;

import air.com.luyt.TestFacebookAndroid.Extension;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.google.android.gms.games.Games;

public class ShowStandardLeaderboardFunction implements FREFunction {

    /**
     * Same request code value as the achievements screen; the activity result is not handled in
     * this class.
     */
    final int RC_UNUSED = 5001;

    @Override
    public FREObject call(FREContext context, FREObject[] args) {

        Extension.context.createHelperIfNeeded(context.getActivity());
        if (Extension.context.isSignedIn()) {
            context.getActivity().startActivityForResult(
                    Games.Leaderboards.getAllLeaderboardsIntent(Extension.context.getGoogleApiClient()), RC_UNUSED);
        }
        return null;
    }

}

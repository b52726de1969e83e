/*
 * Submits an integer score to a Play Games leaderboard for the account stored by sign-in, taking
 * the leaderboard ID and score from the first two arguments.
 */
package com.fenraren.ane.googlegame.playgame;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.fenraren.ane.googlegame.ExtensionContext;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;

public class AirGooglePlayGamesReportScore implements FREFunction {

    @Override
    public FREObject call(FREContext freContext, FREObject[] freObjects) {
        String leaderboardId;
        int score;
        try
        {
            leaderboardId = freObjects[0].getAsString();
            score = freObjects[1].getAsInt();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Missing or non-convertible arguments abort before any submission.
            return null;
        }

        // Without a signed-in account the score is dropped without error.
        if (ExtensionContext.googleSignInAccount == null)
        {
            return null;
        }
        LeaderboardsClient leaderboardsClient = Games.getLeaderboardsClient(freContext.getActivity(), ExtensionContext.googleSignInAccount);
        // The returned task is not observed, and the caller always gets null.
        leaderboardsClient.submitScore(leaderboardId, score);

        return null;
    }
}

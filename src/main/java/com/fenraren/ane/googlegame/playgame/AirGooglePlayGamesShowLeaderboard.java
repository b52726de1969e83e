/*
 * Opens the Play Games screen listing all leaderboards from an AIR call. It reads no arguments and
 * needs an account stored in the shared ExtensionContext field. It fetches the intent
 * asynchronously, starts it for result on the context's activity once the task succeeds, and only
 * logs a failure.
 */
package com.fenraren.ane.googlegame.playgame;

import android.content.Intent;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.fenraren.ane.googlegame.ExtensionContext;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

public class AirGooglePlayGamesShowLeaderboard implements FREFunction {
    /**
     * Request code for the leaderboards screen. Returns under this code are not matched against it
     * here.
     */
    final int RC_UNUSED = 5001;

    @Override
    public FREObject call(FREContext freContext, FREObject[] freObjects) {

        // freObjects is never read, because the intent covers every leaderboard rather than a
        // single board id.
        onShowLeaderboardsRequested(freContext);

        return null;
    }

    /**
     * Fetching the intent is asynchronous, so call() returns null before the screen opens.
     */
    public void onShowLeaderboardsRequested(final FREContext context) {
        // No stored account means nothing opens and the caller gets null with no error.
        if (ExtensionContext.googleSignInAccount == null)
        {
            return;
        }
        LeaderboardsClient leaderboardsClient = Games.getLeaderboardsClient(context.getActivity(), ExtensionContext.googleSignInAccount);

        leaderboardsClient.getAllLeaderboardsIntent()
                .addOnSuccessListener(new OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {
                        // This callback fires after call() has returned, so the activity is looked
                        // up again from the captured context at that point.
                        context.getActivity().startActivityForResult(intent, RC_UNUSED);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.e("AirGooglePlayGames", "Failed to get leaderboards intent", e);
                    }
                });
    }
}

/*
 * Opens the Play Games achievements screen from an AIR call. When an account is stored in the
 * shared ExtensionContext field, it asks an achievements client for the screen's intent and, once
 * that task succeeds, starts it for result on the context's activity. Failures are only logged,
 * and no value ever goes back to the caller.
 */
package com.fenraren.ane.googlegame.playgame;

import android.content.Intent;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.fenraren.ane.googlegame.ExtensionContext;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

public class AirGooglePlayGamesShowAchievements implements FREFunction {
    /**
     * Request code for the achievements screen. Returns under this code are not matched against it
     * here.
     */
    final int RC_UNUSED = 5001;

    @Override
    public FREObject call(FREContext freContext, FREObject[] freObjects) {

        onShowAchievementsRequested(freContext);

        return null;
    }

    /**
     * Fetching the intent is asynchronous, so call() returns null before the screen opens.
     */
    public void onShowAchievementsRequested(final FREContext context) {
        // Without a stored account the request is dropped silently, and neither an event nor an
        // error reaches the AIR side.
        if (ExtensionContext.googleSignInAccount == null)
        {
            return;
        }
        AchievementsClient achievementsClient = Games.getAchievementsClient(context.getActivity(), ExtensionContext.googleSignInAccount);

        achievementsClient.getAchievementsIntent()
                .addOnSuccessListener(new OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {
                        // This runs later when the task completes, which is why the context
                        // parameter is final and captured here.
                        context.getActivity().startActivityForResult(intent, RC_UNUSED);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.e("AirGooglePlayGames", "Could not get achievements intent", e);
                    }
                });
    }
}

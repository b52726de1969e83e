/*
 * Reports achievement progress from an AIR call: it reads an id and an integer, then builds an
 * achievements client for the current activity using the account stored in the shared
 * ExtensionContext field. It sends either an unlock or an increment. It always returns null.
 */
package com.fenraren.ane.googlegame.playgame;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.fenraren.ane.googlegame.ExtensionContext;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.Games;

/**
 * Arguments are (achievementId, value). A value of 0 unlocks outright, 1 to 10000 is an increment
 * by that many steps, and anything else is ignored.
 */
public class AirGooglePlayGamesReportAchievement implements FREFunction {

    @Override
    public FREObject call(FREContext freContext, FREObject[] freObjects) {
        String achievementId;
        int percentComplete;
        try
        {
            // A missing argument throws an index error and a non-numeric one fails conversion, so
            // nothing reaches the games service.
            achievementId = freObjects[0].getAsString();
            percentComplete = freObjects[1].getAsInt();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }

        // Uses whatever account sign-in stored.
        if (ExtensionContext.googleSignInAccount == null)
        {
            return null;
        }
        AchievementsClient achievementsClient = Games.getAchievementsClient(freContext.getActivity(), ExtensionContext.googleSignInAccount);
        // percentComplete holds a step count, not a percentage: 0 unlocks, 250 increments by 250,
        // and -1 or 10001 makes no call.
        if(percentComplete == 0)
        {
            achievementsClient.unlock(achievementId);
        }
        else if(percentComplete > 0 && percentComplete <= 10000)
        {
            achievementsClient.increment(achievementId, percentComplete);
        }

        return null;
    }
}

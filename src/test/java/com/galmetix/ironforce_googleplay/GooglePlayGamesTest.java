/*
 * Drives the Google Play Games bridge on a Robolectric-built UnityMainActivity and checks two
 * things: the Unity messages that UnityMessages captures from System.out, and the
 * 'local_play_games' preferences where signed-in results are kept. Sign-in goes through a screen
 * started for a result, which loginThroughTheScreen answers by hand. Each bridge call is followed
 * by idling the main looper, because the bridge posts its work there. Achievements, scores and the
 * standard screens take effect only after a successful sign-in.
 */
package com.galmetix.ironforce_googleplay;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.galmetix.ironforce_main.UnityMainActivity;
import com.galmetix.ironforce_main.UnityMessages;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayGamesTest {
    private UnityMessages unity;
    private UnityMainActivity activity;

    @Before
    public void start() {
        // Opened first so that every line printed from here on is recorded; stop() closes it,
        // which puts System.out back for the next test.
        unity = new UnityMessages();
        activity = Robolectric.buildActivity(UnityMainActivity.class).setup().get();
    }

    @After
    public void stop() {
        unity.close();
    }

    private void idle() {
        // Runs everything queued on the main looper, so the bridge's posted work has finished
        // before the assertions read its results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Login, then answers the sign-in screen: ok picks the local account, otherwise it is cancelled. */
    private void loginThroughTheScreen(boolean ok) {
        activity.Login("");
        idle();
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(GooglePlayGames.RC_SIGN_IN, screen.requestCode);
        // On success the request's own intent is handed back as the result data; on cancel no data
        // comes back, and the bridge reports GameCenter_OnSignFail.
        shadowOf(activity).receiveResult(screen.intent, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, ok ? screen.intent : null);
        idle();
    }

    /**
     * Per these tests, results are kept here under 'unlocked.<id>', 'steps.<id>' and
     * 'score.<board>'.
     */
    private SharedPreferences player() {
        return activity.getSharedPreferences("local_play_games", Context.MODE_PRIVATE);
    }

    @Test
    public void theManifestMakesGooglePlayGamesTheSdkAndLoginGoesThroughTheSignInScreen() {
        // With this SDK the game version is the empty string; the success message carries the
        // player id and display name joined by '~!~'.
        assertEquals("", activity.GetGameVersion());
        loginThroughTheScreen(true);
        assertEquals(Arrays.asList("GameCenter_OnSignSuccess(local_player~!~Local Player)"), unity.sent());
    }

    @Test
    public void aCancelledSignInFails() {
        loginThroughTheScreen(false);
        assertEquals(Arrays.asList("GameCenter_OnSignFail()"), unity.sent());
    }

    @Test
    public void theStoredAccountSignsInWithoutTheScreenUntilLogout() {
        loginThroughTheScreen(true);
        // With the account already stored, a second login starts no screen but still sends a
        // second success message.
        activity.Login("");
        idle();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        activity.Logout("");
        idle();
        assertEquals(Arrays.asList("GameCenter_OnSignSuccess(local_player~!~Local Player)",
                "GameCenter_OnSignSuccess(local_player~!~Local Player)", "GameCenter_OnSignGameCenterSignOut()"), unity.sent());
        loginThroughTheScreen(true);
    }

    @Test
    public void achievementsUnlockAtZeroAndIncrementUpToTenThousandSteps() {
        activity.More("reportAchievemnt", "early~!~0");
        idle();
        // Reported before any sign-in, so nothing may be stored.
        assertFalse("signed out, nothing is reported", player().contains("unlocked.early"));

        loginThroughTheScreen(true);
        activity.More("reportAchievemnt", "first~!~0");
        // Only counts from 1 to 10000 add steps: 5 + 10000 gives 10005, while 10001, -3, a
        // non-number and a missing count add nothing; a count of 0 unlocks instead.
        activity.More("reportAchievemnt", "steps~!~5");
        activity.More("reportAchievemnt", "steps~!~10000");
        activity.More("reportAchievemnt", "steps~!~10001");
        activity.More("reportAchievemnt", "steps~!~-3");
        activity.More("reportAchievemnt", "steps~!~x");
        activity.More("reportAchievemnt", "steps");
        idle();
        assertTrue(player().getBoolean("unlocked.first", false));
        assertEquals(10005, player().getInt("steps.steps", 0));

        activity.More("showStandardAchievements", "");
        idle();
        assertEquals("com.google.android.gms.games.SHOW_ACHIEVEMENTS", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void scoresAreSubmittedOnlyWhenSignedInAndAnswerSuccessOrFailure() {
        // Both calls happen while signed out: no message is sent, no score is stored and no
        // leaderboard screen is started.
        activity.More("reportScore", "board~!~10");
        activity.More("showStandardLeaderboard", "");
        idle();
        assertTrue(unity.sent().isEmpty());
        assertNull(shadowOf(activity).getNextStartedActivity());

        loginThroughTheScreen(true);
        activity.More("reportScore", "board~!~120");
        // A blank board id is answered with GameCenter_OnSubmitScoreField after the success for
        // 'board'; only the signed-in 120 is stored.
        activity.More("reportScore", " ~!~5");
        idle();
        assertEquals(Arrays.asList("GameCenter_OnSignSuccess(local_player~!~Local Player)",
                "GameCenter_OnSubmitScoreSuccess()", "GameCenter_OnSubmitScoreField()"), unity.sent());
        assertEquals(120, player().getLong("score.board", 0));

        activity.More("showStandardLeaderboard", "");
        idle();
        assertEquals("com.google.android.gms.games.SHOW_LEADERBOARDS", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void unknownMoreTagsAreIgnored() {
        loginThroughTheScreen(true);
        activity.More("somethingElse", "a~!~1");
        idle();
        assertEquals(Collections.singletonList("GameCenter_OnSignSuccess(local_player~!~Local Player)"), unity.sent());
    }
}

// Stand-in for Google Play Games' leaderboards (not served): the local player's best score per
// leaderboard, kept in the app's preferences; a blank leaderboard id is refused.
package com.google.android.gms.games;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.leaderboard.ScoreSubmissionData;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class LeaderboardsClient {
    private final SharedPreferences state;

    LeaderboardsClient(Activity activity) {
        state = GoogleSignIn.state(activity);
    }

    public Task<Intent> getAllLeaderboardsIntent() {
        return Tasks.forResult(new Intent("com.google.android.gms.games.SHOW_LEADERBOARDS"));
    }

    public void submitScore(String id, long score) {
        submitScoreImmediate(id, score);
    }

    public Task<ScoreSubmissionData> submitScoreImmediate(String id, long score) {
        if (id == null || id.trim().isEmpty()) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.DEVELOPER_ERROR)));
        }
        // Always keeps the larger score, whereas a Play Games leaderboard may be ordered so that a
        // smaller score is best.
        long best = Math.max(score, state.getLong("score." + id, Long.MIN_VALUE));
        state.edit().putLong("score." + id, best).commit();
        return Tasks.forResult(new ScoreSubmissionData(id, best));
    }
}

// Stand-in for Google Play Games' score submission result (not served).
package com.google.android.gms.games.leaderboard;

public class ScoreSubmissionData {
    private final String leaderboardId;
    private final long best;

    public ScoreSubmissionData(String leaderboardId, long best) {
        this.leaderboardId = leaderboardId;
        this.best = best;
    }

    @Override
    public String toString() {
        return leaderboardId + " best " + best;
    }
}

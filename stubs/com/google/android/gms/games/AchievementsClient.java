// Stand-in for Google Play Games' achievements (not served): unlocks and steps of the local
// player, kept in the app's preferences.
package com.google.android.gms.games;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class AchievementsClient {
    private final SharedPreferences state;

    AchievementsClient(Activity activity) {
        state = GoogleSignIn.state(activity);
    }

    public Task<Intent> getAchievementsIntent() {
        return Tasks.forResult(new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS"));
    }

    public void unlock(String id) {
        state.edit().putBoolean("unlocked." + id, true).commit();
    }

    public void increment(String id, int steps) {
        state.edit().putInt("steps." + id, state.getInt("steps." + id, 0) + steps).commit();
    }
}

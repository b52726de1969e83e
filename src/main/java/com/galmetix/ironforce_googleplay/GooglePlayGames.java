/*
 * Connects a Unity game to Google Play Games on Android. Login builds a games sign-in client and
 * reuses the last signed-in account when it holds the needed scopes; otherwise it tries silent
 * sign-in and then the interactive sign-in activity, whose result returns through
 * OnActivityResult. Every successful path ends in onConnected, which stores the account and
 * fetches the current player before reporting success to Unity, while failures end in
 * onDisconnected or a fail message. The stored account is shared state: the achievement and
 * leaderboard calls return early until it is set, and signOut clears it. More routes string tags
 * from Unity to those features, and the lifecycle hooks other than OnActivityResult do nothing.
 */
package com.galmetix.ironforce_googleplay;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import com.galmetix.ironforce_main.CFUtils;
import com.galmetix.ironforce_main.IGameSDK;
import com.galmetix.ironforce_main.ILifeCycle;
import com.galmetix.ironforce_main.UnityMainActivity;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.leaderboard.ScoreSubmissionData;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

public class GooglePlayGames extends IGameSDK implements ILifeCycle {

    public static String TAG = "GooglePlayGames";

    /**
     * Message names passed to CFUtils.SendMsg2Unity; the trailing comments give the payload each
     * carries, and the ones marked "{}" are sent with an empty string.
     */
    public static String OnSignGameCenterFail = "GameCenter_OnSignFail";//"{}"
    /**
     * Payload is the player id and display name joined by CFUtils.SEPARATOR, built in onConnected.
     */
    public static String OnSignGameCenterSuccess = "GameCenter_OnSignSuccess";//"{playerId}" + SEPARATOR + "{displayName}"
    public static String OnSignGameCenterSignOut = "GameCenter_OnSignGameCenterSignOut";//"{}"
    public static String OnSubmitScoreSuccess = "GameCenter_OnSubmitScoreSuccess";//"{}"
    public static String OnSubmitScoreField = "GameCenter_OnSubmitScoreField";//"{}"

    /**
     * Request code for the interactive sign-in activity; OnActivityResult acts only on results
     * carrying this code.
     */
    public static final int RC_SIGN_IN = 9001;
    /**
     * Used when opening the achievements and leaderboard screens, so OnActivityResult ignores what
     * those screens return.
     */
    public final int RC_UNUSED = 5001;

    private GoogleSignInClient googleSignInClient;
    private GoogleSignInOptions options;
    /**
     * Set by onConnected and cleared by onDisconnected and signOut; while it is null the
     * achievement and leaderboard methods return without doing anything.
     */
    private GoogleSignInAccount _googleSignInAccount;
    /**
     * When true, a silent sign-in failure that needs UI is reported as a failure instead of
     * launching the sign-in activity.
     */
    private boolean silent = false;

    private void setGoogleSignInAccount(GoogleSignInAccount googleSignInAccount){
        _googleSignInAccount = googleSignInAccount;
    }

    private GoogleSignInAccount getGoogleSignInAccount(){
        return _googleSignInAccount;
    }

    /**
     * Filled only after onConnected's player lookup succeeds, and reset by signOut.
     */
    public Player player = null;

    @Override
    public void Init(String data) {

    }

    @Override
    public void Login(String data) {
        // The data string is ignored; sign-in takes no parameters from Unity.
        signIn();
    }

    public void signIn() {
        // Options and client are rebuilt on every call, so the retry after sign-out below also
        // starts with a fresh client, which signInSilently and signOut depend on.
        options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).build();
        googleSignInClient = GoogleSignIn.getClient(UnityMainActivity.mainActivity, options);

        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(UnityMainActivity.mainActivity);
        // The cached account is reused only if it grants every scope the games options request;
        // otherwise silent sign-in is tried.
        if (GoogleSignIn.hasPermissions(account, options.getScopeArray())) {
            // Already signed in.
            // The signed in account is stored in the 'account' variable.
            Log.d(TAG,"Checking the last signed-in account if it can be used.");
            setGoogleSignInAccount(account);
            // Requesting the app id checks, as the log line says, whether the cached account can
            // still be used with the Games services before it is reported as connected.
            Games.getGamesClient(UnityMainActivity.mainActivity, getGoogleSignInAccount()).getAppId().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(@NonNull Task<String> task) {

                    if (task.isSuccessful()) {
                        Log.d(TAG,"Signed-in with the last signed-in account.");
                        onConnected(account);
                    }else {
                        Log.d(TAG,"signed-in account.Field");
                        // Sign out and attempt to sign in again.
                        googleSignInClient.signOut().addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                if (task.isSuccessful()) {
                                    Log.d(TAG,"Can't reuse the last signed-in account. Second attempt after sign out.");
                                    signIn();
                                } else {
                                    Log.e(TAG,"Can't reuse the last signed-in account and sign out failed.");
                                    onDisconnected();
                                }
                            }
                        });
                    }
                }

            });

        }else {
            Log.d(TAG,"signInClient.silentSignIn");
            signInSilently();
        }

    }
    /**
     * Uses googleSignInClient, so signIn must have created it first; the listeners are tied to the
     * main activity through the Task API's activity-scoped overloads.
     */
    private void signInSilently() {
        googleSignInClient.silentSignIn().addOnSuccessListener(UnityMainActivity.mainActivity, new OnSuccessListener<GoogleSignInAccount>() {
            @Override
            public void onSuccess(GoogleSignInAccount googleSignInAccount) {
                Log.d(TAG,"silentSignIn.onSuccess");
                onConnected(googleSignInAccount);

            }
        }).addOnFailureListener(UnityMainActivity.mainActivity,new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.d(TAG,"silentSignIn.onFailure");
                // Failures that are not an ApiException default to INTERNAL_ERROR and therefore
                // take the interactive sign-in branch.
                int status = CommonStatusCodes.INTERNAL_ERROR;
                if (e instanceof ApiException) {
                    status = ((ApiException)e).getStatusCode();
                 }
                switch (status){

                    // These three statuses can be resolved by the user, so the sign-in intent is
                    // launched and the outcome arrives in OnActivityResult with RC_SIGN_IN; any
                    // other status reports failure at once.
                    case CommonStatusCodes.SIGN_IN_REQUIRED:
                    case CommonStatusCodes.INTERNAL_ERROR:
                    case CommonStatusCodes.RESOLUTION_REQUIRED:
                        if (!silent) {
                            Log.d(TAG,"onFailure: startActivityForResult");
                            UnityMainActivity.mainActivity.startActivityForResult(googleSignInClient.getSignInIntent(), RC_SIGN_IN);
                        }else {
                            Log.i(TAG,"Sign-in failed. Run in silent mode and UI sign-in required.");
                            onDisconnected();
                        }
                        break;
                    default:
                        Log.e(TAG,"Sign-in failed with status code: " + status);
                        onDisconnected();
                }
                Log.e(TAG,"Sign-in failed with status code: " + status);
             }
        });
    }



    @Override
    public void Logout(String data) {
        signOut();
    }

    /**
     * If no client exists yet, nothing happens and Unity gets no sign-out message.
     */
    public void signOut() {
        Log.d(TAG,"signOut: Start");
        if(googleSignInClient != null){
            googleSignInClient.signOut()
                    .addOnCompleteListener(
                            new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {
                                    task.isSuccessful();
                                     // State is cleared whether or not the sign-out task
                                     // succeeded, and Unity is always told the user signed out.
                                     googleSignInClient  = null;
                                     setGoogleSignInAccount(null);
                                     player = null;

                                    CFUtils.SendMsg2Unity(OnSignGameCenterSignOut,"");
                                }
                            });
        }

        Log.d(TAG,"signOut: End");

    }

    @Override
    public void ExitGame(String data) {

    }

    @Override
    public void SwitchAccount(String data) {

    }


    @Override
    public void Pay(String data) {

    }

    @Override
    public void TraceEvent(String event, String data) {

    }

    /**
     * Opens the Play Games achievements screen; without a stored account it only logs and returns,
     * and a failure to get the intent sends nothing to Unity.
     */
    public void showStandardAchievements(){
        if (getGoogleSignInAccount() == null){
            Log.d(TAG,"showStandardAchievements: End");
            return;
        }
        Games.getAchievementsClient(UnityMainActivity.mainActivity, getGoogleSignInAccount())
                .getAchievementsIntent()
                .addOnSuccessListener(new OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {
                        UnityMainActivity.mainActivity.startActivityForResult(intent, RC_UNUSED);
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {

                    }
                });
        Log.d(TAG,"showStandardAchievements: End");

    }

    /**
     * A steps value of 0 unlocks the achievement, 1 to 10000 increments it by that amount (steps 5
     * calls increment(id, 5)), and negative or larger values do nothing; no result is reported
     * back to Unity.
     */
    public void reportAchievemnt(@NonNull String achievementId, int steps){
        Log.d(TAG,"reportAchievemnt: Start");

        if (getGoogleSignInAccount() == null){
            return;
        }
        AchievementsClient achievementsClient = Games.getAchievementsClient(UnityMainActivity.mainActivity, getGoogleSignInAccount());
        if(steps == 0){
            achievementsClient.unlock(achievementId);
        } else if (steps > 0 && steps <= 10000) {
            achievementsClient.increment(achievementId,steps);
        }
        Log.d(TAG,"reportAchievemnt: End");

    }

    /**
     * Opens the screen listing all leaderboards, following the same no-account and failure rules
     * as showStandardAchievements.
     */
    public void showStandardLeaderboard(){
        if (getGoogleSignInAccount() == null){
            Log.d(TAG,"showStandardLeaderboard: End");
            return;
        }
        Games.getLeaderboardsClient(UnityMainActivity.mainActivity, getGoogleSignInAccount()).getAllLeaderboardsIntent().addOnSuccessListener(new OnSuccessListener<Intent>() {
            @Override
            public void onSuccess(Intent intent) {
                 UnityMainActivity.mainActivity.startActivityForResult(intent,RC_UNUSED);

            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {

            }
        });
        Log.d(TAG,"showStandardLeaderboard: End");

    }

    /**
     * Unlike achievements, the submission result is reported to Unity as OnSubmitScoreSuccess or
     * OnSubmitScoreField, but nothing is sent when there is no stored account.
     */
    public void reportScore(@NonNull String leaderboardId,int score){
        Log.d(TAG,"reportScore: Start");
        if (getGoogleSignInAccount() == null){
            return;
        }
        Games.getLeaderboardsClient(UnityMainActivity.mainActivity, getGoogleSignInAccount())
                .submitScoreImmediate(leaderboardId, score)
                .addOnSuccessListener(new OnSuccessListener<ScoreSubmissionData>() {
                    @Override
                    public void onSuccess(ScoreSubmissionData scoreSubmissionData) {
                        CFUtils.SendMsg2Unity(OnSubmitScoreSuccess,"");
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                CFUtils.SendMsg2Unity(OnSubmitScoreField,"");
            }
        });
        Log.d(TAG,"reportScore: End");

    }

    @Override
    public void More(String tag, String data) {

        switch (tag){

            case "showStandardAchievements":
                showStandardAchievements();
                break;
            case "reportAchievemnt":
                try {
                    // Data is expected as id + SEPARATOR + number, for example an id followed by
                    // "3" calls reportAchievemnt(id, 3); String.split treats the separator as a
                    // regular expression, and any extra parts are ignored.
                    String[] split = data.split(CFUtils.SEPARATOR);
                    // With fewer than two parts the request is dropped silently; a non-numeric
                    // count or null data throws and is only logged below.
                    if (split.length < 2){
                        break;
                    }
                    int steps = Integer.parseInt(split[1]);

                    reportAchievemnt(split[0],steps);
                } catch (Exception e) {
                    Log.e(TAG,"More: reportAchievemnt:",e);
                }
                break;
            case "showStandardLeaderboard":
                showStandardLeaderboard();
                break;
            case "reportScore":
                try {
                    // Same id + SEPARATOR + number format as above, with the number used as the
                    // score passed to reportScore.
                    String[] split = data.split(CFUtils.SEPARATOR);
                    if (split.length < 2){
                        break;
                    }
                    int score = Integer.parseInt(split[1]);

                    reportScore(split[0],score);
                } catch (Exception e) {
                    Log.e(TAG,"More: reportAchievemnt:",e);
                }
                break;

        }

    }

    @Override
    public void OnStart() {

    }

    @Override
    public void OnRestart() {

    }

    @Override
    public void OnResume() {

    }

    @Override
    public void OnPause() {

    }

    @Override
    public void OnStop() {

    }

    @Override
    public void OnDestroy() {

    }

    @Override
    public void OnNewIntent(Intent intent) {

    }

    @Override
    public void OnRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    @Override
    public void OnActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                GoogleSignInAccount account = task.getResult(ApiException.class);
                Log.d(TAG,"OnActivityResult: " + account);
                onConnected(account);
            } catch (ApiException apiException) {
                onDisconnected();
            }
        }
    }

    @Override
    public void OnRestoreInstanceState(Bundle savedInstanceState) {

    }

    @Override
    public void OnSaveInstanceState(Bundle outState) {

    }

    @Override
    public void OnConfigurationChanged(Configuration newConfig) {

    }

    /**
     * Tells Unity sign-in failed, then clears the account so the feature methods return early
     * again.
     */
    private void onDisconnected() {
        Log.d(TAG,"onDisconnected()");
        CFUtils.SendMsg2Unity(OnSignGameCenterFail,"");
        setGoogleSignInAccount(null);

    }
    /**
     * The account is stored before the player lookup, so achievements and leaderboards stay usable
     * even if that lookup fails and Unity receives the fail message.
     */
    private void onConnected(GoogleSignInAccount googleSignInAccount) {
        Log.d(TAG,"onConnected: Start" + googleSignInAccount);
        setGoogleSignInAccount(googleSignInAccount);
        Games.getPlayersClient(UnityMainActivity.mainActivity, getGoogleSignInAccount()).getCurrentPlayer()
                .addOnSuccessListener(new OnSuccessListener<Player>() {
                    @Override
                    public void onSuccess(Player player) {
                        Log.d(TAG,"onConnected: onSuccess");
                        GooglePlayGames.this.player = player;
                        // Unity receives the player id and display name joined by
                        // CFUtils.SEPARATOR.
                        CFUtils.SendMsg2Unity(OnSignGameCenterSuccess,player.getPlayerId() + CFUtils.SEPARATOR + player.getDisplayName());

                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.d(TAG,"onConnected: onFailure" + e);
                        CFUtils.SendMsg2Unity(OnSignGameCenterFail,"");
                    }
                });

        Log.d(TAG,"onConnected: End");
    }

}

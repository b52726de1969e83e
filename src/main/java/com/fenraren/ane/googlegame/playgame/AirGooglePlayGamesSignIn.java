/*
 * Signs the player in to Google Play Games and reports the outcome to ActionScript as
 * ON_SIGN_IN_SUCCESS or ON_SIGN_IN_FAIL events through Extension.context. call builds games
 * sign-in options and a client, both kept for later steps. signIn then tries the last signed-in
 * account and verifies it with a getAppId request, or otherwise falls back to signInSilently,
 * which may launch the interactive sign-in activity. Each success path shown here ends in
 * onConnected, which stores the account in ExtensionContext and fetches the current Player, and
 * unresolvable failures end in onDisconnected. All work after call returns is asynchronous, so
 * call always returns null.
 */
package com.fenraren.ane.googlegame.playgame;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.fenraren.ane.googlegame.Extension;
import com.fenraren.ane.googlegame.ExtensionContext;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

public class AirGooglePlayGamesSignIn implements FREFunction
{
    public static String TAG = "AirGooglePlayGamesSignInFunction";

    /**
     * When true, a silent sign-in failure that needs user action reports failure instead of
     * opening the sign-in UI; it starts false.
     */
    private boolean silent = false;
    /**
     * Assigned in call and read by signIn for the scope check, so signIn relies on call having run
     * first.
     */
    private GoogleSignInOptions options;

    @Override
    public FREObject call(FREContext freContext, FREObject[] freObjects)
    {
        Log.d(TAG, "call");

        options = new GoogleSignInOptions
                        .Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                        .build();
        // Shared through ExtensionContext so the sign-out retry here and the separate sign-out
        // function use the same client.
        ExtensionContext.googleSignInClient = GoogleSignIn.getClient(freContext.getActivity(), options);

        signIn(freContext);

        return null;
    }

    private void signIn(final FREContext freContext)
    {
        final GoogleSignInAccount googleSignInAccount = GoogleSignIn.getLastSignedInAccount(freContext.getActivity());

        // A cached account can be reused only if it already holds every scope of the games
        // options; otherwise silent sign-in is tried.
        if (GoogleSignIn.hasPermissions(googleSignInAccount, options.getScopeArray()))
        {
            Log.d(TAG, "Checking the last signed-in account if it can be used.");
            // Stored before the check so the games client is built for this account; onConnected
            // stores the same account again on success.
            ExtensionContext.googleSignInAccount = googleSignInAccount;
            Games.getGamesClient(freContext.getActivity(), ExtensionContext.googleSignInAccount)
                    .getAppId()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(Task<String> task)
                        {
                            // A failed getAppId means the cached account cannot be used, so it is
                            // signed out and signIn runs again; a failed sign-out ends the attempt
                            // with ON_SIGN_IN_FAIL.
                            if (task.isSuccessful()) {
                                Log.d(TAG, "Signed-in with the last signed-in account.");
                                onConnected(freContext, googleSignInAccount);
                            } else {
                                // Sign out and sign in again.
                                ExtensionContext.googleSignInClient.signOut()
                                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                                            @Override
                                            public void onComplete(Task<Void> task) {
                                                if (task.isSuccessful()) {
                                                    Log.d(TAG, "Can't reuse the last signed-in account. Second attempt after sign out.");
                                                    signIn(freContext);
                                                } else {
                                                    Log.e(TAG, "Can't reuse the last signed-in account and sign out failed.");
                                                    onDisconnected();
                                                }
                                            }
                                        });
                            }
                        }
                    });
        }
        else
        {
            Log.d(TAG, "signInClient.silentSignIn");
            signInSilently(freContext);
        }
    }

    private void signInSilently(final FREContext freContext)
    {
        // The activity-scoped listeners are detached if the activity stops before the task
        // completes, so no event is dispatched in that case.
        ExtensionContext.googleSignInClient.silentSignIn().addOnSuccessListener(
                freContext.getActivity(), new OnSuccessListener<GoogleSignInAccount>() {
                    @Override
                    public void onSuccess(GoogleSignInAccount googleSignInAccount) {
                        // The signed in account is stored in the task's result.
                        Log.d(TAG, "silentSignIn.onSuccess");
                        onConnected(freContext, googleSignInAccount);
                    }
                })
                .addOnFailureListener(freContext.getActivity(), new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.d(TAG, "silentSignIn.onFailure");

                        // 8: internal error, used when no status code is available
                        int statusCode = 8;
                        // Any other exception keeps the internal-error code, so it is treated as
                        // resolvable and can lead to the UI flow.
                        if (e instanceof ApiException) {
                            statusCode = ((ApiException) e).getStatusCode();
                        }

                        // 4: sign-in required, 8: internal error, 6: resolution required
                        if (statusCode == 4 ||
                                statusCode == 8 ||
                                statusCode == 6) {
                            // For example, status 4 with silent false launches the sign-in intent
                            // under RC_SIGN_IN, while status 7 skips this branch, logs, and
                            // dispatches ON_SIGN_IN_FAIL.
                            if (!silent) {
                                // Start the UI sign in flow as the Google Play services APIs need to resolve
                                // a problem or the user needs to update their settings or consent to more scopes.
                                freContext.getActivity()
                                        .startActivityForResult(
                                                ExtensionContext.googleSignInClient.getSignInIntent(),
                                                RC_SIGN_IN
                                        );
                            } else {
                                Log.i(TAG, "Sign-in failed. Run in silent mode and UI sign-in required.");
                                onDisconnected();
                            }
                        } else {
                            Log.e(TAG, "Sign-in failed with status code: " + statusCode);
                            onDisconnected();
                        }
                    }
                });
    }


    /**
     * Request code passed along with the sign-in intent, so the resulting activity result carries
     * this code.
     */
    public static final int RC_SIGN_IN = 9001;

    /**
     * Public and static so a sign-in completed elsewhere can hand over its account; the account is
     * stored first, then the current Player is fetched with it.
     */
    public static void onConnected(final FREContext freContext, GoogleSignInAccount googleSignInAccount)
    {
        ExtensionContext.googleSignInAccount = googleSignInAccount;

        Games.getPlayersClient(freContext.getActivity(), ExtensionContext.googleSignInAccount)
                .getCurrentPlayer()
                .addOnSuccessListener(new OnSuccessListener<Player>() {
                    @Override
                    public void onSuccess(Player player) {
                        // Cached before dispatching so ON_SIGN_IN_SUCCESS handlers can already
                        // query the name, ID and login state.
                        ExtensionContext.player = player;
                        Log.d(TAG, player.getPlayerId());
                        Extension.context.dispatchEvent("ON_SIGN_IN_SUCCESS");
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.d(TAG, "onFailure");
                        e.printStackTrace();
                        // The account stored above is left in place here; only the event reports
                        // the failure.
                        Extension.context.dispatchEvent("ON_SIGN_IN_FAIL");
                    }
                });
    }

    public static void onDisconnected()
    {
        Log.d(TAG, "onDisconnected()");

        // Only the account is cleared; the cached player and the sign-in client keep their values.
        Extension.context.dispatchEvent("ON_SIGN_IN_FAIL");
        ExtensionContext.googleSignInAccount = null;
    }
}

// Stand-in for Google sign-in (not served): one local player on this device, no network. The
// signed-in state lives in the app's preferences "local_play_games"; the sign-in screen is an
// intent whose result, handed back unchanged, means the user chose the local account.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Arrays;

public final class GoogleSignIn {
    static final String ACCOUNT_EXTRA = "googleSignInAccount";
    static final int SIGN_IN_CANCELLED = 12501;

    private GoogleSignIn() {
    }

    public static SharedPreferences state(Context context) {
        return context.getSharedPreferences("local_play_games", Context.MODE_PRIVATE);
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity, options);
    }

    /**
     * Reads this stub's preferences rather than the account Play services keeps; no saved scopes
     * gives null.
     */
    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        SharedPreferences state = state(context);
        if (!state.contains("scopes")) {
            return null;
        }
        return new GoogleSignInAccount(state.getString("scopes", "").split(" "));
    }

    public static boolean hasPermissions(GoogleSignInAccount account, Scope... scopes) {
        return account != null && account.getGrantedScopes().containsAll(Arrays.asList(scopes));
    }

    /**
     * Any intent carrying the account extra counts as a sign-in and saves its scopes; otherwise
     * the task fails as cancelled.
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || !data.hasExtra(ACCOUNT_EXTRA)) {
            return Tasks.forException(new ApiException(new Status(SIGN_IN_CANCELLED)));
        }
        return Tasks.forResult(signIn(GoogleSignInClient.context, data.getStringArrayExtra(ACCOUNT_EXTRA)));
    }

    static GoogleSignInAccount signIn(Context context, String[] scopes) {
        state(context).edit().putString("scopes", String.join(" ", scopes)).commit();
        return new GoogleSignInAccount(scopes);
    }

    static Task<GoogleSignInAccount> signInRequired() {
        return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
    }
}

// Stand-in for Google sign-in's client (not served): silent sign-in succeeds only while the
// local player is signed in; the sign-in screen is an intent offering the local account.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    static Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Activity activity, GoogleSignInOptions options) {
        context = activity.getApplicationContext();
        this.options = options;
    }

    private String[] scopeUris() {
        Scope[] scopes = options.getScopeArray();
        String[] uris = new String[scopes.length];
        for (int i = 0; i < scopes.length; i++) {
            uris[i] = scopes[i].getScopeUri();
        }
        return uris;
    }

    /**
     * On success the stored scopes are replaced by this client's requested ones, with no server
     * check as the real client makes.
     */
    public Task<GoogleSignInAccount> silentSignIn() {
        if (!GoogleSignIn.state(context).contains("scopes")) {
            return GoogleSignIn.signInRequired();
        }
        return Tasks.forResult(GoogleSignIn.signIn(context, scopeUris()));
    }

    public Intent getSignInIntent() {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN")
                .putExtra(GoogleSignIn.ACCOUNT_EXTRA, scopeUris());
    }

    public Task<Void> signOut() {
        GoogleSignIn.state(context).edit().remove("scopes").commit();
        return Tasks.forResult(null);
    }
}

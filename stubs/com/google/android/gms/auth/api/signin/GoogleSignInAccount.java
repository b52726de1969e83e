// Stand-in for Google sign-in's account (not served): the local player's account and the
// scopes it was granted.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.HashSet;
import java.util.Set;

public class GoogleSignInAccount {
    private final Set<Scope> scopes = new HashSet<>();

    GoogleSignInAccount(String[] scopeUris) {
        for (String uri : scopeUris) {
            scopes.add(new Scope(uri));
        }
    }

    public Set<Scope> getGrantedScopes() {
        return scopes;
    }

    @Override
    public String toString() {
        return "GoogleSignInAccount" + scopes;
    }
}

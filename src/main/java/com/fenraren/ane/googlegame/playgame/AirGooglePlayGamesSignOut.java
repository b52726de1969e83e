/*
 * Signs the player out: the cached player is cleared at once, then the shared sign-in client signs
 * out asynchronously, and on completion the client, account and player are all cleared.
 */
package com.fenraren.ane.googlegame.playgame;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.fenraren.ane.googlegame.ExtensionContext;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public class AirGooglePlayGamesSignOut implements FREFunction {

    @Override
    public FREObject call(FREContext freContext, FREObject[] freObjects) {

        // Cleared synchronously so the login check reports false before the sign-out task
        // finishes.
        ExtensionContext.player = null;
        signOut();
        return null;
    }


    private void signOut()
    {
        if(ExtensionContext.googleSignInClient != null) {
            ExtensionContext.googleSignInClient.signOut()
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            // The outcome is not acted on; state is reset whether sign-out
                            // succeeded or failed.
                            task.isSuccessful();

                            ExtensionContext.googleSignInClient = null;
                            ExtensionContext.googleSignInAccount = null;
                            ExtensionContext.player = null;
                        }
                    });
        }
    }
}

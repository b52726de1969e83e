/*
 * Serves as the Adobe AIR native extension entry point, which the runtime drives through
 * initialize, createContext and dispose. Only the id "fiksu" yields a context. A single
 * FiksuContext is created lazily and cached in a field, so repeated createContext calls return the
 * same instance until dispose releases and clears it.
 */
package com.velteno.fiksu.ane;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class FiksuANE implements FREExtension {

    // Constants
    private static final String LOG_TAG = "FiksuANE";

    // Members
    private FiksuContext fiksuContext = null;

    // FREExtension Methods
    public void initialize() {
        Log.i(LOG_TAG, "Initialize");
    }

    public FREContext createContext(String contextId) {
        Log.i(LOG_TAG, "createContext - " + contextId);

        FREContext context = null;
        // Any other id, including one differing only in case, gets null back.
        if (contextId.equals("fiksu")) {
            try {
                if (fiksuContext == null) {
                    Log.i(LOG_TAG, "Creating context");
                    fiksuContext = new FiksuContext(contextId);
                }

                Log.i(LOG_TAG, "Setting context to be returned");
                context = fiksuContext;
            }
            catch (Exception e) {
                // If the constructor throws, the field stays null and null is returned, so a later
                // call retries creation.
                Log.e(LOG_TAG, "createContext failed");
                e.printStackTrace();
            }
        }

        if (context != null) {
            Log.i(LOG_TAG, "createContext complete");
        }
        else {
            Log.i(LOG_TAG, "invalid context");
        }

        return context;
    }

    public void dispose() {
        Log.i(LOG_TAG, "Disposing extension");
        if (fiksuContext != null) {
            fiksuContext.dispose();
        }
        fiksuContext = null;
    }
}

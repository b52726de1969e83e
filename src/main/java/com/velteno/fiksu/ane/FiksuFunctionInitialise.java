/*
 * Implements the native function registered as "initialiseFiksuSession". It starts Fiksu tracking
 * for the application that owns the context's activity, then logs and swallows any failure, so the
 * ActionScript caller gets null either way.
 */
package com.velteno.fiksu.ane;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.fiksu.asotracking.FiksuTrackingManager;

public class FiksuFunctionInitialise implements FREFunction {

    // Constants
    public static final String KEY = "initialiseFiksuSession";
    public static final String LOG_TAG = "FiksuFunctionInitialise";

    // FREFunction Methods
    @Override
    public FREObject call(FREContext context, FREObject[] args) {

        // The cast is outside the try, so a context of another type throws ClassCastException to
        // the runtime.
        FiksuContext fiksuContext = (FiksuContext)context;
        Log.i(LOG_TAG, "Invoked initialiseFiksuSession");
        try {
            FiksuTrackingManager.initialize(fiksuContext.getActivity().getApplication());
        }
        catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());
            e.printStackTrace();
        }
        return null;
    }
}

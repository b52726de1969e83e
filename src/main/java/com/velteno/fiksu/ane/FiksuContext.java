/*
 * Acts as the context the extension hands to the AIR runtime. It holds no state of its own and
 * exposes two native functions under their KEY strings, which become the names ActionScript calls.
 * Each getFunctions call builds a fresh map with new function instances.
 */
package com.velteno.fiksu.ane;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;

import java.util.HashMap;
import java.util.Map;

public class FiksuContext extends FREContext {

    // Constants
    private static final String LOG_TAG = "FiksuContext";

    // Constructors
    public FiksuContext(String contextId) {
        Log.i(LOG_TAG, "Creating context - " + contextId);
    }

    // FREContext Methods
    @Override
    public Map<String, FREFunction> getFunctions() {
        Log.i(LOG_TAG, "Creating function Map");

        Map<String, FREFunction> functionMap = new HashMap<String, FREFunction>();
        functionMap.put(FiksuFunctionInitialise.KEY, new FiksuFunctionInitialise());
        functionMap.put(FiksuFunctionUploadPurchaseEventWithPriceAndCurrency.KEY, new FiksuFunctionUploadPurchaseEventWithPriceAndCurrency());

        return functionMap;
    }

    /**
     * Only logs, since the class holds nothing to release.
     */
    @Override
    public void dispose() {
        Log.i(LOG_TAG, "Dispose context");
    }
}

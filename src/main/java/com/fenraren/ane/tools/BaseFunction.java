package com.fenraren.ane.tools;

import android.util.Log;

import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

/** Base of the context's inline functions. */
public abstract class BaseFunction implements FREFunction {
    /** The argument as a String, or null when it is missing or not a String. */
    protected String getStringFromFREObject(FREObject object) {
        try {
            return object == null ? null : object.getAsString();
        } catch (Exception e) {
            Log.e("BaseFunction", "getStringFromFREObject", e);
            return null;
        }
    }
}

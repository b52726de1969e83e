// Stand-in for the Adobe AIR runtime's extension API (com.adobe.fre, not served): a context
// lives in the AIR host activity of com.adobe.air.AndroidActivityWrapper; its events are printed.
package com.adobe.fre;

import android.app.Activity;

import com.adobe.air.AndroidActivityWrapper;

import java.util.Map;

public abstract class FREContext {
    public abstract Map<String, FREFunction> getFunctions();

    public abstract void dispose();

    public Activity getActivity() {
        return AndroidActivityWrapper.GetAndroidActivityWrapper().getActivity();
    }

    /** May be called from any thread; ActionScript would get a StatusEvent(code, level). */
    public void dispatchStatusEventAsync(String code, String level) {
        System.out.println("AIR event " + code + " " + level);
    }
}

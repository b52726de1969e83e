/*
 * Keeps one process-wide UuidUtils instance, bound to the application context. That context is
 * copied into the inherited context field.
 */
package com.velteno.liboffers.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public final class UuidUtils_
    extends UuidUtils
{

    private static UuidUtils_ instance;
    private Context boundContext;

    private UuidUtils_(Context context) {
        this.boundContext = context;
        bindContext();
    }

    public void afterSetContentView_() {
        if (!(boundContext instanceof Activity)) {
            return ;
        }
    }

    public View findViewById(int id) {
        return ((Activity) boundContext).findViewById(id);
    }

    private void bindContext() {
        if (boundContext instanceof Activity) {
            Activity activity = ((Activity) boundContext);
        }
        context = boundContext;
    }

    public static UuidUtils_ getInstance_(Context context) {
        // Only the first call creates the instance, from that caller's application context. Later
        // calls return the same object and ignore their argument.
        if (instance == null) {
            instance = new UuidUtils_(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Does nothing, so the shared instance stays bound to the application context it was created
     * with.
     */
    public void rebind(Context context) {
    }

}

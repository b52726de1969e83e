/*
 * Singleton holder for GoogleAnalyticsPoster, built from the application context on the first
 * getInstance_ call. It adds no behaviour of its own, so callers must still call init with the
 * config, a context and the analytics instance before logging anything.
 */
package com.velteno.liboffers.telemetry;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public final class GoogleAnalyticsPoster_
    extends GoogleAnalyticsPoster
{

    private Context context;
    private static GoogleAnalyticsPoster_ instance;

    private GoogleAnalyticsPoster_(Context context) {
        this.context = context;
        initContext();
    }

    public void afterSetContentView_() {
        if (!(context instanceof Activity)) {
            return ;
        }
    }

    public View findViewById(int id) {
        return ((Activity) context).findViewById(id);
    }

    private void initContext() {
        if (context instanceof Activity) {
            Activity activity = ((Activity) context);
        }
    }

    public static GoogleAnalyticsPoster_ getInstance_(Context context) {
        if (instance == null) {
            // Holds the application context, and later calls ignore their argument.
            instance = new GoogleAnalyticsPoster_(context.getApplicationContext());
        }
        return instance;
    }

    public void rebind(Context context) {
    }

}

/*
 * Creates AnalyticsPosterProxy instances that keep a context; init does nothing, so rebind only
 * swaps the stored context.
 */
package com.velteno.liboffers.telemetry;

import android.content.Context;

public final class AnalyticsPosterProxy_ extends AnalyticsPosterProxy {

    private Context context;

    private AnalyticsPosterProxy_(Context context) {
        this.context = context;
        init();
    }

    private void init() {
    }

    /**
     * Each call returns a new proxy with its own empty poster list.
     */
    public static AnalyticsPosterProxy_ getInstance_(Context context) {
        return new AnalyticsPosterProxy_(context);
    }

    public void rebind(Context context) {
        this.context = context;
        init();
    }

}

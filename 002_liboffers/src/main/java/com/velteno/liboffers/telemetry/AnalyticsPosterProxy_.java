/*
 * Proxy subclass that only records its context. getInstance_ builds a new proxy each call,
 * starting with the superclass's empty poster list; afterSetContentView_, initBeans and rebind
 * only check or store the context.
 */
package com.velteno.liboffers.telemetry;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public final class AnalyticsPosterProxy_
    extends AnalyticsPosterProxy
{

    private Context context_;

    private AnalyticsPosterProxy_(Context context) {
        context_ = context;
        initBeans();
    }

    public void afterSetContentView_() {
        if ((context_ instanceof Activity)) {
        } else {
            return ;
        }
    }

    /**
     * Requires an Activity context; any other throws ClassCastException.
     */
    public View findViewById(int id) {
        Activity activity = ((Activity) context_);
        return activity.findViewById(id);
    }

    private void initBeans() {
        if ((context_ instanceof Activity)) {
            Activity activity = ((Activity) context_);
        }
    }

    public static AnalyticsPosterProxy_ getInstance_(Context context) {
        return new AnalyticsPosterProxy_(context);
    }

    /**
     * Only swaps the stored context; the poster list is kept.
     */
    public void rebind(Context context) {
        context_ = context;
        initBeans();
    }

}

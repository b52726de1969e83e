/*
 * Wraps InjectedBean around a held Context. Each getInstance_ call builds a new object, and rebind
 * later replaces the held context. findViewById looks up views through that context.
 */
package com.velteno.liboffers.test;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public final class InjectedBean_
    extends InjectedBean
{

    private Context context;

    private InjectedBean_(Context context) {
        this.context = context;
        bindContext();
    }

    public void afterSetContentView_(){
        if (!(context instanceof Activity)) {
            return ;
        }
    }

    /**
     * The held context must be an Activity, or this cast throws ClassCastException.
     */
    public View findViewById(int id) {
        return ((Activity) context).findViewById(id);
    }

    private void bindContext() {
        if (context instanceof Activity) {
            Activity activity = ((Activity) context);
        }
    }

    public static InjectedBean_ getInstance_(Context context) {
        return new InjectedBean_(context);
    }

    public void rebind(Context context) {
        this.context = context;
        bindContext();
    }

}

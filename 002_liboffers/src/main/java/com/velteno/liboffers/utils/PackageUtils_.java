/*
 * Wraps PackageUtils around a held Context. Each getInstance_ call creates a new object, and
 * rebind swaps the context in place. findViewById resolves views through that context.
 */
package com.velteno.liboffers.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public final class PackageUtils_
    extends PackageUtils
{

    private Context context;

    private PackageUtils_(Context context) {
        this.context = context;
        bindContext();
    }

    public void afterSetContentView_() {
        if (!(context instanceof Activity)) {
            return ;
        }
    }

    /**
     * Works only while the held context is an Activity; any other Context makes the cast throw
     * ClassCastException.
     */
    public View findViewById(int id) {
        return ((Activity) context).findViewById(id);
    }

    private void bindContext() {
        if (context instanceof Activity) {
            Activity activity = ((Activity) context);
        }
    }

    public static PackageUtils_ getInstance_(Context context) {
        return new PackageUtils_(context);
    }

    public void rebind(Context context) {
        this.context = context;
        bindContext();
    }

}

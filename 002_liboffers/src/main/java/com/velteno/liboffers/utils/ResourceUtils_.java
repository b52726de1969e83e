/*
 * Creates a ResourceUtils with its context already set. Each getInstance_ call makes a new
 * instance and copies the given Context into the inherited context field, which
 * readRawResourceAsString reads. rebind repeats that copy.
 */
package com.velteno.liboffers.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public final class ResourceUtils_
    extends ResourceUtils
{

    private Context boundContext;

    private ResourceUtils_(Context context) {
        boundContext = context;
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
        // This assignment is what readRawResourceAsString depends on. Because rebind calls this
        // method again, later reads use the new context.
        context = boundContext;
    }

    public static ResourceUtils_ getInstance_(Context context) {
        return new ResourceUtils_(context);
    }

    public void rebind(Context context) {
        boundContext = context;
        bindContext();
    }

}

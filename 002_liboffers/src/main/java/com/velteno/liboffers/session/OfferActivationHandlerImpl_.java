/*
 * A subclass of OfferActivationHandlerImpl that holds a bound Context and copies it into the
 * inherited context field, the one openExternalUrl uses to start activities. Each getInstance_
 * call builds a separate instance, and rebind swaps the Context on an existing one.
 */
package com.velteno.liboffers.session;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public final class OfferActivationHandlerImpl_
    extends OfferActivationHandlerImpl
{

    private Context boundContext;

    private OfferActivationHandlerImpl_(Context context) {
        boundContext = context;
        init_();
    }

    public void afterSetContentView_() {
        if (!(boundContext instanceof Activity)) {
            return ;
        }
    }

    /**
     * Casts the bound Context to Activity, so it only works when an Activity was supplied.
     */
    public View findViewById(int id) {
        return ((Activity) boundContext).findViewById(id);
    }

    private void init_() {
        if (boundContext instanceof Activity) {
            Activity activity = ((Activity) boundContext);
        }
        // Without this assignment, context stays null and every offer activation fails inside
        // startActivity.
        context = boundContext;
    }

    public static OfferActivationHandlerImpl_ getInstance_(Context context) {
        return new OfferActivationHandlerImpl_(context);
    }

    /**
     * Goes back through init_ so that the inherited context field matches the new binding.
     */
    public void rebind(Context context) {
        boundContext = context;
        init_();
    }

}

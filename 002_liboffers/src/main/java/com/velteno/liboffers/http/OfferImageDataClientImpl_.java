/*
 * Wraps OfferImageDataClientImpl so that downloadImageDataForOffer runs on BackgroundExecutor
 * instead of the caller's thread. The context it is built or rebound with is copied into the
 * inherited context field, which the superclass uses to post results to the main looper.
 */
package com.velteno.liboffers.http;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;

import com.velteno.liboffers.model.Offer;
import com.googlecode.androidannotations.api.BackgroundExecutor;

public final class OfferImageDataClientImpl_
    extends OfferImageDataClientImpl
{

    /**
     * Holds the context given at construction or rebind; injectDependencies copies it into the
     * inherited field.
     */
    private Context context2;

    private OfferImageDataClientImpl_(Context context) {
        context2 = context;
        injectDependencies();
    }

    public void afterSetContentView_() {
        if (!(context2 instanceof Activity)) {
            return ;
        }
    }

    public View findViewById(int id) {
        return ((Activity) context2).findViewById(id);
    }

    private void injectDependencies() {
        if (context2 instanceof Activity) {
            Activity activity = ((Activity) context2);
        }
        context = context2;
    }

    /**
     * Builds a new instance on every call.
     */
    public static OfferImageDataClientImpl_ getInstance_(Context context) {
        return new OfferImageDataClientImpl_(context);
    }

    public void rebind(Context context) {
        context2 = context;
        injectDependencies();
    }

    /**
     * Returns at once. The download, its single retry and the result posting run on a background
     * thread, and a RuntimeException escaping them is logged, not rethrown.
     */
    @Override
    public void downloadImageDataForOffer(final Offer offer, final OfferImageDataClientResultHandler resultHandler) {
        BackgroundExecutor.execute(new Runnable() {


            public void run() {
                try {
                    OfferImageDataClientImpl_.super.downloadImageDataForOffer(offer, resultHandler);
                } catch (RuntimeException e) {
                    Log.e("OfferImageDataClientImpl_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

}

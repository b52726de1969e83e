/*
 * Holds one process-wide OfferPrivateSession whose cache, activation handler, download controller
 * and analytics controller fields are filled from their own getInstance_ factories when it is
 * built. It moves two dialog calls onto other threads: displayActivationDialog runs the superclass
 * logic through BackgroundExecutor, and doDisplayActivationDialog posts it to handler_. A
 * RuntimeException from either is logged, not rethrown, and the caller returns before the work
 * runs.
 */
package com.velteno.liboffers.session;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.velteno.liboffers.http.Cache_;
import com.velteno.liboffers.http.OfferDownloadControllerImpl_;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.telemetry.AnalyticsPostController_;
import com.googlecode.androidannotations.api.BackgroundExecutor;

import java.util.HashMap;

public final class OfferPrivateSession_ extends OfferPrivateSession {
    private Context context_;
    /**
     * The no-argument Handler binds to the Looper of the thread that builds the singleton, so
     * posted dialogs run on that thread; building it on a thread without a Looper throws.
     */
    private Handler handler_ = new Handler();
    /**
     * Set once by getInstance_; after that, every call returns this object and ignores its context
     * argument.
     */
    private static OfferPrivateSession_ instance_;
    public void afterSetContentView_() {
        if ((context_ instanceof Activity)) {
        } else {
            return ;
        }
        ((Cache_) cache).afterSetContentView_();
        ((OfferActivationHandlerImpl_) activationHandler).afterSetContentView_();
        ((OfferDownloadControllerImpl_) downloadController).afterSetContentView_();
        ((AnalyticsPostController_) analyticsPostController).afterSetContentView_();
    }

    /**
     * Casts context_ to Activity, so calling this with any other context throws
     * ClassCastException.
     */
    public View findViewById(int id) {
        Activity activity = ((Activity) context_);
        return activity.findViewById(id);
    }

    private void isUiSupported() {
        if ((context_ instanceof Activity)) {
            Activity activity = ((Activity) context_);
        }
        // These assignments run after super(context) returns, so the superclass constructor sees
        // these fields still unset.
        cache = Cache_.getInstance_(context_);
        activationHandler = OfferActivationHandlerImpl_.getInstance_(context_);
        downloadController = OfferDownloadControllerImpl_.getInstance_(context_);
        analyticsPostController = AnalyticsPostController_.getInstance_(context_);
    }

    private OfferPrivateSession_(Context context) {
        super(context);
        context_ = context;
        isUiSupported();
    }

    public static OfferPrivateSession_ getInstance_(Context context) {
        if (instance_ == null) {
            // Application context is stored, which is not an Activity, so afterSetContentView_
            // returns at its first check for this instance.
            instance_ = new OfferPrivateSession_(context.getApplicationContext());
        }
        return instance_;
    }

    public void rebind(Context context) {
    }

    /**
     *
     * Posted to the handler's thread
     *
     */
    @Override
    public void doDisplayActivationDialog(final Activity activityForDialog, final OfferActivationHandler.DialogType dialogType, final Offer offer, final HashMap<String,Object> activationData) {
        // The Runnable is queued, so the dialog is shown later on the handler's thread, not within
        // this call.
        handler_.post(new Runnable() {
            @Override
            public void run() {
                try {
                    OfferPrivateSession_.super.doDisplayActivationDialog(activityForDialog, dialogType, offer, activationData);
                } catch (RuntimeException e) {
                    Log.e("OfferPrivateSession_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        }
        );
    }

    @Override
    public void displayActivationDialog(final OfferActivationHandler.DialogType dialogType, final Offer offer, final HashMap<String,Object> activationData) {
        // The superclass work runs off the calling thread; any RuntimeException it throws is
        // logged and dropped.
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    OfferPrivateSession_.super.displayActivationDialog(dialogType, offer, activationData);
                } catch (RuntimeException e) {
                    Log.e("OfferPrivateSession_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        }
        );
    }

}

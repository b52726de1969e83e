/*
 * Wires AnalyticsPostController's dependencies from a Context. Each getInstance_ call builds a new
 * controller, and initBeans sets context and fetches the proxy, uuid utils, both posters and the
 * conversion controller from their factories before calling initPosters. rebind replaces the
 * context and repeats this wiring.
 */
package com.velteno.liboffers.telemetry;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.velteno.liboffers.http.ConversionControllerImpl_;
import com.velteno.liboffers.utils.UuidUtils_;

/**
 *
 * Chooses which analytics implementations to post to depending on what is
 * enabled in the config. Acts as a proxy to AnalyticsPoster and
 * OfferGuiTelemetryHandler.
 * 
 */
public final class AnalyticsPostController_
    extends AnalyticsPostController
{

    private Context context_;

    private AnalyticsPostController_(Context context) {
        context_ = context;
        initBeans();
    }

    /**
     * Returns at once unless the context is an Activity; otherwise forwards to each dependency.
     */
    public void afterSetContentView_() {
        if ((context_ instanceof Activity)) {
        } else {
            return ;
        }
        ((AnalyticsPosterProxy_) proxy).afterSetContentView_();
        ((UuidUtils_) uuidUtils).afterSetContentView_();
        ((GoogleAnalyticsPoster_) googlePoster).afterSetContentView_();
        ((ConversionControllerImpl_) conversionController).afterSetContentView_();
        ((ConversionAnalyticsPoster_) conversionPoster).afterSetContentView_();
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
        context = context_;
        proxy = AnalyticsPosterProxy_.getInstance_(context_);
        uuidUtils = UuidUtils_.getInstance_(context_);
        googlePoster = GoogleAnalyticsPoster_.getInstance_(context_);
        conversionController = ConversionControllerImpl_.getInstance_(context_);
        conversionPoster = ConversionAnalyticsPoster_.getInstance_(context_);
        // Runs last because it reads googlePoster, conversionPoster and proxy, which must already
        // be set.
        initPosters();
    }

    public static AnalyticsPostController_ getInstance_(Context context) {
        // Not cached: every call gives a separate controller with its own proxy.
        return new AnalyticsPostController_(context);
    }

    /**
     * Replaces the proxy, so a proxy returned earlier stops receiving list updates, and the new
     * one stays empty until streams change.
     */
    public void rebind(Context context) {
        context_ = context;
        initBeans();
    }

}

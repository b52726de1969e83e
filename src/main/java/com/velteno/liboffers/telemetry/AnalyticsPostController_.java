/*
 * Builds an AnalyticsPostController by wiring each bean through the getInstance_ factories for its
 * context, then running the two after-injection methods.
 */
package com.velteno.liboffers.telemetry;

import android.content.Context;

import com.velteno.liboffers.http.ConversionControllerImpl_;
import com.velteno.liboffers.user.UuidManager_;

public final class AnalyticsPostController_
    extends AnalyticsPostController
{

    private Context context_;

    private AnalyticsPostController_(Context context) {
        context_ = context;
        init();
    }

    private void init() {
        conversionController = ConversionControllerImpl_.getInstance_(context_);
        posterProxy = AnalyticsPosterProxy_.getInstance_(context_);
        conversionPoster = ConversionAnalyticsPoster_.getInstance_(context_);
        googlePoster = GoogleAnalyticsPoster_.getInstance_(context_);
        uuidManager = UuidManager_.getInstance_(context_);
        context = context_;
        // initPosters must follow the assignments because it reads googlePoster, conversionPoster
        // and posterProxy.
        initPosters();
        setupGoogleAnalytics();
    }

    public static AnalyticsPostController_ getInstance_(Context context) {
        return new AnalyticsPostController_(context);
    }

    /**
     * Reruns init, which builds a new proxy via AnalyticsPosterProxy_.getInstance_, so a proxy
     * obtained earlier from getAnalyticsPoster is no longer the one offerConfigUpdated updates.
     */
    public void rebind(Context context) {
        context_ = context;
        init();
    }

}

/*
 * Keeps a fixed list of two candidate posters and one proxy, which both getters return as the
 * single event sink. After injection, initPosters fills the candidates and gives the proxy an
 * empty list, so events reach no poster until the first config arrives. offerConfigUpdated then
 * picks the candidates the config activates, initializes each with its dependencies, and replaces
 * the proxy's whole list.
 */
package com.velteno.liboffers.telemetry;

import android.content.Context;

import com.velteno.liboffers.http.ConversionController;
import com.velteno.liboffers.http.ConversionControllerImpl;
import com.velteno.liboffers.model.OfferConfig;
import com.velteno.liboffers.partnerapi.OfferGuiTelemetryHandler;
import com.velteno.liboffers.session.OfferConfigUpdateObserver;
import com.velteno.liboffers.utils.OffersLog;
import com.velteno.liboffers.utils.UuidUtils;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.googlecode.androidannotations.annotations.AfterInject;
import com.googlecode.androidannotations.annotations.Bean;
import com.googlecode.androidannotations.annotations.EBean;
import com.googlecode.androidannotations.annotations.RootContext;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * Chooses which analytics implementations to post to depending on what is
 * enabled in the config. Acts as a proxy to AnalyticsPoster and
 * OfferGuiTelemetryHandler.
 *
 */
@EBean
public class AnalyticsPostController implements OfferConfigUpdateObserver {

    @RootContext
    Context context;

    @Bean(GoogleAnalyticsPoster.class)
    AnalyticsPoster googlePoster;

    @Bean(ConversionControllerImpl.class)
    ConversionController conversionController;

    @Bean(ConversionAnalyticsPoster.class)
    AnalyticsPoster conversionPoster;

    @Bean
    AnalyticsPosterProxy proxy;

    @Bean
    UuidUtils uuidUtils;

    /**
     * Order is Google first, then conversion; the active list keeps this order, so each event
     * reaches the Google poster first.
     */
    List<AnalyticsPoster> posters;//All potential posters, is filtered by config
    OfferConfig offerConfig; //Used to detect config changes
    
    @AfterInject
    void initPosters() {
        posters = new ArrayList<AnalyticsPoster>(2);
        posters.add(googlePoster);
        posters.add(conversionPoster);

        // An empty list rather than null, so the proxy's null checks do not trip; events before
        // the first config update go nowhere and are not queued.
        proxy.setPosterImpls(new ArrayList<AnalyticsPoster>(0));
    }

    /**
     * Both getters return the same proxy object.
     */
    public AnalyticsPoster getAnalyticsPoster() {
        return proxy;
    }

    public OfferGuiTelemetryHandler getOfferGuiTelemetryHandler() {
        return proxy;
    }

    /**
     * First call (stored config null) always rebuilds; a later call rebuilds only if
     * getTelemetryStreams() differs by equals. Each rebuild re-runs init on every poster that
     * stays active.
     */
    @Override
    public void offerConfigUpdated(OfferConfig offerConfig) {
        //Only rebuild the poster list when the telemetry streams change
        if (this.offerConfig == null || !this.offerConfig.getTelemetryStreams().equals(offerConfig.getTelemetryStreams())) {
            this.offerConfig = offerConfig;
            
            // A fresh list is handed to the proxy in one assignment, not edited in place.
            List<AnalyticsPoster> newImpls = new ArrayList<AnalyticsPoster>(posters.size());

            OffersLog.d("Offers", "AnalyticsPostController - new telemetry streams from OfferConfig ["+offerConfig.getTelemetryStreams()+"]");
            for (AnalyticsPoster poster : posters) {
                if (poster.isActivatedByOfferConfig(offerConfig)) {
                	newImpls.add(poster);
                	if (poster instanceof ConversionAnalyticsPoster) {
                		((ConversionAnalyticsPoster) poster).init(conversionController, proxy, uuidUtils.getUuid());
                	} else if (poster instanceof GoogleAnalyticsPoster) {
                        // The library's shared GoogleAnalytics instance for this context is passed
                        // to the poster along with the stored config.
                        GoogleAnalytics ga = GoogleAnalytics.getInstance(context);
                        ((GoogleAnalyticsPoster) poster).init(this.offerConfig, context, ga);
                    }
                }
            }

            proxy.setPosterImpls(newImpls);
        } else {
            // The newest config is kept even when streams match, so the next call compares against
            // it; the Google poster keeps the config from its last init.
            this.offerConfig = offerConfig;
        }
    }
}

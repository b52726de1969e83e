/*
 * Decides which analytics posters are active for the current offer config and hands them to a
 * shared proxy, which is the object callers receive for posting events. After injection,
 * initPosters lists both candidate posters and gives the proxy an empty list, and
 * setupGoogleAnalytics checks that GoogleAnalytics can be reached. Each offerConfigUpdated call
 * with changed telemetry streams filters the candidates through isActivatedByOfferConfig,
 * initialises the chosen ones and swaps them into the proxy.
 */
package com.velteno.liboffers.telemetry;

import android.content.Context;

import com.velteno.liboffers.http.ConversionController;
import com.velteno.liboffers.http.ConversionControllerImpl;
import com.velteno.liboffers.model.OfferConfig;
import com.velteno.liboffers.partnerapi.OfferGuiTelemetryHandler;
import com.velteno.liboffers.session.OfferConfigUpdateObserver;
import com.velteno.liboffers.user.UuidManager;
import com.velteno.liboffers.utils.VeltenoDependencyException;
import com.velteno.liboffers.utils.OffersLog;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

@EBean
public class AnalyticsPostController implements OfferConfigUpdateObserver {

    /**
     * Application context, passed to GoogleAnalytics.getInstance and to the Google poster's init.
     */
    @RootContext
    Context context;

    @Bean(ConversionAnalyticsPoster.class)
    AnalyticsPoster conversionPoster;

    @Bean(ConversionControllerImpl.class)
    ConversionController conversionController;

    @Bean
    UuidManager uuidManager;

    @Bean
    AnalyticsPosterProxy posterProxy;

    @Bean(GoogleAnalyticsPoster.class)
    AnalyticsPoster googlePoster;


    /**
     * Posters are filtered in list order, so the proxy forwards to the Google poster before the
     * conversion poster when both are active. The Google init reads this.offerConfig rather than
     * the parameter, which only matches because offerConfigUpdated assigns the field before
     * calling here.
     */
    private List<AnalyticsPoster> createActivePosters (OfferConfig offerConfig) {
        List<AnalyticsPoster> activePosters = new ArrayList<>(posters.size());
        OffersLog.d("Offers", "AnalyticsPostController - new telemetry streams from OfferConfig [" + offerConfig.getTelemetryStreams() + "]");
        for (AnalyticsPoster poster : posters) {
            if (poster.isActivatedByOfferConfig(offerConfig)) {
                activePosters.add(poster);

                if (poster instanceof ConversionAnalyticsPoster) {
                    ((ConversionAnalyticsPoster) poster).init(conversionController, posterProxy);
                } else if (poster instanceof GoogleAnalyticsPoster) {
                    GoogleAnalytics ga = getGoogleAnalyticsInstance();

                    // Any failure, Errors included, is rethrown as IllegalStateException, and the
                    // proxy keeps its previous implementations because setPosterImplementations is
                    // never reached.
                    try {
                        ((GoogleAnalyticsPoster) poster).init(this.offerConfig, context, ga);
                    } catch (Throwable throwable) {
                        throw new IllegalStateException("Failed to initialise GoogleAnalyticsPoster", throwable);
                    }
                }
            }
        }
        return activePosters;
    }

    /**
     * Last config received; it is null until the first offerConfigUpdated call, which makes that
     * first call build posters.
     */
    OfferConfig offerConfig;
    /**
     * Both candidate posters, filled by initPosters, which must run before any config arrives.
     */
    List<AnalyticsPoster> posters;

    /**
     * Throws VeltenoDependencyException if the GoogleAnalytics class or its getInstance(Context)
     * cannot be reached or fails when invoked.
     */
    private GoogleAnalytics getGoogleAnalyticsInstance() {
        try {
            Class googleAnalyticsClass = Class.forName("com.google.android.gms.analytics.GoogleAnalytics");
            Method getInstance = googleAnalyticsClass.getMethod("getInstance", Context.class);
            // The receiver is null because getInstance is invoked as a static method.
            return (GoogleAnalytics) getInstance.invoke(null, context);
        } catch (ClassNotFoundException e) {
            throw new VeltenoDependencyException("Failed to setup GoogleAnalytics class. " +
                    "Please ensure GoogleAnalytics from the Google Player Services library is" +
                    " being included in the build", e);
        } catch (NoSuchMethodException e) {
            throw new VeltenoDependencyException("Failed to setup GoogleAnalytics class. " +
                    "Please ensure GoogleAnalytics from the Google Player Services library is " +
                    "being included in the build", e);
        } catch (IllegalAccessException e) {
            throw new VeltenoDependencyException("Failed to setup GoogleAnalytics class. " +
                    "Please ensure GoogleAnalytics from the Google Player Services library is " +
                    "being included in the build", e);
        } catch (InvocationTargetException e) {
            throw new VeltenoDependencyException("Failed to setup GoogleAnalytics class. " +
                    "Please ensure GoogleAnalytics from the Google Player Services library is " +
                    "being included in the build", e);
        }
    }

    @AfterInject
    void initPosters() {
        posters = new ArrayList<>(2);

        // Initialise the implementation classes - we populate the Proxy with the
        // actual implementations once we know if the offer supports them...
        posters.add(googlePoster);
        posters.add(conversionPoster);

        // Until a config arrives the proxy forwards to nothing, so events logged before then are
        // dropped.
        posterProxy.setPosterImplementations(new ArrayList<AnalyticsPoster>(0));
    }

    @AfterInject
    void setupGoogleAnalytics() {
        // The instance is discarded; the call only makes a missing or failing GoogleAnalytics
        // surface as VeltenoDependencyException during injection rather than at the first config
        // update.
        getGoogleAnalyticsInstance();
    }

    /**
     * The same proxy object is returned by getOfferGuiTelemetryHandler too.
     */
    public AnalyticsPoster getAnalyticsPoster() {
        return posterProxy;
    }

    public OfferGuiTelemetryHandler getOfferGuiTelemetryHandler() {
        return posterProxy;
    }

    @Override
    public void offerConfigUpdated(OfferConfig offerConfig) {
        // With equal telemetry streams only the stored config is replaced; the active posters are
        // neither rebuilt nor re-initialised with the new config.
        if (this.offerConfig != null && this.offerConfig.getTelemetryStreams().equals(offerConfig.getTelemetryStreams())) {
            this.offerConfig = offerConfig;
        } else {
            this.offerConfig = offerConfig;
            List<AnalyticsPoster> posters = createActivePosters(offerConfig);
            posterProxy.setPosterImplementations(posters);
        }
    }
}

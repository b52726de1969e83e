/*
 * One telemetry sink with an on/off check against the feed config, a flush, and log calls for
 * offer lifecycle and interstitial events, embedded views keyed by URL, game id, Facebook or
 * Twitter, purchase conversion and session start.
 */
package com.velteno.liboffers.telemetry;

import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;

import java.util.HashMap;

/**
 * One telemetry stream; the offer events' data holds "index" and "iconIndex".
 */
public interface AnalyticsPoster {
    void flushEvents();

    /**
     * Decides from the given feed config whether this stream is switched on.
     */
    boolean isActivatedByOfferConfig(OfferConfig offerConfig);

    void logActivateEventForOffer(Offer offer, HashMap<String, Object> data);

    void logAppstoreOpenEventForOffer(Offer offer, HashMap<String, Object> data);

    void logCloseEventForOffer(Offer offer, HashMap<String, Object> data);

    void logDisplayEventForOffer(Offer offer, HashMap<String, Object> data);

    void logReleaseEventForOffer(Offer offer, HashMap<String, Object> data);

    void logWebpageOpenEventForOffer(Offer offer, HashMap<String, Object> data);

    void logInterstitialOpenEventForOffer(Offer offer, HashMap<String, Object> data);

    void logInterstitialCloseEventForOffer(Offer offer, HashMap<String, Object> data);

    void logInterstitialClickThruEventForOffer(Offer offer, HashMap<String, Object> data);

    void logEmbedOpenForUrl(String url);

    void logEmbedCloseForUrl(String url);

    void logEmbedActivateForUrl(String url);

    void logEmbedActivateForGameId(String gameId);

    void logEmbedActivateForFacebook();

    void logEmbedActivateForTwitter();

    /**
     * Purchase conversion data is not tied to an Offer.
     */
    void logPurchaseConversionEventWithData(HashMap<String, Object> data);

    /**
     * Unlike the other data-carrying events, session start takes string-to-string data.
     */
    void logSessionStartEventWithData(HashMap<String, String> data);
}

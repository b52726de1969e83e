package com.velteno.liboffers.telemetry;

import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;

/**
 *
 * Defines the low level operations that can be executed by any poster. Simple
 * 1 line log calls (some are more than 1 line, but not many) that are
 * basically event delegates. Implementations should make sure they don't spend
 * too much time on the thread that's calling these methods, i.e. don't
 * synchronously fire network requests onto somewhere with a limited caller
 * thread pool.
 * 
 */
public interface AnalyticsPoster {

    /**
     * Lets the controller keep only the posters the given config enables; the controller checks
     * this before calling the poster's init.
     */
    public boolean isActivatedByOfferConfig(OfferConfig offerConfig);

    /**
     * When a specific Offer is displayed in the gui
     */
    void logDisplayEventForOffer(Offer offer, int targetIdx);

    /**
     * When a specific Offer is released in the gui
     */
    void logReleaseEventForOffer(Offer offer, int targetIdx);

    /**
     * When a specific Offer is closed in the gui
     */
    void logCloseEventForOffer(Offer offer, int targetIdx);

    /**
     * When a specific Offer is activated in the gui
     */
    void logActivateEventForOffer(Offer offer, int targetIdx);

    void logAppstoreOpenEventForOffer(Offer offer, int targetIdx);

    void logWebpageOpenEventForOffer(Offer offer, int targetIdx);

    void logInterstitialOpenEventForOffer(Offer offer);

    void logInterstitialCloseEventForOffer(Offer offer);

    void logInterstitialClickThruEventForOffer(Offer offer);

    void logDiplayEventForGUI();

    void logCloseEventForGUI();

    void logEmbedOpenForUrl(String url);

    void logEmbedCloseForUrl(String url);

    void logEmbedActivateForGameId(String gameId);

    void logEmbedActivateForUrl(String url);

    void logEmbedActivateForFacebook();

    void logEmbedActivateForTwitter();
    
    void logSessionStartEvent();

    /**
     * The proxy passes the source id on unchanged.
     */
    void logPurchaseConversionEventWithSourceId(String string);

    /**
     * The proxy forwards this to every active poster without a log line; what a flush sends
     * depends on each implementation.
     */
    void flushEvents();

}

/*
 * Fans every telemetry event out to the current list of analytics posters, so callers hold one
 * object both for posting events and for the GUI telemetry callbacks. The list starts empty and is
 * replaced wholesale through setPosterImplementations. Each forwarding method logs a debug line,
 * skips forwarding when the list is null, and otherwise calls the same method on every
 * implementation in list order. The four offerWas callbacks reuse the matching log methods, and
 * isActivatedByOfferConfig refuses to answer because the proxy itself is never a candidate poster.
 */
package com.velteno.liboffers.telemetry;

import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;
import com.velteno.liboffers.partnerapi.OfferGuiTelemetryHandler;
import com.velteno.liboffers.utils.OffersLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.androidannotations.annotations.EBean;

@EBean
public class AnalyticsPosterProxy implements OfferGuiTelemetryHandler, AnalyticsPoster {
    /**
     * The initial empty list means events go nowhere before setPosterImplementations is called.
     * The list is stored by reference, not copied, so later changes the caller makes to it also
     * change where events go.
     */
    List<AnalyticsPoster> posterImplementations = new ArrayList<>(3);

    /**
     * Set when a session start event arrives while no poster implementations are set.
     */
    private boolean pendingSessionStart = false;

    /**
     * Delegates flushing to each implementation; with a null or empty list it does nothing.
     */
    @Override
    public void flushEvents() {
        if (posterImplementations != null) {
            for (AnalyticsPoster implementation : posterImplementations) {
                implementation.flushEvents();
            }
        }
    }

    /**
     * Always throws, so the proxy must not be placed among the posters that
     * AnalyticsPostController filters.
     */
    @Override
    public boolean isActivatedByOfferConfig(OfferConfig offerConfig) {
        throw new IllegalStateException("Shouldn't be asking the controller, this is for the concrete implementations");
    }

    @Override
    public void logActivateEventForOffer(Offer offer, HashMap<String, Object> userData) {
        // offer.getName() is read before the null check on the list, so a null offer throws
        // NullPointerException even when no implementations are set; the other per-offer methods
        // share this order.
        OffersLog.d("Offers", "PostController - logActivateEventForOffer [offer " + offer.getName() +"]");

        if (posterImplementations != null) {
            for (AnalyticsPoster implementation : posterImplementations) {
                // Implementations are called in list order; if one throws, the rest are not called
                // for this event.
                implementation.logActivateEventForOffer(offer, userData);
            }
        }
    }

    @Override
    public void logAppstoreOpenEventForOffer(Offer offer, HashMap<String, Object> userData) {
        OffersLog.d("Offers", "PostController - logAppstoreOpenEventForOffer [offer " + offer.getName() +"]");
        if (posterImplementations != null) {
            for (AnalyticsPoster implementation : posterImplementations) {
                implementation.logAppstoreOpenEventForOffer(offer, userData);
            }
        }
    }

    @Override
    public void logCloseEventForOffer(Offer offer, HashMap<String, Object> userData) {
        OffersLog.d("Offers", "PostController - logCloseEventForOffer [offer " + offer.getName() +"]");
        if (posterImplementations != null) {
            for (AnalyticsPoster implementation : posterImplementations) {
                implementation.logCloseEventForOffer(offer, userData);
            }
        }
    }

    @Override
    public void logDisplayEventForOffer(Offer offer, HashMap<String, Object> userData) {
        OffersLog.d("Offers", "PostController - logDisplayEventForOffer [offer " + offer.getName() +"]");
        if (posterImplementations != null) {
            for (AnalyticsPoster implementation : posterImplementations) {
                implementation.logDisplayEventForOffer(offer, userData);
            }
        }
    }

    /**
     * Takes no arguments, so unlike the per-offer methods it cannot fail on the debug line.
     */
    @Override
    public void logEmbedActivateForFacebook() {
        OffersLog.d("Offers", "PostController - logEmbedActivateForFacebook");
        if (posterImplementations != null) {
            for (AnalyticsPoster implementation : posterImplementations) {
                implementation.logEmbedActivateForFacebook();
            }
        }
    }

    @Override
    public void logEmbedActivateForGameId(String gameId) {
        // A null gameId is logged as the text null and still forwarded unchanged.
        OffersLog.d("Offers", "PostController - logEmbedActivateForGameId [gameId " + gameId +"]");
        if (posterImplementations != null) {
            for (AnalyticsPoster implementation : posterImplementations) {
                implementation.logEmbedActivateForGameId(gameId);
            }
        }
    }

    @Override
    public void logEmbedActivateForTwitter() {
        OffersLog.d("Offers", "PostController - logEmbedActivateForTwitter");
        if (posterImplementations != null) {
            for (AnalyticsPoster implementation : posterImplementations) {
                implementation.logEmbedActivateForTwitter();
            }
        }
    }

    @Override
    public void logEmbedActivateForUrl(String url) {
        // The three URL events share this pattern: the URL is logged as given and passed through
        // unchanged.
        OffersLog.d("Offers", "PostController - logEmbedActivateForUrl [url " + url +"]");
        if (posterImplementations != null) {
            for (AnalyticsPoster implementation : posterImplementations) {
                implementation.logEmbedActivateForUrl(url);
            }
        }
    }

    @Override
    public void logEmbedCloseForUrl(String url) {
        OffersLog.d("Offers", "PostController - logEmbedCloseForUrl [url " + url +"]");
        if (posterImplementations != null) {
            for (AnalyticsPoster implementation : posterImplementations) {
                implementation.logEmbedCloseForUrl(url);
            }
        }
    }

    @Override
    public void logEmbedOpenForUrl(String url) {
        OffersLog.d("Offers", "PostController - logEmbedOpenForUrl [url " + url +"]");
        if (posterImplementations != null) {
            for (AnalyticsPoster implementation : posterImplementations) {
                implementation.logEmbedOpenForUrl(url);
            }
        }
    }

    @Override
    public void logInterstitialClickThruEventForOffer(Offer offer, HashMap<String, Object> userData) {
        OffersLog.d("Offers", "PostController - logInterstitialClickThruEventForOffer [offer " + offer.getName() +"]");
        if (posterImplementations != null) {
            for (AnalyticsPoster implementation : posterImplementations) {
                implementation.logInterstitialClickThruEventForOffer(offer, userData);
            }
        }
    }

    @Override
    public void logInterstitialCloseEventForOffer(Offer offer, HashMap<String, Object> userData) {
        OffersLog.d("Offers", "PostController - logInterstitialCloseEventForOffer [offer " + offer.getName() +"]");
        if (posterImplementations != null) {
            for (AnalyticsPoster implementation : posterImplementations) {
                implementation.logInterstitialCloseEventForOffer(offer, userData);
            }
        }
    }

    @Override
    public void logInterstitialOpenEventForOffer(Offer offer, HashMap<String, Object> userData) {
        OffersLog.d("Offers", "PostController - logInterstitialOpenEventForOffer [offer " + offer.getName() +"]");
        if (posterImplementations != null) {
            for (AnalyticsPoster implementation : posterImplementations) {
                implementation.logInterstitialOpenEventForOffer(offer, userData);
            }
        }
    }

    @Override
    public void logPurchaseConversionEventWithData(HashMap<String, Object> userData) {
        // userData is forwarded as given, null included; the proxy itself never reads it.
        OffersLog.d("Offers", "PostController - logPurchaseConversionEventWithData");
        if (posterImplementations != null) {
            for (AnalyticsPoster implementation : posterImplementations) {
                implementation.logPurchaseConversionEventWithData(userData);
            }
        }
    }

    @Override
    public void logReleaseEventForOffer(Offer offer, HashMap<String, Object> userData) {
        OffersLog.d("Offers", "PostController - logReleaseEventForOffer [offer " + offer.getName() +"]");
        if (posterImplementations != null) {
            for (AnalyticsPoster implementation : posterImplementations) {
                implementation.logReleaseEventForOffer(offer, userData);
            }
        }
    }

    @Override
    public void logSessionStartEventWithData(HashMap<String, String> userData) {
        OffersLog.d("Offers", "PostController - logSessionStartEvent");
        // Only the null case differs from the other methods: the event is not forwarded and
        // pendingSessionStart is set instead. An empty list, the initial state, takes the else
        // branch and drops the event without setting the flag.
        if (posterImplementations == null) {
            pendingSessionStart = true;
        } else {
            for (AnalyticsPoster implementation : posterImplementations) {
                implementation.logSessionStartEventWithData(userData);
            }
        }
    }

    @Override
    public void logWebpageOpenEventForOffer(Offer offer, HashMap<String, Object> userData) {
        OffersLog.d("Offers", "PostController - logWebpageOpenEventForOffer [offer " + offer.getName() +"]");
        if (posterImplementations != null) {
            for (AnalyticsPoster implementation : posterImplementations) {
                implementation.logWebpageOpenEventForOffer(offer, userData);
            }
        }
    }

    /**
     * GUI callbacks go through logActivateEventForOffer, so they produce the same debug line and
     * reach the same implementations as direct posts.
     */
    @Override
    public void offerWasActivatedWithData(Offer offer, HashMap<String, Object> userData) {
        logActivateEventForOffer(offer, userData);
    }

    @Override
    public void offerWasClosedWithData(Offer offer, HashMap<String, Object> userData) {
        logCloseEventForOffer(offer, userData);
    }

    @Override
    public void offerWasDisplayedWithData(Offer offer, HashMap<String, Object> userData) {
        logDisplayEventForOffer(offer, userData);
    }

    /**
     * Release callbacks map to logReleaseEventForOffer, not to the close event.
     */
    @Override
    public void offerWasReleasedWithData(Offer offer, HashMap<String, Object> userData) {
        logReleaseEventForOffer(offer, userData);
    }

    /**
     * Accepts null, which turns every forwarding method into a debug line only. The list is
     * replaced, not merged, so posters left out stop receiving events at once.
     */
    public void setPosterImplementations(List<AnalyticsPoster> posterImplementations) {
        this.posterImplementations = posterImplementations;
    }
}

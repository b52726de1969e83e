package com.velteno.liboffers.telemetry;

import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;
import com.velteno.liboffers.partnerapi.OfferGuiTelemetryHandler;
import com.velteno.liboffers.utils.OffersLog;
import com.googlecode.androidannotations.annotations.EBean;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * Forwards analytics and gui telemetry events to the currently active
 * poster implementations.
 *
 */
@EBean
public class AnalyticsPosterProxy implements OfferGuiTelemetryHandler, AnalyticsPoster {

    /**
     * With a null list every event is dropped. Otherwise each event goes to every poster in list
     * order, on the caller's thread.
     */
    List<AnalyticsPoster> posterImpls;
    boolean sessionStarted = false;
    
    /**
     * Starts with an empty list, so events sent before setPosterImpls are dropped without error.
     */
    public AnalyticsPosterProxy() {
        posterImpls = new ArrayList<AnalyticsPoster>(3);
    }
    
    /**
     * Keeps the given list itself, not a copy. AnalyticsPostController passes a new list on each
     * rebuild.
     */
    public void setPosterImpls(List<AnalyticsPoster> poster) {
        this.posterImpls = poster;
    }

    /**
     * Always throws. The proxy is never one of the candidates the controller filters by config.
     */
    public boolean isActivatedByOfferConfig(OfferConfig offerConfig) {
        throw new IllegalStateException("Shouldn't be asking the controller, this is for the concrete implementations");
    }
    
    @Override
    public void logDisplayEventForOffer(Offer offer, int targetIdx) {
        // The debug line is written before the null check and calls offer.getName(), so a null
        // offer throws even when no posters are set.
        OffersLog.d("Offers", "PostController - logDisplayEventForOffer [idx " + targetIdx + "][offer " + offer.getName() + "]");
        if (posterImpls == null) return; //Just incase we receive events before the poster gets init'd.
        for (AnalyticsPoster poster : posterImpls) {
            // An exception from one poster ends the loop, so later posters miss the event.
            poster.logDisplayEventForOffer(offer, targetIdx);
        }
    }

    @Override
    public void logReleaseEventForOffer(Offer offer, int targetIdx) {
        OffersLog.d("Offers", "PostController - logReleaseEventForOffer [idx " + targetIdx + "][offer " + offer.getName() + "]");
        if (posterImpls == null) return; //Just incase we receive events before the poster gets init'd.
        for (AnalyticsPoster poster : posterImpls) {
            poster.logReleaseEventForOffer(offer, targetIdx);
        }
    }

    @Override
    public void logCloseEventForOffer(Offer offer, int targetIdx) {
        OffersLog.d("Offers", "PostController - logCloseEventForOffer [idx " + targetIdx + "][offer " + offer.getName() + "]");
        if (posterImpls == null) return; //Just incase we receive events before the poster gets init'd.
        for (AnalyticsPoster poster : posterImpls) {
            poster.logCloseEventForOffer(offer, targetIdx);
        }
    }

    @Override
    public void logActivateEventForOffer(Offer offer, int targetIdx) {
        OffersLog.d("Offers", "PostController - logActivateEventForOffer [idx "+targetIdx+"][offer "+offer.getName()+"]");
        if (posterImpls == null) return; //Just incase we receive events before the poster gets init'd.
        for (AnalyticsPoster poster : posterImpls) {
            poster.logActivateEventForOffer(offer, targetIdx);
        }
    }

    @Override
    public void logAppstoreOpenEventForOffer(Offer offer, int targetIdx) {
        OffersLog.d("Offers", "PostController - logAppstoreOpenEventForOffer [idx "+targetIdx+"][offer "+offer.getName()+"]");
        if (posterImpls == null) return; //Just incase we receive events before the poster gets init'd.
        for (AnalyticsPoster poster : posterImpls) {
            poster.logAppstoreOpenEventForOffer(offer, targetIdx);
        }
    }

    @Override
    public void logWebpageOpenEventForOffer(Offer offer, int targetIdx) {
        OffersLog.d("Offers", "PostController - logWebpageOpenEventForOffer [idx "+targetIdx+"][offer "+offer.getName()+"]");
        if (posterImpls == null) return; //Just incase we receive events before the poster gets init'd.
        for (AnalyticsPoster poster : posterImpls) {
            poster.logWebpageOpenEventForOffer(offer, targetIdx);
        }
    }

    @Override
    public void logDiplayEventForGUI() {
        OffersLog.d("Offers", "PostController - logDiplayEventForGUI");
        if (posterImpls == null) return; //Just incase we receive events before the poster gets init'd.
        for (AnalyticsPoster poster : posterImpls) {
            poster.logDiplayEventForGUI();
        }
    }

    @Override
    public void logCloseEventForGUI() {
        OffersLog.d("Offers", "PostController - logCloseEventForGUI");
        if (posterImpls == null) return; //Just incase we receive events before the poster gets init'd.
        for (AnalyticsPoster poster : posterImpls) {
            poster.logCloseEventForGUI();
        }
    }

    @Override
    public void logEmbedOpenForUrl(String url) {
        // url is only joined into the log text and passed on, so null is written out as "null".
        OffersLog.d("Offers", "PostController - logEmbedOpenForUrl [url "+url+"]");
        if (posterImpls == null) return; //Just incase we receive events before the poster gets init'd.
        for (AnalyticsPoster poster : posterImpls) {
            poster.logEmbedOpenForUrl(url);
        }
    }

    @Override
    public void logEmbedCloseForUrl(String url) {
        OffersLog.d("Offers", "PostController - logEmbedCloseForUrl [url "+url+"]");
        if (posterImpls == null) return; //Just incase we receive events before the poster gets init'd.
        for (AnalyticsPoster poster : posterImpls) {
            poster.logEmbedCloseForUrl(url);
        }
    }

    @Override
    public void logEmbedActivateForGameId(String gameId) {
        // gameId is passed to each poster unchanged.
        OffersLog.d("Offers", "PostController - logEmbedActivateForGameId [gameId "+gameId+"]");
        if (posterImpls == null) return; //Just incase we receive events before the poster gets init'd.
        for (AnalyticsPoster poster : posterImpls) {
            poster.logEmbedActivateForGameId(gameId);
        }
    }

    @Override
    public void logEmbedActivateForUrl(String url) {
        OffersLog.d("Offers", "PostController - logEmbedActivateForUrl [url "+url+"]");
        if (posterImpls == null) return; //Just incase we receive events before the poster gets init'd.
        for (AnalyticsPoster poster : posterImpls) {
            poster.logEmbedActivateForUrl(url);
        }
    }

    @Override
    public void logEmbedActivateForFacebook() {
        OffersLog.d("Offers", "PostController - logEmbedActivateForFacebook");
        if (posterImpls == null) return; //Just incase we receive events before the poster gets init'd.
        for (AnalyticsPoster poster : posterImpls) {
            poster.logEmbedActivateForFacebook();
        }
    }

    @Override
    public void logEmbedActivateForTwitter() {
        OffersLog.d("Offers", "PostController - logEmbedActivateForTwitter");
        if (posterImpls == null) return; //Just incase we receive events before the poster gets init'd.
        for (AnalyticsPoster poster : posterImpls) {
            poster.logEmbedActivateForTwitter();
        }
    }

    @Override
    public void logSessionStartEvent() {
        OffersLog.d("Offers", "PostController - logSessionStartEvent");
        // Unlike the other events, a session start that arrives while the list is null sets
        // sessionStarted before returning.
        if (posterImpls == null) {
        	sessionStarted = true;  //Just incase we receive events before the poster gets init'd.
        	return; 
        }
        for (AnalyticsPoster poster : posterImpls) {
            poster.logSessionStartEvent();
        }
    }

    @Override
    public void logPurchaseConversionEventWithSourceId(String sourceId) {
        OffersLog.d("Offers", "PostController - logPurchaseConversionEventWithSourceId [src "+sourceId+"]");
        if (posterImpls == null) return; //Just incase we receive events before the poster gets init'd.
        for (AnalyticsPoster poster : posterImpls) {
            poster.logPurchaseConversionEventWithSourceId(sourceId);
        }
    }

    @Override
    public void flushEvents() {
        // No debug line is written for a flush.
        if (posterImpls == null) return; //Just incase we receive events before the poster gets init'd.
        for (AnalyticsPoster poster : posterImpls) {
            poster.flushEvents();
        }
    }

    @Override
    public void offerWasDisplayedWithIndex(Offer offer, Integer index) {
        // The Integer index is unboxed here, so a null index throws NullPointerException before
        // anything is logged.
        logDisplayEventForOffer(offer, index);
    }

    @Override
    public void offerWasReleasedWithIndex(Offer offer, Integer index) {
        // Same unboxing as offerWasDisplayedWithIndex: a null index throws.
        logReleaseEventForOffer(offer, index);
    }

    @Override
    public void offerWasActivatedWithIndex(Offer offer, Integer index) {
        logActivateEventForOffer(offer, index);
    }

    @Override
    public void offerWasClosedWithIndex(Offer offer, Integer index) {
        logCloseEventForOffer(offer, index);
    }
    
    //Interstitials
    @Override
	public void logInterstitialClickThruEventForOffer(Offer offer) {
        // Interstitial events carry no index, only the offer, which must not be null because of
        // getName().
        OffersLog.d("Offers", "PostController - logInterstitialClickThruEventForOffer [offer "+offer.getName()+"]");
        if (posterImpls == null) return; //Just incase we receive events before the poster gets init'd.
        for (AnalyticsPoster poster : posterImpls) {
            poster.logInterstitialClickThruEventForOffer(offer);
        }
	}

    @Override
	public void logInterstitialCloseEventForOffer(Offer offer) {
        OffersLog.d("Offers", "PostController - logInterstitialCloseEventForOffer [offer "+offer.getName()+"]");
        if (posterImpls == null) return; //Just incase we receive events before the poster gets init'd.
        for (AnalyticsPoster poster : posterImpls) {
            poster.logInterstitialCloseEventForOffer(offer);
        }
	}

    @Override
	public void logInterstitialOpenEventForOffer(Offer offer) {
        OffersLog.d("Offers", "PostController - logInterstitialOpenEventForOffer [offer "+offer.getName()+"]");
        if (posterImpls == null) return; //Just incase we receive events before the poster gets init'd.
        for (AnalyticsPoster poster : posterImpls) {
            poster.logInterstitialOpenEventForOffer(offer);
        }
	}
}

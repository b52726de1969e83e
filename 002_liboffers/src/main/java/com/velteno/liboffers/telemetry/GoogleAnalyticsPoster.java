/*
 * Sends offer, interstitial, embed and conversion events to a Google Analytics tracker as
 * page-view paths, as events, or both, depending on two flags from OfferConfig. init must run
 * first. It reads the flags and, when either one is set, builds the tracker with the account,
 * sample rate, app ID, name and version, and custom dimensions. Embed open and close remember the
 * last URL, and the activate calls log their data against that URL, so one of them must come
 * before any activate call. flushEvents forces queued hits to be sent.
 */
package com.velteno.liboffers.telemetry;

import android.content.Context;

import com.velteno.liboffers.config.Config;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;
import com.velteno.liboffers.utils.DeviceUtils;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.googlecode.androidannotations.annotations.EBean;
import com.googlecode.androidannotations.api.Scope;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

@EBean(scope = Scope.Singleton)
public class GoogleAnalyticsPoster implements AnalyticsPoster {
	Tracker tracker;
	GoogleAnalytics analytics;
	@SuppressWarnings("unused")
	boolean eventsEnabled = false;
	@SuppressWarnings("unused")
	boolean pageViewsEnabled = false;
	/**
	 * Set by logEmbedOpenForUrl and logEmbedCloseForUrl. The four activate methods throw
	 * IllegalStateException while it is null or empty.
	 */
	String lastUsedEmbedUrl = null;
	
	@Override
	public boolean isActivatedByOfferConfig(OfferConfig config) {
		// Active if either Google stream is on.
		return config.telemetryStreamsGoogleEventsEnabled() || config.telemetryStreamsGooglePageViewsEnabled();
	}
	
	public void init(OfferConfig config, Context rootContext, GoogleAnalytics mAnalytics) {
		//Simply store the config and set the dispatch period
		GAServiceManager.getInstance().setDispatchPeriod(10);
		
		// The dispatch period above is set even when both streams turn out to be off.
		this.eventsEnabled = config.telemetryStreamsGoogleEventsEnabled();
		this.pageViewsEnabled = config.telemetryStreamsGooglePageViewsEnabled();
		
		// With both flags off, init returns before the account is checked and before analytics and
		// tracker are set. The send helpers touch the tracker only under a flag.
		if(!this.pageViewsEnabled && !this.eventsEnabled) {
			return;
		}

		//Init analytics
		analytics = mAnalytics;

		//Validate config 
		if(config.getGoogleAccount() == null || config.getGoogleAccount().isEmpty())
			throw new IllegalStateException("No google account set in OfferConfig");

		//Set up the tracking handle
		String account = config.getGoogleAccount();
		tracker = analytics.getTracker(account);

		//Check for throttling being done by the tracker
		if(null != config.getTelemetryThrottle() && 
				config.getTelemetryThrottle() != 0) {
			// A null or zero throttle leaves the tracker's default sample rate. Any other value is
			// passed on unchanged.
			tracker.setSampleRate(config.getTelemetryThrottle());
		}

		//Set application details
		String appId = DeviceUtils.getApplicationName(rootContext);
		tracker.setAppId(appId);
		// Dimension 1 holds the game name even when it is null or empty, while the app name below
		// falls back to the app ID. Dimension 2 holds the version and dimension 4 the SDK string;
		// dimension 3 is not set here.
		tracker.setCustomDimension(1, config.getGameName());

		
		//Check for an explicitly named game
		if(null != config.getGameName() && config.getGameName().length() > 0) {
			tracker.setAppName(config.getGameName());
		}else {
			tracker.setAppName(appId);
		}


		
		//Check for bundle version
		String bundleVersion = DeviceUtils.getApplicationVersion(rootContext);
		// Version and dimension 2 are set only when the version is known.
		if(bundleVersion   != null) {
			tracker.setCustomDimension(2, bundleVersion);
			tracker.setAppVersion(bundleVersion);
		}
		
		//SDK version
		tracker.setCustomDimension(4, Config.getSDKString());

	}
	
	
	/**
	 * Null name or image name becomes "unknown", and the index is sent 1-based. For example, offer
	 * "Gold" with image "banner", campainId 0 and display gives the path
	 * "/offer/display/Gold/banner/1" and event value 1. Path parts are not escaped.
	 */
	@SuppressWarnings("deprecation")
	private void sendOfferEvent(Offer offer, int campainId, String event, String category) {
		//Sanity check
		if(offer == null)throw new IllegalArgumentException("Null offer");
		// Negative indices are rejected. Interstitial callers pass 0, which is sent as 1.
		if(campainId < 0)throw new IllegalArgumentException("Invalid index " + campainId); 
		if(event == null || event.isEmpty())throw new IllegalArgumentException("Invalid event " + event);
		if(category == null || category.isEmpty())throw new IllegalArgumentException("Invalid category " + category);

		//Deal with null event data
		String name = "unknown";
		if(offer.getName() != null)name = offer.getName();
		String imgName = "unknown";
		if(offer.getImageName() != null)imgName = offer.getImageName();
		
		String path = null;
		
		if(pageViewsEnabled) {
			//Push page view event to analytics
			path = "/" + category + "/" + event + "/" + name + "/" + imgName + "/" + Integer.toString(campainId + 1);
			
			tracker.sendView(path);
		}

		//Push event to analytics
		if(eventsEnabled) {
			tracker.sendEvent(category, event, name, campainId + 1L);
		}
	}
	
	/**
	 * url and gameId are URL-encoded as UTF-8 for the path, and a failed encoding falls back to
	 * the raw strings. For example, act "open" with url "a b/c" and no game ID gives
	 * "/embed/open/a+b%2Fc". A game ID, when present, is inserted before the URL.
	 */
	private void sendEmbedEvent(String act, String gameId, String url) {
		//Sanity checks
		if(act == null  || act.isEmpty())throw new IllegalArgumentException("Invalid action parameter " + act);
		if(url == null  || url.isEmpty())throw new IllegalArgumentException("Invalid embedSourceId parameter " + url);
		
		String path = null;
		
		//URL escape the url and game id
		String embedSourceId = url;
		String escapedGameId = gameId;
		try {
			embedSourceId = URLEncoder.encode(embedSourceId, "UTF-8");
			if(gameId != null) escapedGameId = URLEncoder.encode(gameId, "UTF-8");
		}catch(UnsupportedEncodingException e) {
			embedSourceId = url;
			escapedGameId = gameId;	//ignore as the escaping is not critical
		}
				
		if(escapedGameId == null || escapedGameId.isEmpty()) {
			path = "/embed/" + act + "/" + embedSourceId;
		}else {
			path = "/embed/" + act + "/" + escapedGameId + "/" + embedSourceId;
		}
		
		
		if(pageViewsEnabled) {
			//Push page view event to analytics
			tracker.sendView(path);
		}
		
		//Push event to analytics
		if(eventsEnabled) {
			// The event label is the raw, unencoded url when there is no game ID, and otherwise
			// the raw game ID. The value is always 0.
			if(escapedGameId == null || escapedGameId.isEmpty())
				tracker.sendEvent("embed", act, url, 0l);
			else
				tracker.sendEvent("embed", act, gameId, 0l);
		}
	}
	
	/**
	 * Path parts are used as given, without escaping.
	 */
	private void sendConversionEvent(String sourceSdkName, String targetSdkName) {

		//Sanity checks
		if(sourceSdkName == null || sourceSdkName.isEmpty()) throw new IllegalArgumentException("No source ID");
		if(targetSdkName == null || targetSdkName.isEmpty()) throw new IllegalArgumentException("No target ID");
		
		String path = null;

		if(pageViewsEnabled) {
			//Push page view event to analytics
			path = "/offer/conversion/" + sourceSdkName + "/" + targetSdkName;
			tracker.sendView(path);
		}

		//Push event to analytics
		if(eventsEnabled) {
			tracker.sendEvent("offer", "conversion", sourceSdkName, 0l);
		}
	}

	@Override
	public void logDisplayEventForOffer(Offer offer, int campainId) {
		sendOfferEvent(offer, campainId, "display", "offer");
	}

	@Override
	public void logReleaseEventForOffer(Offer offer, int campainId) {
		sendOfferEvent(offer, campainId, "release", "offer");
	}

	@Override
	public void logCloseEventForOffer(Offer offer, int campainId) {
		sendOfferEvent(offer, campainId, "close", "offer");
	}

	@Override
	public void logActivateEventForOffer(Offer offer, int campainId) {
		sendOfferEvent(offer, campainId, "activate", "offer");
	}

	@Override
	public void logAppstoreOpenEventForOffer(Offer offer, int campainId) {
		sendOfferEvent(offer, campainId, "appstoreopen", "offer");
	}

	@Override
	public void logWebpageOpenEventForOffer(Offer offer, int campainId) {
		sendOfferEvent(offer, campainId, "webpageopen", "offer");
	}

	/**
	 * Interstitial events use the "interstitial" category and a fixed index 0.
	 */
	@Override
	public void logInterstitialOpenEventForOffer(Offer offer) {
		sendOfferEvent(offer, 0, "open", "interstitial");
	}

	@Override
	public void logInterstitialCloseEventForOffer(Offer offer) {
		sendOfferEvent(offer, 0, "close", "interstitial");
	}

	@Override
	public void logInterstitialClickThruEventForOffer(Offer offer) {
		sendOfferEvent(offer, 0, "clickthru", "interstitial");
	}
	
	@Override
	public void logDiplayEventForGUI() {
	}

	@Override
	public void logCloseEventForGUI() {
	}
	
	@Override
	public void logEmbedOpenForUrl(String url) {
		if(url == null || url.isEmpty())throw new IllegalArgumentException("null url param");
		// Saved before sending, so the URL stays remembered even if sending throws.
		lastUsedEmbedUrl = url;
		sendEmbedEvent("open", null, url);
	}

	@Override
	public void logEmbedCloseForUrl(String url) {
		if(url == null || url.isEmpty())throw new IllegalArgumentException("null url param");
		lastUsedEmbedUrl = url;
		sendEmbedEvent("close", null, url);
	}
	
	@Override
	public void logEmbedActivateForGameId(String gameBundleId) {
		//Data is logged on the url of the open call
		if(gameBundleId == null || gameBundleId.isEmpty())throw new IllegalArgumentException("null gameId param");
		if(lastUsedEmbedUrl == null || lastUsedEmbedUrl.isEmpty())throw new IllegalStateException("no saved lastUsedEmbedUrl");
		// The game ID goes into the path in front of the remembered embed URL.
		sendEmbedEvent("activatestore", gameBundleId, lastUsedEmbedUrl);
	}
	
	@Override
	public void logEmbedActivateForUrl(String url) {
		//Data is logged on the url of the open call
		if(url == null || url.isEmpty())throw new IllegalArgumentException("null url param");
		if(lastUsedEmbedUrl == null || lastUsedEmbedUrl.isEmpty())throw new IllegalStateException("no saved lastUsedEmbedUrl");
		// The url passed in fills the game-ID slot, so the path is "/embed/activateurl/<encoded
		// url>/<encoded saved url>", and the event label is this url.
		sendEmbedEvent("activateurl", url, lastUsedEmbedUrl);
	}
	
	@Override
	public void logEmbedActivateForFacebook() {
		if(lastUsedEmbedUrl == null || lastUsedEmbedUrl.isEmpty())throw new IllegalStateException("no saved lastUsedEmbedUrl");
		sendEmbedEvent("activatefacebook", null, lastUsedEmbedUrl);
	}
	
	@Override
	public void logEmbedActivateForTwitter() {
		if(lastUsedEmbedUrl == null || lastUsedEmbedUrl.isEmpty())throw new IllegalStateException("no saved lastUsedEmbedUrl");
		sendEmbedEvent("activatetwitter", null, lastUsedEmbedUrl);
	}

	@Override
	public void logSessionStartEvent() {
		//do nothing
	}

	@Override
	public void logPurchaseConversionEventWithSourceId(String sourceSdkName) {
		// The target is the tracker's app ID, which init set from the application name.
		sendConversionEvent(sourceSdkName, tracker.getAppId());
	}

	@Override
	public void flushEvents() {
		// Sends queued hits now rather than waiting for the dispatch period.
		GAServiceManager.getInstance().dispatch();
	}
}

package com.velteno.liboffers.telemetry;

import android.content.Context;

import com.velteno.liboffers.config.Config;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;
import com.velteno.liboffers.user.UuidManager;
import com.velteno.liboffers.utils.DeviceUtils;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

/**
 * Implementation of the telemetry stream for sending data to Google Analytics.
 * Custom dimensions used: 1 app name, 2 app version, 4 SDK version, 6 split group, 7 offer image,
 * 8 offer position, 9 offer name, 10 event, 11 category, 12 source id, 13 advertising id available,
 * 14 web app version.
 */
@EBean
public class GoogleAnalyticsPoster implements AnalyticsPoster {

    /**
     * tracker and analytics are assigned only by init, and only when page views or events are
     * enabled; flushEvents and every send path use them without a check.
     */
    private Tracker tracker;
    private boolean pageViewsEnabled, eventsEnabled;
    private String lastEmbedUrl;
    @Bean
    UuidManager uuidManager;
    GoogleAnalytics analytics;

    public GoogleAnalyticsPoster() {
        eventsEnabled = false;
        pageViewsEnabled = false;
        lastEmbedUrl = null;
    }

    /**
     * Runs on a background executor, so dimension 13 may be set after init returns and after the
     * first hits go out. It reads tracker, so init calls it only after creating the tracker.
     */
    @Background
    void setAdvertisingIdAvailabilityInBackground() {
        String advertisingId = uuidManager.advertisingIdentifier();
        // An empty id counts as unavailable; the dimension gets the text "true" or "false".
        Boolean avail = advertisingId != null && advertisingId.length() > 0;

        // Set it on the advertising ID part of the tracker
        tracker.set("&cd" + String.valueOf(13), avail.toString());
    }

    /**
     * All four arguments are required; data must be non-null even when it carries no keys.
     * Example: category "offer", action "display", name "Foo", image "img", index 2, split group
     * "A" gives "/offer/display/Foo/img/3/A". A null split group appears as the text "null".
     */
    private void sendOfferHit(Offer offer, HashMap<String, Object> data, String action, String categoryType) {

        // If not setup correctly throw an exception
        if (offer == null) {
            throw new IllegalArgumentException("Null offer");
        }

        if (data == null) {
            throw new IllegalArgumentException("Null data");
        }

        if (action == null || action.isEmpty()) {
            throw new IllegalArgumentException("Invalid event " + action);
        }

        if (categoryType == null || categoryType.isEmpty()) {
            throw new IllegalArgumentException("Invalid category " + categoryType);
        }

        // Get the position from the data, defaulting to 0
        int offerIndex = 0;
        if (data.containsKey("index")) {
            // A present "index" or "iconIndex" value must be an Integer, otherwise the unboxing
            // cast throws.
            offerIndex = (int) data.get("index");
        }

        // Our analytics tracker starts indexes with '1' not '0' so add one to the index
        int offerPos = offerIndex + 1;

        int offerImageIndex = 0;

        // Do we have an image index passed in?
        if (data.containsKey("iconIndex")) {
            offerImageIndex = (int) data.get("iconIndex");
        }

        // If the offer has no name then mark it as a generic "unknown"
        String offerName = "unknown";

        if (offer.getName() != null) {
            offerName = offer.getName();
        }

        String offerImageName = offer.offerImageName(offerImageIndex);
        // The screen name is tracker state attached to every following send, so it is cleared at
        // the end to keep later hits from inheriting it.
        String hitName = "/" + categoryType + "/" + action + "/" + offerName + "/" + offerImageName + "/" + Integer.toString(offerPos) + "/" + offer.getSplitGroup();

        // Set this as the screen name and send it as a hit
        tracker.setScreenName(hitName);

        // Is page views enabled?
        if (pageViewsEnabled) {
            HitBuilders.AppViewBuilder viewBuilder = new HitBuilders.AppViewBuilder()
                    .setCustomDimension(11, categoryType)
                    .setCustomDimension(10, action)
                    .setCustomDimension(9, offerName)
                    .setCustomDimension(7, offerImageName)
                    .setCustomDimension(8, Integer.toString(offerPos))
                    .setCustomDimension(6, offer.getSplitGroup());
            tracker.send(viewBuilder.build());
        }

        // Is events enabled?
        if (eventsEnabled) {
            // The event value is the 1-based position, the same number as dimension 8.
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory(categoryType)
                    .setAction(action)
                    .setLabel(offerName)
                    .setValue(offerIndex + 1L)
                    .setCustomDimension(11, categoryType)
                    .setCustomDimension(10, action)
                    .setCustomDimension(9, offerName)
                    .setCustomDimension(7, offerImageName)
                    .setCustomDimension(8, Integer.toString(offerPos))
                    .setCustomDimension(6, offer.getSplitGroup())
                    .build());
        }

        // Clear the screen name
        tracker.setScreenName(null);
    }

    /**
     * path is optional; embedSourceId is required. Both are URL-encoded for the hit name so a
     * slash or space cannot add segments, e.g. path "a b/c" becomes "a+b%2Fc".
     */
    private void sendEmbedHit(String eventName, String path, String embedSourceId) {
        String actualEmbedSourceId = embedSourceId;

        if (eventName == null || eventName.isEmpty()) {
            throw new IllegalArgumentException("Invalid action parameter " + eventName);
        }

        if (embedSourceId == null || embedSourceId.isEmpty()) {
            throw new IllegalArgumentException("Invalid embedSourceId parameter " + embedSourceId);
        }

        String actualPath = null;

        // If a path was set then escape it as it could contain unwanted characters
        try {
            actualEmbedSourceId = URLEncoder.encode(embedSourceId, "UTF-8");
            if (path != null) {
                actualPath = URLEncoder.encode(path, "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            // Encode failed so use both as is
            actualPath = path;
            // UTF-8 is a charset every Java platform must support, so this fallback is not
            // expected to run.
            actualEmbedSourceId = embedSourceId;
        }

        String hitName ;

        // If the extra data was supplied append it
        if (actualPath != null && !actualPath.isEmpty()) {
            hitName = "/embed/" + eventName + "/" + actualPath + "/" + actualEmbedSourceId;
        } else {
            hitName = "/embed/" + eventName + "/" + actualEmbedSourceId;
        }

        // Set this as the screen name and send it as a hit
        tracker.setScreenName(hitName);

        // Is page views enabled?
        if (pageViewsEnabled) {
            tracker.send(new HitBuilders.AppViewBuilder()
                    .setCustomDimension(11, "embed")
                    .setCustomDimension(10, eventName)
                    .build());
        }

        // Is events enabled?
        if (eventsEnabled) {
            // The label uses the raw, unencoded path and falls back to the source id when there is
            // no path; encoded values go only into the screen name.
            String evtLabel = path;

            if (actualPath == null || actualPath.isEmpty()) {
                evtLabel = embedSourceId;
            }

            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("embed")
                    .setAction(eventName)
                    .setLabel(evtLabel)
                    .setValue((long) 0)
                    .setCustomDimension(11, "embed")
                    .setCustomDimension(10, eventName)
                    .build());
        }

        // Clear the screen name
        tracker.setScreenName(null);
    }

    /**
     * Builds "/offer/conversion/<sourceId>/<app id>", appending "/<image>/<split group>" when
     * either is given; the missing one becomes "unknown", e.g. only split group "B" gives
     * ".../unknown/B". The app id is the one init set with setAppId.
     */
    private void sendConversionHit(HashMap<String, Object> data) {
        // If not setup correctly throw an exception
        if (data == null) {
            throw new IllegalArgumentException("No data for conversion event");
        }

        // Get the app ID from the tracker
        String trackingId = tracker.get("&aid");
        String bidStr = null;
        if (data.containsKey("sourceId")) {
            // sourceId must be a String; a missing, null or empty value throws.
            bidStr = (String) data.get("sourceId");
        }

        if (bidStr == null || bidStr.isEmpty()) {
            throw new IllegalArgumentException("No source ID");
        }
        if (trackingId == null || trackingId.isEmpty()) {
            throw new IllegalArgumentException("No target ID");
        }

        String splitGroup = null;
        String imageName = null;

        if (data.containsKey("splitGroup")) {
            splitGroup = (String) data.get("splitGroup");
            imageName = "unknown";
        }

        if (data.containsKey("imageName")) {
            imageName = (String) data.get("imageName");
            if (splitGroup == null) {
                splitGroup = "unknown";
            }
        }

        String hitName = "/offer/conversion/" + bidStr + "/" + trackingId;

        // Append extra data if we have it
        if (splitGroup != null && imageName != null) {
            hitName = hitName + "/" + imageName + "/" + splitGroup;
        }


        // Now we can send it
        tracker.setScreenName(hitName);

        // Page view enabled?
        if (pageViewsEnabled) {
            HitBuilders.AppViewBuilder appViewBuilder = new HitBuilders.AppViewBuilder()
                    .setCustomDimension(11, "offer")
                    .setCustomDimension(10, "conversion")
                    .setCustomDimension(12, bidStr);

            if (imageName != null) {
                appViewBuilder = appViewBuilder.setCustomDimension(7, imageName);
            }

            // Add split group if supplied
            if (splitGroup != null) {
                appViewBuilder = appViewBuilder.setCustomDimension(6, splitGroup);
            }

            tracker.send(appViewBuilder.build());
        }

        // Events enabled?
        if (eventsEnabled) {
            HitBuilders.EventBuilder evtBuilder = new HitBuilders.EventBuilder()
                    .setCategory("offer")
                    .setAction("conversion")
                    .setLabel(bidStr)
                    .setValue((long) 0)
                    .setCustomDimension(11, "offer")
                    .setCustomDimension(10, "conversion")
                    .setCustomDimension(12, bidStr);

            if (imageName != null) {
                evtBuilder = evtBuilder.setCustomDimension(7, imageName);
            }

            // Add split group if supplied
            if (splitGroup != null) {
                evtBuilder = evtBuilder.setCustomDimension(6, splitGroup);
            }

            tracker.send(evtBuilder.build());
        }

        // Clear the screen name
        tracker.setScreenName(null);
    }


    @Override
    public void flushEvents() {
        // analytics is null unless init got past the disabled-streams check.
        analytics.dispatchLocalHits();
    }

    /**
     * The enabled flags are stored first so they stay correct even when init returns early with no
     * tracker. The local dispatch period is in seconds.
     */
    public void init(OfferConfig offerConfig, Context context, GoogleAnalytics analytics) {

        // If we are not setup to send google analytics events then bail out
        eventsEnabled = offerConfig.telemetryStreamsGoogleEventsEnabled();
        pageViewsEnabled = offerConfig.telemetryStreamsGooglePageViewsEnabled();

        if (!pageViewsEnabled && !eventsEnabled) {
            return;
        }

        // Initialise the GA tracker for the app
        this.analytics = analytics;
        this.analytics.setLocalDispatchPeriod(10);

        // Make sure the google account name is set
        String gAccName = offerConfig.getGoogleAccount();
        if (gAccName == null || gAccName.isEmpty()) {
            // An account is only required once at least one stream is enabled.
            throw new IllegalStateException("No google account set in OfferConfig");
        }

        // Get the tracker for this account
        tracker = this.analytics.newTracker(gAccName);

        // Is sample throttling set?
        if (offerConfig.getTelemetryThrottle() != null && offerConfig.getTelemetryThrottle() != 0) {
            tracker.setSampleRate(offerConfig.getTelemetryThrottle());
        }

        // Setup the application/game name
        String appName = DeviceUtils.getApplicationName(context);
        // The app id is always the device application name, while the app name and dimension 1
        // prefer the configured game name. sendConversionHit reads this app id back as "&aid".
        tracker.setAppId(appName);

        if (offerConfig.getGameName() != null && offerConfig.getGameName().length() > 0) {
            appName = offerConfig.getGameName();
        }
        tracker.setAppName(appName);

        // Send GA custom dimension of 'app' with the app name
        tracker.set("&cd" + String.valueOf(1), appName);

        // Set the release version of this as a custom dimension
        String appVer = DeviceUtils.getApplicationVersion(context);
        // Without a version, dimension 2 and the app version stay unset.
        if (appVer != null) {
            // Set it as both the custom dimension and as the appversion
            tracker.set("&cd" + String.valueOf(2), appVer);
            tracker.setAppVersion(appVer);
        }

        // Set the LibOffers SDK version as a custom dimension
        tracker.set("&cd" + String.valueOf(4), Config.getSDKString());

        // Set the webApp version if it was supplied
        if (offerConfig.getWebAppVersion() != null && offerConfig.getWebAppVersion().length() > 0) {
            tracker.set("&cd" + String.valueOf(14), offerConfig.getWebAppVersion());
        }

        // Set whether the advertising ID is available or not as a custom dimension in the background
        setAdvertisingIdAvailabilityInBackground();

        // Enable the adid collection in the tracker
        tracker.enableAdvertisingIdCollection(true);
    }

    @Override
    public boolean isActivatedByOfferConfig(OfferConfig offerConfig) {
        // Mirrors init's early return: true exactly when init goes on to create a tracker.
        if (offerConfig.telemetryStreamsGoogleEventsEnabled() || offerConfig.telemetryStreamsGooglePageViewsEnabled()) {
            return true;
        }
        // We havent used the google stream
        return false;
    }

    @Override
    public void logActivateEventForOffer(Offer offer, HashMap<String, Object> data) {
        sendOfferHit(offer, data, "activate", "offer");
    }

    @Override
    public void logAppstoreOpenEventForOffer(Offer offer,
                                             HashMap<String, Object> data) {
        sendOfferHit(offer, data, "appstoreopen", "offer");
    }

    @Override
    public void logCloseEventForOffer(Offer offer, HashMap<String, Object> data) {
        sendOfferHit(offer, data, "close", "offer");
    }

    @Override
    public void logDisplayEventForOffer(Offer offer, HashMap<String, Object> data) {
        sendOfferHit(offer, data, "display", "offer");
    }

    @Override
    public void logEmbedActivateForFacebook() {
        // Embed activate events need an earlier open or close event, which records lastEmbedUrl;
        // otherwise they throw.
        if (lastEmbedUrl == null || lastEmbedUrl.isEmpty()) {
            throw new IllegalStateException("no saved lastUsedEmbedUrl");
        }
        sendEmbedHit("activatefacebook", null, lastEmbedUrl);
    }

    @Override
    public void logEmbedActivateForGameId(String gameId) {
        if (gameId == null || gameId.isEmpty()) {
            throw new IllegalArgumentException("null gameId param");
        }
        if (lastEmbedUrl == null || lastEmbedUrl.isEmpty()) {
            throw new IllegalStateException("no saved lastUsedEmbedUrl");
        }
        // The game id becomes the path segment of the hit name.
        sendEmbedHit("activatestore", gameId, lastEmbedUrl);
    }

    @Override
    public void logEmbedActivateForTwitter() {
        if (lastEmbedUrl == null || lastEmbedUrl.isEmpty()) {
            throw new IllegalStateException("no saved lastUsedEmbedUrl");
        }
        sendEmbedHit("activatetwitter", null, lastEmbedUrl);
    }

    @Override
    public void logEmbedActivateForUrl(String url) {
        if (url == null || url.isEmpty()) {
            throw new IllegalArgumentException("null url param");
        }
        if (lastEmbedUrl == null || lastEmbedUrl.isEmpty()) {
            throw new IllegalStateException("no saved lastUsedEmbedUrl");
        }
        sendEmbedHit("activateurl", url, lastEmbedUrl);
    }

    @Override
    public void logEmbedCloseForUrl(String url) {
        if (url == null || url.isEmpty()) {
            throw new IllegalArgumentException("null url param");
        }
        // Both open and close record the URL, so activations after a close still report the closed
        // URL.
        lastEmbedUrl = url;
        sendEmbedHit("close", null, lastEmbedUrl);
    }

    @Override
    public void logEmbedOpenForUrl(String url) {
        if (url == null || url.isEmpty()) {
            throw new IllegalArgumentException("null url param");
        }
        lastEmbedUrl = url;
        sendEmbedHit("open", null, lastEmbedUrl);
    }

    @Override
    public void logInterstitialClickThruEventForOffer(Offer offer, HashMap<String, Object> data) {
        sendOfferHit(offer, data, "clickthru", "interstitial");
    }

    @Override
    public void logInterstitialCloseEventForOffer(Offer offer, HashMap<String, Object> data) {
        sendOfferHit(offer, data, "close", "interstitial");
    }

    @Override
    public void logInterstitialOpenEventForOffer(Offer offer, HashMap<String, Object> data) {
        sendOfferHit(offer, data, "open", "interstitial");
    }

    @Override
    public void logPurchaseConversionEventWithData(HashMap<String, Object> data) {
        sendConversionHit(data);
    }

    @Override
    public void logReleaseEventForOffer(Offer offer, HashMap<String, Object> data) {
        sendOfferHit(offer, data, "release", "offer");
    }

    @Override
    public void logSessionStartEventWithData(HashMap<String, String> data) {
        // Not tracked by this stream
    }

    @Override
    public void logWebpageOpenEventForOffer(Offer offer, HashMap<String, Object> data) {
        sendOfferHit(offer, data, "webpageopen", "offer");
    }

}

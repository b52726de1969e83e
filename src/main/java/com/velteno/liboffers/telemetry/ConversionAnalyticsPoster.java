package com.velteno.liboffers.telemetry;

import android.content.Context;

import com.velteno.liboffers.http.ConversionController;
import com.velteno.liboffers.model.CallbackContainer;
import com.velteno.liboffers.model.ConversionResponse;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;
import com.velteno.liboffers.user.UuidManager;
import com.velteno.liboffers.utils.DeviceUtils;
import com.velteno.liboffers.utils.OffersLog;
import com.velteno.liboffers.utils.SharedPreferencesUtils;

import java.util.HashMap;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

/**
 * Implementation of the telemetry stream for sending data to the conversion server
 */
@EBean
public class ConversionAnalyticsPoster implements AnalyticsPoster {

    @RootContext
    Context context;
	
	@Bean
	UuidManager uuidManager;
	
	private ConversionController conversionController;
	private AnalyticsPoster analyticsPoster;

    // Cached application data
    String appName, appVersion;
    
	/**
	 * Initialize the telemetry stream with the given conversion controller.
	 * @param conversionController the conversion controller
	 * @param analyticsPoster the poster that receives conversion events reported by the server
	 * @throws IllegalArgumentException if a null reference is passed in
	 */
	public void init(ConversionController conversionController,
                     AnalyticsPoster analyticsPoster) {
		// Both arguments are checked before any field is written, so a rejected call leaves the
		// poster unchanged. The log methods below use conversionController, analyticsPoster and
		// appName without checks, so init must complete before they run.
		if (conversionController == null) {
			throw new IllegalArgumentException("Conversion controller not supplied");
		}

        if (analyticsPoster == null) {
            throw new IllegalArgumentException("No analytics poster supplied");
        }

        // Name and version are looked up once and cached; "Unknown" replaces null so the posted
        // app name is never null.
        appName = DeviceUtils.getApplicationName(context);
        if (appName == null) {
            appName = "Unknown";
        }

        appVersion = DeviceUtils.getApplicationVersion(context);
        if (appVersion == null) {
            appVersion = "Unknown";
        }
		
        this.analyticsPoster = analyticsPoster;
		this.conversionController = conversionController;
	}
	
	@Override
	public void flushEvents() {
	}

	@Override
	public boolean isActivatedByOfferConfig(OfferConfig offerConfig) {
		// offerConfig must be non-null.
		return offerConfig.telemetryStreamsConversionEnabled();
	}

	@Override
	public void logActivateEventForOffer(Offer offer, HashMap<String, Object> data) {
		// lets do nothing here
	}

	@Override
	@Background
	public void logAppstoreOpenEventForOffer(Offer offer,
			HashMap<String, Object> data) {
        // iconIndex defaults to 0 when data is null or lacks the key. A present value must be an
        // Integer, otherwise the unboxing cast throws.
        int iconIndex = 0;
        if (data != null && data.containsKey("iconIndex")) {
            iconIndex = (int) data.get("iconIndex");
        }
        String imageName = offer.offerImageName(iconIndex);

        // This runs on a background thread. Without an advertising id the event is dropped with a
        // warning and not retried.
        String advertisingId = uuidManager.advertisingIdentifier();
        if (advertisingId == null) {
            OffersLog.w("Offers", "Advertising id unavailable for appstore open event");
            return;
        }

        OffersLog.d("Offers", "Conversion - posting appstore open event [offer " + offer.getName() + "][target " + offer.getTargetBundleId() + "][id " + advertisingId + "][appName " + appName + "]");
        // Checked after the debug log so the dropped offer still appears in it.
        if (offer.getTargetBundleId() == null || offer.getTargetBundleId().isEmpty()) {
            OffersLog.e("Offers", "Conversion - unable to get target bundle info from offer, dropping out [offer " + offer + "]");
            return;
        }

        // Send it in for conversion
        CallbackContainer<String> container = new CallbackContainer<String>();
        // The outcome is read from container right after the call, so postStoreEvent must have
        // filled it in before returning.
        conversionController.postStoreEvent(container, advertisingId, appName, offer.getTargetBundleId(), imageName, offer.getSplitGroup(), offer.getAffiliateRedirectUrl());
        if (container.getSuccess()) {
            OffersLog.d("Offers", "Conversion - successfully posted the appstore event");
        } else {
            OffersLog.e("Offers", "Conversion - failed to post appstore event [err " + container.getReason() + "]");
        }
	}

	@Override
	public void logCloseEventForOffer(Offer offer, HashMap<String, Object> data) {
		// lets do nothing here
	}

	@Override
	public void logDisplayEventForOffer(Offer offer,
			HashMap<String, Object> data) {
		// lets do nothing here
	}

	@Override
	public void logEmbedActivateForFacebook() {
		// lets do nothing here
	}

	@Override
	public void logEmbedActivateForGameId(String gameId) {
		// lets do nothing here
	}

	@Override
	public void logEmbedActivateForTwitter() {
		// lets do nothing here
	}

	@Override
	public void logEmbedActivateForUrl(String url) {
		// lets do nothing here
	}

	@Override
	public void logEmbedCloseForUrl(String url) {
		// lets do nothing here
	}

	@Override
	public void logEmbedOpenForUrl(String url) {
		// lets do nothing here
	}

	@Override
	public void logInterstitialClickThruEventForOffer(Offer offer,
			HashMap<String, Object> data) {
		// lets do nothing here
	}

	@Override
	public void logInterstitialCloseEventForOffer(Offer offer,
			HashMap<String, Object> data) {
		// lets do nothing here
	}

	@Override
	public void logInterstitialOpenEventForOffer(Offer offer,
			HashMap<String, Object> data) {
		// lets do nothing here
	}

	@Override
	public void logPurchaseConversionEventWithData(
			HashMap<String, Object> data) {
		// lets do nothing here
	}

	@Override
	public void logReleaseEventForOffer(Offer offer,
			HashMap<String, Object> data) {
		// lets do nothing here
	}

	@Override
	@Background
	public void logSessionStartEventWithData(HashMap<String, String> data) {
        // Did we get admin settings?
        if (data != null) {
            // Update our conversion URL?
            String serverUrl = data.get("conversionServerUrl");
            // The URL is updated before the advertising id and sent-flag checks, so it applies on
            // every session start, even when no start event is posted.
            if (serverUrl != null) {
                conversionController.updateConversionServerUrl(serverUrl);
            }
        }

		// Grab the advertising ID
        String advertisingId = uuidManager.advertisingIdentifier();
        if (advertisingId == null) {
            OffersLog.w("Offers", "Advertising id unavailable for session start event");
            return;
        }

        // Skip if already sent
        if (SharedPreferencesUtils.getBoolean(context, "ConversionAnalyticsPoster", "start", false)) {
            return;
        }

        OffersLog.d("Offers", "Conversion - posting session start event [app " + appName + "]");
        CallbackContainer<ConversionResponse> container = new CallbackContainer<ConversionResponse>();
        conversionController.postStartEvent(container, advertisingId, appName);

        // Did we fail?
        if (!container.getSuccess()) {
            OffersLog.e("Offers", "Conversion - failed to post session start [err " + container.getReason() + "]");
        } else {
            // The flag is written before the conversion is forwarded, so an exception from
            // analyticsPoster does not cause the start event to be posted again.
            OffersLog.d("Offers", "Conversion - successfully sent the session start event [isConv " + (container.getResult() != null) + "]");

            // Mark it as sent
            SharedPreferencesUtils.setBoolean(context, "ConversionAnalyticsPoster", "start", true);

            // Did the server come back with a conversion? If so pass it on as a purchase/conversion event
            if (container.getResult() != null) {
                // sourceId is always put, possibly null; imageName and splitGroup are left out
                // rather than set to null, so receivers can tell them apart with containsKey.
                HashMap<String, Object> convData = new HashMap<String, Object>();
                convData.put("sourceId", container.getResult().getSourceId());

                String imageName = container.getResult().getImageName();
                if (imageName != null) {
                    convData.put("imageName", imageName);
                }

                String splitGroup = container.getResult().getSplitGroup();
                if (splitGroup != null) {
                    convData.put("splitGroup", splitGroup);
                }

                // Forward it to the supplied analytics poster
                analyticsPoster.logPurchaseConversionEventWithData(convData);
            }
        }
	}

	@Override
	public void logWebpageOpenEventForOffer(Offer offer,
			HashMap<String, Object> data) {
		// lets do nothing here
	}
}

/*
 * Reports two conversion events to a server through ConversionController: a session start that
 * succeeds at most once per install, and an app-store open for each offer. init must run before
 * either, because it fills in the app name, version, user ID, controller and a second poster. A
 * successful session start is recorded as a SharedPreferences flag. When the server's response
 * carries a result, its source ID is passed on to the second poster as a purchase conversion.
 * Every other AnalyticsPoster event returns without effect.
 */
package com.velteno.liboffers.telemetry;

import android.content.Context;
import android.content.SharedPreferences;

import com.velteno.liboffers.http.ConversionController;
import com.velteno.liboffers.model.CallbackContainer;
import com.velteno.liboffers.model.ConversionResponse;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;
import com.velteno.liboffers.utils.DeviceUtils;
import com.velteno.liboffers.utils.OffersLog;
import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.EBean;
import com.googlecode.androidannotations.annotations.RootContext;
import com.googlecode.androidannotations.api.Scope;

@EBean(scope = Scope.Singleton)
public class ConversionAnalyticsPoster implements AnalyticsPoster {
	/**
	 * Filled in by the subclass with the application context, and read by init and by the
	 * preference methods.
	 */
	@RootContext Context rootContext;
	ConversionController conversionController;
	String appName;
	String appVersion;
	String userId;
	/**
	 * Second poster that receives the purchase conversion reported back by the server on session
	 * start.
	 */
	AnalyticsPoster analyticsPoster;
	
	/**
	 * Null arguments throw IllegalArgumentException before any field is written, so a rejected
	 * call leaves earlier values in place. A missing app name or version becomes "Unknown", so
	 * requests and log lines never carry null.
	 */
	public void init(ConversionController conversionController, AnalyticsPoster analyticsPoster, String userId) {
		if(null == conversionController) throw new IllegalArgumentException("Conversion controller not supplied");
		if(null == userId) throw new IllegalArgumentException("No user ID supplied");
		if(null == analyticsPoster) throw new IllegalArgumentException("No analytics poster supplied");
		this.appName = DeviceUtils.getApplicationName(rootContext);
		if(null == this.appName) this.appName = "Unknown";
		this.appVersion = DeviceUtils.getApplicationVersion(rootContext);
		if(null == this.appVersion) this.appVersion = "Unknown";
		this.userId = userId;
		this.analyticsPoster = analyticsPoster;
		this.conversionController = conversionController;
	}

	@Override
	public boolean isActivatedByOfferConfig(OfferConfig config) {
		// Active only when the config turns on the conversion stream.
		return config.telemetryStreamsConversionEnabled();
	}

	/**
	 * Writes one boolean into the same preference file that logSessionStartEvent reads (mode 0 is
	 * MODE_PRIVATE). It runs on the calling thread, which is the background task when
	 * logSessionStartEvent calls it.
	 */
	public void setPrefsOnUiThread(String key, boolean value) {
		SharedPreferences prefs = rootContext.getSharedPreferences("ConversionAnalyticsPoster", 0);
		
		SharedPreferences.Editor prefsEditor = prefs.edit();
		
		prefsEditor.putBoolean(key, value);
		
		//Saved synchronously with commit
		prefsEditor.commit();
		
		OffersLog.d("Offers", "Conversion - Saved prefs [" + key + " / " + value + "]");
	}

	@Background
	@Override
	public void logSessionStartEvent() {
		//Check whether already done before
		SharedPreferences prefs = rootContext.getSharedPreferences("ConversionAnalyticsPoster", 0);
		
		// The "start" flag is written only after a successful post, so a failed post is tried
		// again on the next call, and a successful one is never repeated.
		boolean sent = prefs.getBoolean("start", false);
		if(sent)return;
		
		OffersLog.d("Offers", "Conversion - posting session start event [app " + appName + "]");

		// The container is read as soon as postStartEvent returns, so the result has to be in it
		// by then.
		CallbackContainer<ConversionResponse> container = new CallbackContainer<ConversionResponse>();
		conversionController.postStartEvent(container, userId, appName);
		if(!container.getSuccess()) {
			OffersLog.e("Offers", "Conversion - failed to post session start [err " + container.getReason() + "]");
			return;
		}
		
		// isConv is true when the server returned a result. The flag is saved before the
		// conversion is forwarded, so if the second poster throws, the start event is still not
		// sent again.
		OffersLog.d("Offers", "Conversion - successfully sent the session start event [isConv " + 
			((container.getResult() != null) ? true : false) + "]");
		
		//Mark as done
		setPrefsOnUiThread("start", true);
		
		//Report conversion
		if(container.getResult() != null)
			analyticsPoster.logPurchaseConversionEventWithSourceId(container.getResult().getSourceId());
	}

	@Background
	@Override
	public void logAppstoreOpenEventForOffer(Offer offer, int campainId) {
		// campainId is not used. An offer without a target bundle ID is logged and dropped with no
		// request. A failed post is only logged and is not retried.
		OffersLog.d("Offers", "Conversion - posting appstore open event [offer " + offer.getName() + "][target " + 
				offer.getTargetBundleId() + "][user " + userId + "][appName " + appName + "]");
		if(null == offer.getTargetBundleId() || offer.getTargetBundleId().isEmpty()) {
			OffersLog.e("Offers", "Conversion - unable to get target bundle info from offer, dropping out [offer "+ offer + "]");
			return;
		}
		CallbackContainer<Void> containter = new CallbackContainer<Void>();
		conversionController.postStoreEvent(containter, userId, appName, offer.getTargetBundleId());
		if(containter.getSuccess()) {
			OffersLog.d("Offers", "Conversion - successfully posted the appstore event");
		}else {
			OffersLog.e("Offers", "Conversion - failed to post appstore event [err " + containter.getReason() + "]");
		}
	}
	
	

	/**
	 * This poster sends nothing for the events from here on; each of these methods returns at
	 * once.
	 */
	@Override
	public void logPurchaseConversionEventWithSourceId(String sourceId) {
	}

	@Override
	public void logDisplayEventForOffer(Offer offer, int campainId) {
	}

	@Override
	public void logReleaseEventForOffer(Offer offer, int campainId) {
	}

	@Override
	public void logCloseEventForOffer(Offer offer, int campainId) {
	}

	@Override
	public void logActivateEventForOffer(Offer offer, int campainId) {
	}

	@Override
	public void logWebpageOpenEventForOffer(Offer offer, int campainId) {
	}

	@Override
	public void logInterstitialOpenEventForOffer(Offer offer) {
	}

	@Override
	public void logInterstitialCloseEventForOffer(Offer offer) {
	}

	@Override
	public void logInterstitialClickThruEventForOffer(Offer offer) {
	}

	@Override
	public void logDiplayEventForGUI() {
	}

	@Override
	public void logCloseEventForGUI() {
	}

	@Override
	public void logEmbedOpenForUrl(String sourceUrl) {
	}

	@Override
	public void logEmbedCloseForUrl(String sourceUrl) {
	}

	@Override
	public void logEmbedActivateForGameId(String gameBundleId) {
	}

	@Override
	public void logEmbedActivateForUrl(String toUrl) {
	}

	@Override
	public void logEmbedActivateForFacebook() {
	}

	@Override
	public void logEmbedActivateForTwitter() {
	}

	@Override
	public void flushEvents() {
	}
}

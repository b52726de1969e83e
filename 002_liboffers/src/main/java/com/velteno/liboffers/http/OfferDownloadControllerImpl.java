/*
 * Loads offer data either from the cache entry "offerdata" or through OfferDataController on a
 * background thread. It then prunes, caches, reorders and fetches images for that data, reporting
 * each stage to one OfferDownloadControllerListener. Both paths meet in offerDataDownloaded, which
 * keeps the data in a field; once that field is set, startDownload does nothing more. A failed
 * network download is retried with the stored baseUrl and storeType. The server's country code is
 * kept in SharedPreferences for the next request. Each offer's image comes from the cache or from
 * OfferImageDataClient, whose callback is downloadFinished.
 */
package com.velteno.liboffers.http;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.velteno.liboffers.OfferSession.StoreType;
import com.velteno.liboffers.config.Config;
import com.velteno.liboffers.http.OfferDataController.OfferDataControllerListener;
import com.velteno.liboffers.http.OfferDownloadController.OfferDownloadControllerListener;
import com.velteno.liboffers.http.OfferImageDataClient.OfferImageDataClientResultHandler;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;
import com.velteno.liboffers.model.OfferData;
import com.velteno.liboffers.session.listprovider.OfferListProvider;
import com.velteno.liboffers.session.listprovider.OfferListProviderFactory;
import com.velteno.liboffers.utils.DeviceUtils;
import com.velteno.liboffers.utils.OffersLog;
import com.velteno.liboffers.utils.UuidUtils;
import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.Bean;
import com.googlecode.androidannotations.annotations.EBean;
import com.googlecode.androidannotations.annotations.RootContext;
import com.googlecode.androidannotations.annotations.UiThread;

import java.util.Iterator;
import java.util.List;

/*
 * Downloads offer configuration data and all required image data, caches where necessary.
 */

@EBean
public class OfferDownloadControllerImpl
	implements OfferDataControllerListener,
		OfferDownloadController, OfferImageDataClientResultHandler {
	
	private OfferDownloadControllerListener listener;
	private OfferData offerData;
	@RootContext
	Context context;
	@Bean(value = OfferDataControllerImpl.class)
	OfferDataController offerDataController;
	@Bean(value = OfferImageDataClientImpl.class)
	OfferImageDataClient offerImageDataClient;
	@Bean
	Cache cache;
	@Bean
	UuidUtils uuidUtils;
	/**
	 * Counts retries after failed downloads; each startDownload resets it.
	 */
	int retryCount;
	/**
	 * Cache id under which the pruned offer data is stored and looked up.
	 */
	private final String offerDataCacheId = "offerdata";
	/**
	 * baseUrl and storeType are kept so that retries can repeat the same request.
	 */
	String baseUrl;
	StoreType storeType;
	String countryCode;
	
	@Override
	public void startDownload(String baseUrl, StoreType storeType, OfferDownloadControllerListener listener) {
		if ((baseUrl == null) || (baseUrl.isEmpty() == true))
			throw new IllegalArgumentException("Bad baseUrl");
		if (listener == null)
			throw new IllegalArgumentException("Null listener");
		
		this.listener = listener;
		this.retryCount = 0;
		this.baseUrl = baseUrl;
		this.storeType = storeType;
		
		// Data already held from an earlier call is kept, and the new listener gets nothing from
		// this branch.
		if (this.offerData == null) {
			Object cachedOfferData = this.cache.getCacheItemForId(offerDataCacheId);
			if (cachedOfferData != null) {
				OfferData cached = null;
				// A cached object of another class makes the cast throw ClassCastException, which
				// sends this down the download path.
				try {
					cached = ((OfferData) cachedOfferData);
				} catch (Exception e) {
					// It was impossible to cast it properly.
					cached = null;
				}
				
				if (cached == null) {
					OffersLog.e("Offers", "Error decoding cached offer data - downloading");
					doDownloadOfferData(baseUrl, storeType);
					return;
				}
				
				OffersLog.d("Offers", "Found the OfferData in the cache [OfferData " + cached + "]");
				// The cached copy goes through the same steps as fresh data, including being
				// written back to the cache and reordered.
				offerDataDownloaded(cached);
			} else {
				OffersLog.d("Offers", "Starting download of data [baseUrl " + baseUrl + "][controller " + this + "]");
				doDownloadOfferData(baseUrl, storeType);
			}
		} else {
			OffersLog.d("Offers", "Already got data on startDownload() [controller " + this + "]");
		}
	}

	@Override
	public OfferConfig getCurrentOfferConfig() {
		if (this.offerData == null)
			return null;
		
		return this.offerData.getOfferConfig();
	}
	
	@Background
	public void doDownloadOfferData(String baseUrl, StoreType storeType) {
		// Runs on a background thread, where the whole data request happens; results come back
		// through the @UiThread callbacks below.
		final String bundleId = DeviceUtils.getApplicationName(context);
		final OfferDataDownloadParams params = new OfferDataDownloadParams();
		params.baseUrl = baseUrl;
		params.sdk = Config.getCombinedSDKAndAPIString();
		params.screenSize = DeviceUtils.screenBoundsString(context);
		params.bundleId = bundleId;
		params.uname = DeviceUtils.deviceUname(context);
		params.userId = this.uuidUtils.getUuid();
		params.setStoreType(storeType);
		// Null until a download has saved a country code, so the first request sends none.
		params.countryCode = this.getCountryCode();
		
		// The activity argument is null; OfferDataControllerImpl does not use it.
		this.offerDataController.initWithConfig(params, null);
		this.offerDataController.startDownload(this);
	}

	@UiThread
	@Override
	public void offerDataDownloaded(OfferData offerData) {
		OffersLog.d("Offers", "Download of offer data succeeded - " + offerData);
		this.offerData = offerData;
		
		// Order matters: unsupported offers are removed before the data is serialised into the
		// cache, and the write happens before rotation. The cached file therefore holds pruned
		// offers in unrotated order, and rotation is applied again on every load.
		this.removeUnsupportedOffers(this.offerData.getOffers());
		cache.putCacheItemForId(offerDataCacheId, this.offerData, this.offerData.getOfferConfig().defaultExpiryDate());
		// The saved code is sent as countryCode in later requests.
		this.saveCountryCode(this.offerData.getOfferConfig().getCountryCode());
		applyRotationAlgorithm(this.offerData);
		downloadOfferImages();
		
		// Called after image loading has started; offers found in the cache have already been
		// reported by this point.
		listener.OfferDataUpdatedWithConfig(offerData.getOfferConfig());
	}
	
	@UiThread
	@Override
	public void offerDataDownloadFailed(String reason) {
		OffersLog.e("Offers", "Failed to download offer data [reason " + reason + "][tried " + this.retryCount + "]");
		this.listener.OfferDownloadControllerFailed("Failed to download offer data [reason " + reason + "][tried " + this.retryCount + "]");
		// With RETRY_MAX at 2 there are at most three attempts per startDownload. The listener
		// gets a failure call for each failed attempt, including those followed by a retry.
		final int RETRY_MAX = 2;
		if (this.retryCount < RETRY_MAX) {
			this.retryCount++;
			OffersLog.d("Offers", "Retrying download...");
			this.doDownloadOfferData(this.baseUrl, this.storeType);
		}
	}
	
	@Override
	public void downloadFinished(boolean success, Offer theOffer) {
		// Success is judged by the bitmap data, not the success flag. Each good image is cached
		// under its image name and reported, followed by a config update with null.
		if (theOffer.getBitmapData() != null) {
			OffersLog.d("Offers", "Image download finished [URL " + theOffer.getImage() + "]");
			cache.putCacheItemForId(theOffer.getImageName(), theOffer, theOffer.defaultExpiryDate());
			this.listener.OfferDownloaded(theOffer);
			this.listener.OfferDataUpdatedWithConfig(null);
		} else {
			OffersLog.e("Offers", "Failed to download image [URL " + theOffer.getImage() + "]");
		}
	}
	
	//	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//	MISC
	//	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	private String getCountryCode() {
		if (countryCode == null) {
			// Read once from SharedPreferences and then kept in the field; saveCountryCode updates
			// both.
			SharedPreferences prefs = context.getSharedPreferences("OfferDownloadController", Context.MODE_PRIVATE);
			if (prefs.contains("countryCode") == true) {
				countryCode = prefs.getString("countryCode", null);
			} else {
				countryCode = null;
			}
		}
		return countryCode;
	}
	
	private void saveCountryCode(String code) {
		this.countryCode = code;
		SharedPreferences prefs = context.getSharedPreferences("OfferDownloadController", Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		editor.putString("countryCode", code);
		// commit() writes synchronously on the calling thread.
		editor.commit();
	}
	
	//	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//	IMAGE DOWNLOADING
	//	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	private void downloadOfferImages() {
		if (this.offerData == null)
			throw new IllegalStateException("No this.offerData");
		
		if (this.offerData.getOffers() != null) {
			for (final Offer offer : this.offerData.getOffers()) {
				// A cached value that isn't an Offer is skipped: no download starts and no
				// callback is made for it.
				Object cachedOfferImageData = this.cache.getCacheItemForId(offer.getImageName());
				if (cachedOfferImageData == null) {
					OffersLog.d("Offers", "Starting image data download [URL " + offer.getImage() + "]");
					this.offerImageDataClient.downloadImageDataForOffer(offer, this);
				} else if (cachedOfferImageData instanceof Offer) {
					Offer cachedOffer = (Offer) cachedOfferImageData;
					OffersLog.d("Offers", "Found the offer in the cache [offer " + offer + "]");
					downloadFinished(true, cachedOffer);
				}
			}
		}
	}
	
	//	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//	OFFER SUPPORTING FUNCTIONS
	//	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	void removeUnsupportedOffers(List<Offer> offers) {
		if ((offers == null) || (offers.isEmpty() == true))
			return;
		Iterator<Offer> offersIterator = offers.iterator();
		// Removal goes through the iterator so the list can change while it is walked; the list
		// must support remove().
		while (offersIterator.hasNext() == true) {
			Offer offer = offersIterator.next();
			switch (offer.getOfferType()) {
			case OFFER_TYPE_UNKNOWN:
			case OFFER_TYPE_INTERSTITIAL:
			case OFFER_TYPE_SAMSUNG:
				offersIterator.remove();
			}
		}
	}
	
	void applyRotationAlgorithm(OfferData offerData) {
		if (offerData == null)
			throw new IllegalArgumentException("No offerData provided");
		
		// The config's decoded rotation algorithm picks the provider, and the provider's offer
		// list replaces the data's list.
		OfferListProvider offerProvider = OfferListProviderFactory.providerForRotationAlgorithm(offerData.getOfferConfig().getDecodedRotationAlgorithm());
		if (offerProvider == null)
			throw new IllegalStateException("Didn't get a provider");
		
		offerProvider.initWithOffers(offerData.getOffers());
		offerData.setOffers(offerProvider.getOffers());
	}
}

/*
 * Loads offer data once per controller and feeds it to a weakly held listener. startDownload gets
 * the data in one of two ways. It reads it from the cache, or it asks the data download
 * controller, whose callback filters out unknown offer types, caches the result and stores the
 * country code. Either path ends in onOfferDataReady. That method reorders offers by the
 * configured rotation algorithm, attaches asset lists and reports each offer. It then serves
 * cached images or queues the rest with the image controller, and finally reports the config.
 * Downloaded images come back through imageDownloaded, are passed on to the listener and are then
 * cached under an offerId-imageName key.
 */
package com.velteno.liboffers.http;

import android.content.Context;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.http.imagequeuepolicies.OfferImageQueueDownloadPolicyFactory;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;
import com.velteno.liboffers.model.OfferData;
import com.velteno.liboffers.session.assetlistprovider.AssetListProvider;
import com.velteno.liboffers.session.assetlistprovider.AssetListProviderFactory;
import com.velteno.liboffers.session.offerlistprovider.OfferListProvider;
import com.velteno.liboffers.session.offerlistprovider.OfferListProviderFactory;
import com.velteno.liboffers.utils.OffersLog;
import com.velteno.liboffers.utils.SharedPreferencesUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

/**
 * Offer download controller that uses the cache and the offer data download controller to get the offer
 * configuration and data.
 *
 * How it works:
 * 1. The offer data is taken from the cache or, if not cached, downloaded from the server.
 * 2. The offers are ordered by the rotation algorithm and reported to the listener.
 * 3. The offer images are taken from the cache or queued for download; downloaded images are stored in the cache.
 */
@EBean
public class OfferDownloadControllerImpl implements OfferDataDownloadController.OfferDataDownloadControllerListener,
        OfferDownloadController, OfferImageDownloadController.OfferImageDataClientResultHandler {

    /**
     * Its result handler is set to this controller in afterInject, so image outcomes arrive in
     * imageDownloaded and imageDownloadFailed.
     */
    @Bean(OfferImageDownloadControllerImpl.class)
    OfferImageDownloadController imageController;

    @Bean
    Cache cache;

    @RootContext
    Context context;

    @Bean(OfferDataDownloadControllerImpl.class)
    OfferDataDownloadController dataDownloadController;

    /**
     * Starts out empty, so any notification sent before startDownload is dropped; every notify
     * helper checks for a cleared reference before calling.
     */
    private WeakReference<OfferDownloadControllerListener> listener = new WeakReference<OfferDownloadControllerListener>(
            null);

    /**
     * Set by onOfferDataReady; once non-null, startDownload neither reads the cache nor downloads
     * again, and getCurrentOfferConfig returns its config.
     */
    private OfferData offerData;

    /**
     * Returns null when the cache lookup throws, when the entry is missing or not OfferData, or
     * when it lacks a config or an offer list, so callers treat all of these as a cache miss and
     * download instead.
     */
    private OfferData getCachedOfferData() {
        Object objectObtainedFromCache = null;
        try {
            objectObtainedFromCache = cache.getCacheItemForId("offerdata");
        } catch (Throwable t) {
            OffersLog.e("Offers", "Exception occurred when trying to retrieve offer data from cache: " + t);
        }

        OfferData offerDataObtained = null;

        if (objectObtainedFromCache != null) {
            try {
                if (objectObtainedFromCache instanceof OfferData) {
                    offerDataObtained = (OfferData) objectObtainedFromCache;
                }
            } catch (Throwable t) {
                OffersLog.e("Offers", "Failed to cast offer data from cache: " + t);
            }

            if (offerDataObtained == null || offerDataObtained.getOfferConfig() == null
                    || offerDataObtained.getOffers() == null) {
                offerDataObtained = null;
            }
        }

        return offerDataObtained;
    }

    /**
     * Shared by the cache lookup in queueImageDownloads and the store in imageDownloaded, so both
     * build keys the same way; for example, offer 42 with image name banner gives 42-banner.
     */
    private String buildImageCacheKey(Long offerId, String imageName) {
        return offerId + "-" + imageName;
    }

    /**
     * Sets the provider and its image bundles on the offer before processOffers reports it, so the
     * listener receives the offer with bundles already filled in.
     */
    private void attachAssetLists(Offer offer) {
        AssetListProvider assetListProvider = AssetListProviderFactory.assetListProviderForOffer();

        offer.setAssetListProvider(assetListProvider);
        offer.setImageBundles(assetListProvider.assetListFromOffer(offer));
    }

    private void notifyConfigUpdated(OfferConfig offerConfig) {
        OfferDownloadControllerListener listener = this.listener.get();

        if (listener != null) {
            listener.offerDataUpdatedWithConfig(offerConfig);
        }
    }

    /**
     * Replaces the offer list in place with the provider's ordering, so everything after this,
     * including image queueing, sees the rotated order; a null provider for the decoded algorithm
     * aborts with IllegalStateException.
     */
    private void applyRotationAlgorithm(OfferData offerData) {
        if (offerData == null) {
            throw new IllegalArgumentException("No offerData provided");
        }

        OfferListProvider offerListProvider = OfferListProviderFactory.providerForRotationAlgorithm(offerData
                .getOfferConfig().getDecodedRotationAlgorithm());

        if (offerListProvider == null) {
            throw new IllegalStateException("Didn't get a provider");
        }

        offerListProvider.initWithOffers(offerData.getOffers());

        offerData.setOffers(offerListProvider.getOffers());
        // The listener hears about the list provider before any individual offer is reported.
        notifyListProviderDetermined(offerListProvider);
    }

    /**
     * Expiry is now plus msToCache; any failure, including a null msToCache that cannot be
     * unboxed, is only logged, so processing of the data still goes ahead.
     */
    private void cacheOfferData(OfferData offerData, Long msToCache) {
        try {
            Date expireDate = new Date();
            expireDate.setTime(expireDate.getTime() + msToCache);

            cache.replaceCacheItemForId("offerdata", offerData, expireDate);
        } catch (Throwable t) {
            OffersLog.e("Offers", "Failed to store the offer data in the cache: " + t);
        }
    }

    private void notifyListProviderDetermined(OfferListProvider offerListProvider) {
        OfferDownloadControllerListener listener = this.listener.get();

        if (listener != null) {
            listener.offerListProviderDetermined(offerListProvider);
        }
    }

    private void notifyImageDownloaded(Long offerId, byte[] data, String imageUrl) {
        OfferDownloadControllerListener listener = this.listener.get();

        if (listener != null) {
            listener.offerImageDownloaded(offerId, data, imageUrl);
        } else {
            OffersLog.w("Offers", "Listener not available after image data updated");
        }
    }

    /**
     * The limit defaults to 3 and is replaced only by a positive config value: 5 stays 5, while 0
     * or null falls back to 3. Which images to request is decided by the queue policy built from
     * the offers and the config.
     */
    private void queueImageDownloads(List<Offer> offerList, OfferConfig offerConfig) {
        int maxImageDownloads = 3;
        if (offerConfig != null && offerConfig.getMaxConcurrentImageDownloads() != null
                && offerConfig.getMaxConcurrentImageDownloads() > 0) {
            maxImageDownloads = offerConfig.getMaxConcurrentImageDownloads();
        }

        OffersLog.d("Offers", "Queueing images for download with maximum concurrent requests: " + maxImageDownloads);
        // we are limiting the number of concurrent downloads here
        imageController.setMaxConcurrentDownloads(maxImageDownloads);

        for (ImageDownloadResourceDetails imageDetail : OfferImageQueueDownloadPolicyFactory
                .offerImageQueueDownloadPolicyForOffers(offerList, offerConfig).offerImageResourcesToRequest()) {
            // Each image is handled in its own try, so one bad entry does not stop the rest; bytes
            // found in the cache are reported at once and never queued.
            try {
                String cacheKey = buildImageCacheKey(imageDetail.getOfferId(), imageDetail.getImageName());

                byte[] imageBytes = getCachedImageBytes(cacheKey);

                if (imageBytes == null) {
                    imageController.queueImageDataToDownloadForOffer(imageDetail);
                } else {
                    OffersLog.d("Offers", "Found image data in the cache for: " + imageDetail.getImageUrl());
                    notifyImageDownloaded(imageDetail.getOfferId(), imageBytes, imageDetail.getImageUrl());
                }
            } catch (Throwable t) {
                OffersLog.d("Offers", "Exception thrown when trying to update image with id " + imageDetail.getImageName()
                        + ": " + t);
            }
        }
    }

    // OfferDataDownloadControllerListener interface
    @Override
    public void offerDataDownloaded(OfferData od, Long msToCache) {
        OffersLog.d("Offers", "Download of offer data succeeded - " + od);

        List<Offer> listOfOffers = od.getOffers();

        // Filtering happens before caching, so the cached copy only holds offers of supported
        // types.
        listOfOffers = filterOffers(listOfOffers);

        od.setOffers(listOfOffers);

        cacheOfferData(od, msToCache);

        // Saved so that the next download request made by startDownload carries the last reported
        // country code.
        String countryCode = od.getOfferConfig().getCountryCode();
        SharedPreferencesUtils.setString(context, "OfferDownloadController", "countryCode",
                countryCode);

        onOfferDataReady(od);
    }

    @Override
    public void offerDataDownloadFailed(String message) {
        OffersLog.e("Offers", "Failed to download offer data [reason " + message + "]");
        // Failures are only forwarded; offerData stays unset, so a later startDownload tries the
        // cache and the download again.
        OfferDownloadControllerListener listener = this.listener.get();
        if (listener != null) {
            listener.offerDownloadControllerFailed("Failed to download offer data [reason " + message + "]");
        }
    }

    // OfferImageDataClientResultHandler interface
    @Override
    public void imageDownloadFailed(Long offerId, String imageUrl, String imageCacheName) {
        // Only logged; the listener gets no callback for a failed image.
        OffersLog.e("Offers", "Failed to download image [URL " + imageUrl + "]");
    }

    @Override
    public void imageDownloaded(Long offerId, byte[] data, String imageUrl, String imageCacheName, Long msToCache) {
        OffersLog.d("Offers", "Image download finished successfully [URL " + imageUrl + "]");

        // The listener is told before the bytes are cached, so a cache failure does not hold back
        // delivery; imageCacheName is the same image name that queueImageDownloads uses to build
        // the lookup key.
        notifyImageDownloaded(offerId, data, imageUrl);

        String cacheKey = buildImageCacheKey(offerId, imageCacheName);
        cacheImage(data, cacheKey, msToCache);
    }

    /**
     * Uses the same expiry rule as cacheOfferData, now plus msToCache; failures are logged and the
     * image is simply not cached.
     */
    private void cacheImage(byte[] data, String cacheKey, Long msToCache) {
        try {
            Date dateToCache = new Date();
            dateToCache.setTime(dateToCache.getTime() + msToCache);

            cache.replaceCacheItemForId(cacheKey, data, dateToCache);
        } catch (Throwable t) {
            OffersLog.e("Offers", "Failed to store the offer image " + cacheKey + "in the cache: " + t);
        }
    }

    /**
     * Returns null on a lookup error, a miss or a non-byte[] entry, which queueImageDownloads
     * takes as a reason to download.
     */
    private byte[] getCachedImageBytes(String cacheKey) {
        Object objectObtainedFromCache = null;
        try {
            objectObtainedFromCache = cache.getCacheItemForId(cacheKey);
        } catch (Throwable t) {
            OffersLog.e("Offers", "Exception occured when trying to retrieve offer image from cache: " + t);
        }

        byte[] toReturn = null;

        try {
            if (objectObtainedFromCache instanceof byte[]) {
                toReturn = (byte[]) objectObtainedFromCache;
            }
        } catch (Throwable t) {
            OffersLog.e("Offers", "Failed to cast image data from cache: " + t);
        }

        return toReturn;
    }

    /**
     * Requires offerData to be set first, which onOfferDataReady does; with a null offer list, no
     * offer is reported and no image is queued.
     */
    private void processOffers() {
        if (offerData == null) {
            throw new IllegalStateException("No this.offerData");
        }

        List<Offer> offers = offerData.getOffers();

        if (offers != null) {
            for (Offer offer : offers) {
                OffersLog.d("Offers", "OfferId: " + offer.getId());
                OffersLog.d("Offers", "Offer type: " + offer.getType());
                OffersLog.d("Offers", "Offer href: " + offer.getHref());
                OffersLog.d("Offers", "Offer affiliate redirect: " + offer.getAffiliateRedirectUrl());
                OffersLog.d("Offers", "Offer image data: " + offer.getImageBundles());
                OffersLog.d("Offers", "Offer transition type: " + offer.getTransitionType());
                OffersLog.d("Offers", "Offer split group: " + offer.getSplitGroup());

                attachAssetLists(offer);

                // Notify the listener about the offer
                notifyOfferDownloaded(offer);
            }

            // Images are queued only after every offer has been reported, so image callbacks refer
            // to offers the listener already knows.
            queueImageDownloads(offerData.getOffers(), offerData.getOfferConfig());
        }
    }

    private void notifyOfferDownloaded(Offer offer) {
        OfferDownloadControllerListener listener = this.listener.get();
        if (listener != null) {
            listener.offerDownloaded(offer);
        }
    }

    /**
     * Fixes the callback order for both the cache and download paths: list provider, each offer,
     * cached images, then the config last.
     */
    private void onOfferDataReady(OfferData offerData) {
        this.offerData = offerData;

        applyRotationAlgorithm(offerData);

        processOffers();

        notifyConfigUpdated(offerData.getOfferConfig());
    }

    /**
     * Keeps only href, Google Play and Amazon offers in their original order, so [HREF, other,
     * AMAZON] becomes [HREF, AMAZON]; a null or empty list is returned unchanged.
     */
    List<Offer> filterOffers(List<Offer> listOfOffers) {
        /* Attempt to filter out any offers which are of a type we don't understand */
        if (listOfOffers != null && !listOfOffers.isEmpty()) {
            List<Offer> filteredListOfOffers = new ArrayList<Offer>(listOfOffers.size());

            for (Offer offer : listOfOffers) {
                switch (offer.getOfferType()) {
                    case OFFER_TYPE_HREF:
                    case OFFER_TYPE_GOOGLEPLAY:
                    case OFFER_TYPE_AMAZON:
                        filteredListOfOffers.add(offer);
                        break;
                    default:
                        break;
                }
            }

            listOfOffers = filteredListOfOffers;
        }

        return listOfOffers;
    }

    @AfterInject
    public void afterInject() {
        // Registers this controller to receive image results; the image controller holds it only
        // weakly.
        this.imageController.setResultHandler(this);
    }

    @Override
    public OfferConfig getCurrentOfferConfig() {
        // Null until offer data has been processed.
        return offerData == null ? null : offerData.getOfferConfig();
    }

    @Override
    public void startDownload(String baseUrl, OfferSession.StoreType type, OfferDownloadControllerListener listener) {
        if (baseUrl == null || baseUrl.isEmpty()) {
            throw new IllegalArgumentException("Bad baseUrl");
        }

        if (listener == null) {
            throw new IllegalArgumentException("Null listener");
        }

        // Only a weak reference to the listener is kept
        this.listener = new WeakReference<OfferDownloadControllerListener>(listener);

        // Data already in memory is not reported again to a new listener; only the listener
        // reference is swapped.
        if (offerData == null) {
            OfferData cachedData = getCachedOfferData();

            if (cachedData == null) {
                OffersLog.d("Offers", "Starting download of data [baseUrl " + baseUrl + "][controller " + this + "]");

                // Missing preferences fall back to unknown and over; the result arrives later
                // through offerDataDownloaded or offerDataDownloadFailed.
                String countryCode = SharedPreferencesUtils.getString(context, "OfferDownloadController", "countryCode", "unknown");
                String ageCategory = SharedPreferencesUtils.getString(context, "VeltenoTerms", "userOverOrUnderAge", "over");

                dataDownloadController.downloadOfferData(baseUrl, type, this, countryCode, ageCategory);
            } else {
                OffersLog.d("Offers", "Found the OfferData in the cache [OfferData " + cachedData + "]");
                // A cache hit is processed synchronously, so the listener receives all offer and
                // config callbacks before startDownload returns.
                onOfferDataReady(cachedData);
            }
        } else {
            OffersLog.d("Offers", "Already got data on startDownload() [controller " + this + "]");
        }
    }

}

/*
 * Loads offer data, taking it from the cache when a usable copy is there and otherwise from the
 * network. It then reorders the offers, reports them one at a time to a listener, and queues their
 * images for download. A network result comes back through offerDataDownloaded, which filters the
 * offers, caches them and records the country code before joining the cache-hit path in
 * processOfferData. Image results come back through imageDownloaded, which reports and caches the
 * bytes. The offerData field is shared state: once it is set, later startDownload calls fetch
 * nothing.
 */
package com.velteno.liboffers.http;

import android.content.Context;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.http.imagequeuepolicies.OfferImageQueueDownloadPolicy;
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
 * Implements both result-callback interfaces so that offer-data and image results both come back
 * to this instance.
 */
@EBean
public class OfferDownloadDownloadControllerImpl implements OfferDownloadController,
        OfferImageDownloadController.OfferImageDataClientResultHandler,
        OfferDataDownloadController.OfferDataDownloadControllerListener {

    /**
     * Used whenever the config gives no usable value, meaning null, zero or negative.
     */
    private static final int DEFAULT_MAX_CONCURRENT_DOWNLOADS = 3;

    /**
     * A single fixed key, so only one OfferData sits in the cache at a time and each successful
     * download replaces it.
     */
    private static final String OFFER_DATA_CACHE_ID = "offerdata";

    @Bean(OfferDataDownloadControllerImpl.class)
    OfferDataDownloadController offerDataDownloadController;

    @Bean(OfferImageDownloadControllerImpl.class)
    OfferImageDownloadController offerImageDownloadController;

    @Bean
    Cache cache;

    @RootContext
    Context context;

    /**
     * Starts as an empty reference rather than null, so the inform methods can call get() before
     * startDownload without a NullPointerException. Being weak, it does not keep the listener
     * alive.
     */
    private WeakReference<OfferDownloadControllerListener> listener = new WeakReference<>(null);

    /**
     * Assigned only in processOfferData. A non-null value makes startDownload skip both the cache
     * and the network.
     */
    private OfferData offerData;

    @AfterInject
    public void afterInject() {
        // Injected beans are only usable after injection, so registration happens here. Without
        // it, image results would not reach this controller.
        offerImageDownloadController.setResultHandler(this);
    }

    @Override
    public void startDownload(final String baseUrl, final OfferSession.StoreType storeType, final OfferDownloadControllerListener listener) {
        if ((baseUrl == null) || baseUrl.isEmpty()) {
            throw new IllegalArgumentException("Bad baseUrl");
        }
        if (listener == null) {
            throw new IllegalArgumentException("Null listener");
        }
        // The listener is replaced even when data already exists, but in that branch nothing is
        // sent again to the new listener.
        this.listener = new WeakReference<>(listener);
        if (this.offerData == null) {
            // A cache hit skips the network call, the cache write and the country-code step, and
            // goes straight to processing.
            OfferData offerDataFromCache = retrieveOfferDataFromCache();
            if (offerDataFromCache == null) {
                OffersLog.d("Offers", "Starting download of data [baseUrl " + baseUrl + "][controller " + this + "]");
                this.offerDataDownloadController.downloadOfferData(baseUrl, storeType, this);
            } else {
                OffersLog.d("Offers", "Found the OfferData in the cache [OfferData " + offerDataFromCache + "]");
                processOfferData(offerDataFromCache);
            }
        } else {
            OffersLog.d("Offers", "Already got data on startDownload() [controller " + this + "]");
        }
    }

    /**
     * Returns null on a cache exception, on an item that is not OfferData, or on data missing its
     * config or offer list. Any of these makes startDownload fall back to a fresh download.
     */
    private OfferData retrieveOfferDataFromCache() {
        Object cacheItem = null;
        
        try {
            cacheItem = this.cache.getCacheItemForId(OFFER_DATA_CACHE_ID);
        } catch (Throwable cacheException) {
            OffersLog.e("Offers", "Exception occurred when trying to retrieve offer data from cache: " + cacheException);
        }

        if (cacheItem == null) {
            return null;
        }

        OfferData offerData = null;
        try {
            if (cacheItem instanceof OfferData) {
                offerData = (OfferData) cacheItem;
            }
        } catch (Throwable castException) {
            OffersLog.e("Offers", "Failed to cast offer data from cache: " + castException);
        }
        if ((offerData == null) || (offerData.getOfferConfig() == null) || (offerData.getOffers() == null)) {
            return null;
        } else {
            return offerData;
        }
    }

    /**
     * The expiry is now plus cacheExpiryTime milliseconds, so 3600000 sets it one hour ahead. A
     * null cacheExpiryTime fails when unboxed, and the error is caught and logged, so nothing is
     * stored.
     */
    private void storeOfferDataInCache(OfferData offerData, Long cacheExpiryTime) {
        try {
            Date expiryDate = new Date();
            expiryDate.setTime(expiryDate.getTime() + cacheExpiryTime);
            this.cache.replaceCacheItemForId(OFFER_DATA_CACHE_ID, offerData, expiryDate);
        } catch (Throwable replacementException) {
            OffersLog.e("Offers", "Failed to store the offer data in the cache: " + replacementException);
        }
    }

    @Override
    public OfferConfig getCurrentOfferConfig() {
        // Returns null until offer data has been processed.
        if (this.offerData == null) {
            return null;
        } else {
            return this.offerData.getOfferConfig();
        }
    }

    /**
     * Requires offerData to be set already. It runs after the shuffle, so the listener receives
     * the offers in the provider's order.
     */
    private void processOfferListFromServer() {
        if (this.offerData == null) {
            throw new IllegalStateException("No this.offerData");
        }
        if (this.offerData.getOffers() != null) {
            for (Offer offer : this.offerData.getOffers()) {
                OffersLog.d("Offers", "OfferId: " + offer.getId());
                OffersLog.d("Offers", "Offer type: " + offer.getType());
                OffersLog.d("Offers", "Offer href: " + offer.getHref());
                OffersLog.d("Offers", "Offer affiliate redirect: " + offer.getAffiliateRedirectUrl());
                OffersLog.d("Offers", "Offer image data: " + offer.getImageBundles());
                OffersLog.d("Offers", "Offer transition type: " + offer.getTransitionType());
                OffersLog.d("Offers", "Offer split group: " + offer.getSplitGroup());
                // The asset list is replaced before the listener is told, so the listener sees the
                // provider's image bundles.
                updateAssetList(offer);
                informListenerOfOfferDownloaded(offer);
            }
            // Images are queued only after every offer has been reported.
            queueImageDownloadsForOffers(this.offerData.getOffers(), this.offerData.getOfferConfig());
        }
    }

    private void updateAssetList(Offer offer) {
        AssetListProvider provider = com.velteno.liboffers.session.assetlistprovider.AssetListProviderFactory.assetListProviderForOffer();
        offer.setAssetListProvider(provider);
        // The offer keeps its provider, and its image bundles become whatever list that provider
        // derives from it.
        offer.setImageBundles(provider.assetListFromOffer(offer));
    }

    private void informListenerOfOfferDownloaded(Offer offer) {
        if (this.listener.get() != null) {
            this.listener.get().offerDownloaded(offer);
        }
    }

    private void queueImageDownloadsForOffers(List<Offer> offers, OfferConfig offerConfig) {
        int maxDownloads = DEFAULT_MAX_CONCURRENT_DOWNLOADS;

        // For example, a config value of 5 gives 5 concurrent downloads, while null or 0 keeps the
        // default of 3.
        if ((offerConfig != null) &&
                (offerConfig.getMaxConcurrentImageDownloads() != null) &&
                (offerConfig.getMaxConcurrentImageDownloads() > 0)) {
            maxDownloads = offerConfig.getMaxConcurrentImageDownloads();
        }

        OffersLog.d("Offers", "Queueing images for download with maximum concurrent requests: " + maxDownloads);

        this.offerImageDownloadController.setMaxConcurrentDownloads(maxDownloads);

        // The policy, chosen from the offers and config, decides which images are requested and in
        // what order.
        OfferImageQueueDownloadPolicy policy = OfferImageQueueDownloadPolicyFactory.offerImageQueueDownloadPolicyForOffers(offers, offerConfig);
        List<ImageDownloadResourceDetails> imageDownloadResourceDetailsList = policy.offerImageResourcesToRequest();
        for (ImageDownloadResourceDetails imageDownloadResourceDetails : imageDownloadResourceDetailsList) {
            // Each image has its own try block, so a failure on one is logged and the rest are
            // still processed.
            try {
                String cacheId = getCacheKeyForImage(imageDownloadResourceDetails.getOfferId(), imageDownloadResourceDetails.getImageName());
                byte[] imageData = retrieveOfferImageFromCache(cacheId);
                // A cache miss is queued for download. A hit is reported at once and is not
                // written back to the cache.
                if (imageData == null) {
                    this.offerImageDownloadController.queueImageDataToDownloadForOffer(imageDownloadResourceDetails);
                } else {
                    OffersLog.d("Offers", "Found image data in the cache for: " + imageDownloadResourceDetails.getImageUrl());
                    informListenerOfUpdatedImageData(imageDownloadResourceDetails.getOfferId(), imageData, imageDownloadResourceDetails.getImageUrl());

                }
            } catch (Throwable throwable) {
                OffersLog.d("Offers", "Exception thrown when trying to update image with id " + imageDownloadResourceDetails.getImageName() + ": " + throwable);
            }
        }

    }

    /**
     * Offer id 42 with image name "banner" gives the key "42-banner". These keys share the cache
     * with the offer-data key.
     */
    private String getCacheKeyForImage(Long offerId, String imageName) {
        return offerId + "-" + imageName;
    }

    /**
     * Returns null when the item is missing, is not a byte array, or the cache lookup throws, so
     * the caller queues a download.
     */
    private byte[] retrieveOfferImageFromCache(String imageId) {
        Object cacheItem = null;

        try {
            cacheItem = this.cache.getCacheItemForId(imageId);
        } catch (Throwable cacheException) {
            OffersLog.e("Offers", "Exception occured when trying to retrieve offer image from cache: " + cacheException);
        }

        byte[] imageData = null;
        try {
            if (cacheItem instanceof byte[]) {
                imageData = (byte[]) cacheItem;
            }
        } catch (Throwable castException) {
            OffersLog.e("Offers", "Failed to cast image data from cache: " + castException);
        }
        if (imageData == null) {
            return null;
        } else {
            return imageData;
        }
    }

    private void storeOfferImageInCache(byte[] imageData, String imageId, Long cacheExpiryTime) {
        try {
            Date expiryDate = new Date();
            expiryDate.setTime(expiryDate.getTime() + cacheExpiryTime);
            this.cache.replaceCacheItemForId(imageId, imageData, expiryDate);
        } catch (Throwable replacementException) {
            OffersLog.e("Offers", "Failed to store the offer image " + imageId + "in the cache: " + replacementException);
        }
    }

    /**
     * Keeps only the href, Google Play and Amazon offer types, in their original order. Every
     * other type is dropped because the switch has no default case. A null or empty list is
     * returned as the same object.
     */
    List<Offer> stripOfferListForUnsupportedOfferTypes(List<Offer> offers) {
        if ((offers == null) || offers.isEmpty()) {
            return offers;
        } else {
            List<Offer> strippedOfferList = new ArrayList<>(offers.size());
            for (Offer offer : offers) {
                switch (offer.getOfferType()) {
                    case OFFER_TYPE_HREF:
                    case OFFER_TYPE_GOOGLEPLAY:
                    case OFFER_TYPE_AMAZON:
                        strippedOfferList.add(offer);
                        break;
                }
            }
            return strippedOfferList;
        }
    }

    /**
     * Requires offerData and its config to be non-null. The rotation algorithm in the config picks
     * the provider, the offers are replaced by the provider's list, and the listener is given the
     * provider.
     */
    private void shuffleOfferDataWithListProvider(OfferData offerData) {
        if (offerData == null) {
            throw new IllegalArgumentException("No offerData provided");
        }
        OfferListProvider listProvider = OfferListProviderFactory.providerForRotationAlgorithm(offerData.getOfferConfig().getDecodedRotationAlgorithm());
        if (listProvider == null) {
            throw new IllegalStateException("Didn't get a provider");
        }
        listProvider.initWithOffers(offerData.getOffers());
        offerData.setOffers(listProvider.getOffers());
        informListenerOfOfferListProvider(listProvider);
    }

    private void informListenerOfOfferListProvider(OfferListProvider listProvider) {
        OfferDownloadControllerListener theListener = this.listener.get();
        if (theListener != null) {
            theListener.offerListProviderDetermined(listProvider);
        }
    }

    private void informListenerOfUpdatedImageData(Long offerId, byte[] imageData, String urlString) {
        OfferDownloadControllerListener theListener = this.listener.get();
        if (theListener != null) {
            theListener.offerImageDownloaded(offerId, imageData, urlString);
        } else {
            // A warning is all that happens here, so an image result is lost if the listener has
            // been collected.
            OffersLog.w("Offers", "Listener not available after image data updated");
        }
    }

    @Override
    public void imageDownloaded(Long offerId, byte[] imageData, String imageUrlString, String imageName, Long cacheExpiryTime) {
        OffersLog.d("Offers", "Image download finished successfully [URL " + imageUrlString + "]");
        // The listener is told before the bytes are cached, using the same offer-id and image-name
        // key that the cache lookup uses.
        informListenerOfUpdatedImageData(offerId, imageData, imageUrlString);
        String cacheId = getCacheKeyForImage(offerId, imageName);
        storeOfferImageInCache(imageData, cacheId, cacheExpiryTime);
    }

    @Override
    public void imageDownloadFailed(Long offerId, String imageUrlString, String imageName) {
        // Only logs: the listener is not told and the download is not retried.
        OffersLog.e("Offers", "Failed to download image [URL " + imageUrlString + "]");

    }

    /////////////////////////////////////////////////////////////////
    // OfferDataDownloadController.OfferDataDownloadControllerListener
    /////////////////////////////////////////////////////////////////


    @Override
    public void offerDataDownloaded(final OfferData offerData, Long cacheExpiryTime) {
        OffersLog.d("Offers", "Download of offer data succeeded - " + offerData);
        // Filtering happens before caching, so cached data holds only supported types and a cache
        // hit needs no filtering.
        offerData.setOffers(stripOfferListForUnsupportedOfferTypes(offerData.getOffers()));
        storeOfferDataInCache(offerData, cacheExpiryTime);
        // Assumes the downloaded config is non-null. The country code is saved only on network
        // results, not on cache hits.
        SharedPreferencesUtils.setCountryCodeInPreferences(offerData.getOfferConfig().getCountryCode(), this.context);
        processOfferData(offerData);
    }

    private void processOfferData(final OfferData offerData) {
        // Assigned first so that processOfferListFromServer's precondition holds. The config
        // update is sent last, after the offers are reported and their images queued.
        this.offerData = offerData;
        shuffleOfferDataWithListProvider(offerData);
        processOfferListFromServer();
        informListenerOfOfferConfigUpdate(offerData.getOfferConfig());
    }

    @Override
    public void offerDataDownloadFailed(String reason) {
        // The listener receives the same message that is logged, including the reason it was
        // given.
        final String error = "Failed to download offer data [reason " + reason + "]";
        OffersLog.e("Offers", error);
        OfferDownloadControllerListener listener = this.listener.get();
        if (listener != null) {
            listener.offerDownloadControllerFailed(error);
        }
    }

    private void informListenerOfOfferConfigUpdate(OfferConfig offerConfig) {
        OfferDownloadControllerListener theListener = this.listener.get();
        if (theListener != null) {
            theListener.offerDataUpdatedWithConfig(offerConfig);
        }
    }


}

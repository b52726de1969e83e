/*
 * Starts an offer download for a base URL and store type, and reports through the nested listener
 * the config, each offer, each image's bytes, the chosen offer list provider, or a failure
 * message.
 */
package com.velteno.liboffers.http;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;
import com.velteno.liboffers.session.offerlistprovider.OfferListProvider;

/**
 * Downloads the offer feed and each offer's images, and tells the listener as they arrive.
 */
public interface OfferDownloadController {
    interface OfferDownloadControllerListener {
        void offerDataUpdatedWithConfig(OfferConfig config);

        void offerDownloadControllerFailed(String errorMessage);

        void offerDownloaded(Offer offer);

        /**
         * The offer is named by its id rather than passed whole, with the image URL that the bytes
         * came from.
         */
        void offerImageDownloaded(Long offerId, byte[] imageData, String imageUrl);

        void offerListProviderDetermined(OfferListProvider offerListProvider);
    }

    void startDownload(String baseUrl, OfferSession.StoreType type, OfferDownloadControllerListener listener);

    OfferConfig getCurrentOfferConfig();
}

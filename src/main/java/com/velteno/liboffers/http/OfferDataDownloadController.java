package com.velteno.liboffers.http;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.model.OfferData;

/**
 * <p>
 * Controller responsible for downloading offer data for a specified device.
 * </p>
 */
public interface OfferDataDownloadController {

    // Interfaces ------------------------------------------------------------------------------------------------------

    /**
     * <p>
     * Listener used to notify of the status of offer data
     * download.
     * </p>
     */
    public interface OfferDataDownloadControllerListener {

        // Methods -------------------------------------------------------------------------------------------------------

        /**
         * <p>
         * Notifies that offer data has been successfully downloaded.
         *
         * @param offerData Downloaded offer data.
         * @param expiryTime Cache expiry time of the downloaded data.
         * </p>
         */
        void offerDataDownloaded(OfferData offerData, Long expiryTime);

        /**
         * <p>
         * Notifies that offer data download has failed.
         * </p>
         *
         * @param reason Failure reason.
         */
        void offerDataDownloadFailed(String reason);
    }

    // Methods ---------------------------------------------------------------------------------------------------------

    /**
     * <p>
     * Downloads offer data for the specified store type.
     * </p>
     *
     * @param baseUrl          Offer storage base URL.
     * @param storeType        Store to download data for.
     * @param downloadListener Download listener to notify of status updates.
     */
    public void downloadOfferData(String baseUrl, OfferSession.StoreType storeType, OfferDataDownloadControllerListener downloadListener,
            String countryCode, String underAge);
}

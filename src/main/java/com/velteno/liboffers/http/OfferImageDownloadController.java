package com.velteno.liboffers.http;

/**
 * Downloads queued offer images, a few at a time, and hands each result to the result handler.
 */
public interface OfferImageDownloadController {
    interface OfferImageDataClientResultHandler {
        void imageDownloaded(Long offerId, byte[] data, String imageUrl, String imageCacheName, Long msToCache);

        void imageDownloadFailed(Long offerId, String imageUrl, String imageCacheName);
    }

    void queueImageDataToDownloadForOffer(ImageDownloadResourceDetails imageToDownload);

    void setMaxConcurrentDownloads(int maxConcurrentDownloads);

    void setResultHandler(OfferImageDataClientResultHandler resultHandler);
}

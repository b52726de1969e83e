package com.velteno.liboffers.http.imagequeuepolicies;

import com.velteno.liboffers.http.ImageDownloadResourceDetails;

import java.util.List;

/**
 * The order in which the offers' images are downloaded.
 */
public interface OfferImageQueueDownloadPolicy {
    List<ImageDownloadResourceDetails> offerImageResourcesToRequest();
}

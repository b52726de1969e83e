package com.velteno.liboffers.http.imagequeuepolicies;

import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;

import java.util.List;

/**
 * Factory class for providing a suitable {@link OfferImageQueueDownloadPolicy} based on a given
 * {@link OfferConfig}.
 *
 */
public final class OfferImageQueueDownloadPolicyFactory {
  private OfferImageQueueDownloadPolicyFactory() {}

  /**
   * Obtains a suitable {@link OfferImageQueueDownloadPolicy} for the specified list of offers
   * and offer configuration.
   *
   * @param offers the offers that will be downloaded.
   * @param offerConfig the offer configuration instructing which download policy to use.
   *
   * @return the download policy to use for the offers.
   */
  public static OfferImageQueueDownloadPolicy offerImageQueueDownloadPolicyForOffers(List<Offer> offers,
                                                                                     OfferConfig offerConfig) {
    OfferImageQueueDownloadPolicy policy;

    // A null config falls back to offer order, as does any policy value other than
    // FIRST_IMAGE_PRIORITY.
    if (offerConfig == null) {
      policy = new OfferOrderOfferImageDownloadPolicy(offers);
    } else {
      // getDecodedImageDownloadPolicy must not return null, since switching on a null enum throws
      // NullPointerException.
      switch (offerConfig.getDecodedImageDownloadPolicy()) {
        case FIRST_IMAGE_PRIORITY:
          policy = new FirstImagePriorityOfferImageDownloadPolicy(offers);
          break;

        default:
          policy = new OfferOrderOfferImageDownloadPolicy(offers);
      }
    }

    return policy;
  }
}

package com.velteno.liboffers.http.imagequeuepolicies;

import com.velteno.liboffers.http.ImageDownloadResourceDetails;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferImageData;

import java.util.ArrayList;
import java.util.List;

/**
 * Downloads all offer images in offer order.  That is, the images from the first offer in the list
 * are queued first.  After a first image, the second and following images are queued for download.
 *
 */
public final class OfferOrderOfferImageDownloadPolicy implements OfferImageQueueDownloadPolicy {
  private final List<Offer> offers;

  public OfferOrderOfferImageDownloadPolicy(List<Offer> offers) {
    this.offers = offers;
  }

  @Override
  public List<ImageDownloadResourceDetails> offerImageResourcesToRequest() {
    List<ImageDownloadResourceDetails> resourceDetails;

    // A null offer list yields an empty list, never null.
    if (offers == null) {
      resourceDetails = new ArrayList<ImageDownloadResourceDetails>(0);
    } else {
      final int PRE_ALLOCATED_CAPACITY = 10;
      // Ten is only the starting capacity; the list grows as needed.
      resourceDetails = new ArrayList<ImageDownloadResourceDetails>(PRE_ALLOCATED_CAPACITY);

      // Every image of one offer is queued before the next offer's. Example: A [a1,a2] and B [b1]
      // give a1, a2, b1.
      for (Offer offer : offers) {
        List<OfferImageData> imageBundle = offer.getImageBundles();

        if (imageBundle != null) {
          for (OfferImageData imageData : imageBundle) {
            resourceDetails.add(new ImageDownloadResourceDetails(offer.getId(),
                                                                 imageData.getImageUrl(),
                                                                 imageData.getImageName()));
          }
        }
      }
    }

    return resourceDetails;
  }
}

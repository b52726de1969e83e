package com.velteno.liboffers.http.imagequeuepolicies;

import com.velteno.liboffers.http.ImageDownloadResourceDetails;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferImageData;

import java.util.ArrayList;
import java.util.List;

/**
 * Image download queue policy in which any first image in each offer bundle get a higher priority
 * than subsequent images that appear in the same bundle.
 *
 */
public final class FirstImagePriorityOfferImageDownloadPolicy implements OfferImageQueueDownloadPolicy {
  /**
   * Held by reference. Null is allowed and yields an empty request list.
   */
  private final List<Offer> offers;

  public FirstImagePriorityOfferImageDownloadPolicy(final List<Offer> offers) {
    this.offers = offers;
  }

  /**
   * Extracts all the first image data from each offer bundle and converts it into a {@link
   * ImageDownloadResourceDetails} representation.
   *
   * @return the list of priority offer image resources.
   */
  private List<ImageDownloadResourceDetails> firstImageResources() {
    //pre-allocate list according to number of offers (first image expected to be in bundle).
    List<ImageDownloadResourceDetails> priorityResources = new ArrayList<ImageDownloadResourceDetails>(offers.size());

    // Offers with a null or empty bundle contribute nothing. Output follows the order of the offer
    // list.
    for (Offer offer : offers) {
      List<OfferImageData> imageBundle = offer.getImageBundles();

      if (imageBundle != null && !imageBundle.isEmpty()) {
        // Only index 0 is taken here. The rest are collected by remainingImageResources.
        OfferImageData firstImage = imageBundle.get(0);

        priorityResources.add(new ImageDownloadResourceDetails(offer.getId(),
                                                               firstImage.getImageUrl(),
                                                               firstImage.getImageName()));
      }
    }

    return priorityResources;
  }

  /**
   * Extracts all remaining image data from each offer bundle (all but the first image) and
   * converts it into a {@link ImageDownloadResourceDetails} representation.
   *
   * @return the list of standard offer image resources (bundle images excluding the first image).
   */
  private List<ImageDownloadResourceDetails> remainingImageResources() {
    //pre-allocate list according to number of offers.
    //this will not be as accurate as priority images list.
    List<ImageDownloadResourceDetails> standardResources = new ArrayList<ImageDownloadResourceDetails>(offers.size());

    for (Offer offer : offers) {
      List<OfferImageData> imageBundle = offer.getImageBundles();

      // A single-image bundle was already fully handled by firstImageResources.
      if (imageBundle != null && imageBundle.size() > 1) {
        //start from second image
        for (int i = 1; i < imageBundle.size(); i++) {
          OfferImageData nonFirstImage = imageBundle.get(i);

          standardResources.add(new ImageDownloadResourceDetails(offer.getId(),
                                                                 nonFirstImage.getImageUrl(),
                                                                 nonFirstImage.getImageName()));
        }
      }
    }

    return standardResources;
  }

  @Override
  public List<ImageDownloadResourceDetails> offerImageResourcesToRequest() {
    List<ImageDownloadResourceDetails> finalResources;

    if (offers == null) {
      finalResources = new ArrayList<ImageDownloadResourceDetails>(0);
    } else {
      // Both lists keep offer order. Example: A [a1,a2] and B [b1,b2,b3] give a1, b1, a2, b2, b3.
      List<ImageDownloadResourceDetails> priorityResources = firstImageResources();
      List<ImageDownloadResourceDetails> standardResources = remainingImageResources();
      //pre-allocate list size (minimal re-allocations)
      finalResources = new ArrayList<ImageDownloadResourceDetails>(priorityResources.size() +
                                                                   standardResources.size());

      finalResources.addAll(priorityResources);
      finalResources.addAll(standardResources);
    }

    return finalResources;
  }
}

package com.velteno.liboffers.http.REST;

import com.velteno.liboffers.model.OfferDataContainer;

/**
 * Encapsulates the result of the offer data downloaded by the {@link com.velteno.liboffers.http.REST.OfferDataRESTService}.
 *
 */
public final class OfferDataDownloadResult {
  private final OfferDataContainer offerDataContainer;
  /**Milliseconds since the epoch*/
  private final Long cacheExpiryTime;

  /**
   * Constructor.
   *
   * @param offerDataContainer the container for the downloaded offers.
   * @param cacheExpiryTime the time, in milliseconds, since the epoch when the cache-expires (or
   * is assumed to expire).
   */
  public OfferDataDownloadResult(OfferDataContainer offerDataContainer, Long cacheExpiryTime) {
    // Both values are stored as given with no null check. The container reference is shared with
    // the caller, not copied.
    this.offerDataContainer = offerDataContainer;
    this.cacheExpiryTime = cacheExpiryTime;
  }

  /**
   * Gets the time, in milliseconds, since the epoch when the downloaded data will expire.
   * @return the cache expiry time.
   */
  public Long getCacheExpiryTime() {
    return cacheExpiryTime;
  }

  /**
   * Gets the offer data container object.
   * @return the offer data container.
   */
  public OfferDataContainer getOfferDataContainer() {
    return offerDataContainer;
  }
}

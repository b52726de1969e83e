package com.velteno.liboffers.http.REST.Restlet;

import com.velteno.liboffers.http.OfferDataRequestParameters;
import com.velteno.liboffers.http.REST.OfferDataDownloadResult;
import com.velteno.liboffers.http.REST.OfferDataRESTService;
import com.velteno.liboffers.http.utils.HTTPUtils;
import com.velteno.liboffers.model.OfferDataContainer;
import com.velteno.liboffers.utils.OffersLog;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.restlet.data.Header;
import org.restlet.resource.ClientResource;
import org.restlet.resource.ResourceException;
import org.restlet.util.Series;

/**
 * Controls communication from an offer data request to the associated server to download the offer
 * data using the Restlet library.
 */
public class OfferDataRestletServiceController implements OfferDataRESTService {
  /**Logging tag*/
  private static final String TAG = "OfferDataRestletServiceController";

  /**Default cache expiry time used when none can be obtained from the response.*/
  public static final Long DEFAULT_OFFERS_CONFIG_CACHE_EXPIRATION_TIME_MILLIS = TimeUnit.MINUTES
      .toMillis(30);

  /**Request parameters encapsulation.*/
  private final OfferDataRequestParameters requestParameters;
  /**Client used for communication with the server.*/
  private final ClientResource client;

  /**
   * Constructor.
   *
   * @param requestParameters the request configuration details.
   *
   * @throws IllegalArgumentException if request parameters are invalid.
   */
  public OfferDataRestletServiceController(OfferDataRequestParameters requestParameters) {
    // requestParameters is dereferenced here, before the constructor below validates it. baseUrl
    // is not among the validated fields.
    this(requestParameters, new ClientResource(requestParameters.baseUrl));
  }

  /**
   * Package-private so a prepared client can be supplied. Checks stop at the first null or empty
   * field, and underAge is never checked.
   */
  OfferDataRestletServiceController(OfferDataRequestParameters requestParameters, ClientResource client) {
    //validate request parameters.
    if (requestParameters.uname == null || requestParameters.uname.isEmpty()) {
      throw new IllegalArgumentException("Invalid uname");
    } else if (requestParameters.userId == null || requestParameters.userId.isEmpty()) {
      throw new IllegalArgumentException("Invalid userId");
    } else if (requestParameters.bundleId == null || requestParameters.bundleId.isEmpty()) {
      throw new IllegalArgumentException("Invalid bundleId");
    } else if (requestParameters.bundleVersion == null || requestParameters.bundleVersion.isEmpty()) {
      throw new IllegalArgumentException("Invalid bundle version");
    } else if (requestParameters.screenSize == null || requestParameters.screenSize.isEmpty()) {
      throw new IllegalArgumentException("Invalid screenSize");
    } else if (requestParameters.sdk == null || requestParameters.sdk.isEmpty()) {
      throw new IllegalArgumentException("invalid sdk");
    } else if (requestParameters.apiVersion == null || requestParameters.apiVersion.isEmpty()) {
      throw new IllegalArgumentException("Invalid api version");
    } else if (requestParameters.storeType == null || requestParameters.storeType.isEmpty()) {
      throw new IllegalArgumentException("Invalid store");
    } else if (requestParameters.countryCode == null || requestParameters.countryCode.isEmpty()) {
      throw new IllegalArgumentException("Invalid country code");
    } else if (requestParameters.languageCode == null || requestParameters.languageCode.isEmpty()) {
      throw new IllegalArgumentException("Invalid language code");
    }

    this.requestParameters = requestParameters;

    OffersLog.d(TAG, "initialising Restlet with URL: " + this.requestParameters.baseUrl);
    // Engine setup must precede any request so that only HTTPS and JSON are in use.
    RestletConfig.initialiseRestlet();

    this.client = client;
    OffersLog.d(TAG, "Retry attempts:'" + this.client.getRetryAttempts());
    OffersLog.d(TAG, "Retry delay:'" + this.client.getRetryDelay());
    // Segments are added once here, so every downloadOfferData call on this instance requests the
    // same URL.
    addPathSegments();
  }

  /**
   * Extracts the cache-control header from a collection of response attributes.
   *
   * @param responseAttributes the response attributes.
   *
   * @return the cache control header's value or {@code null}.
   */
  private String cacheControlFromAttributes(Map<String, Object> responseAttributes) {
    // If this header attribute is absent, the loop below fails on null, and getCacheExpiryMillis
    // turns that failure into the default.
    return findCacheControlHeader((Series<Header>) responseAttributes.get("org.restlet.http.headers"));
  }

  /**
   * Finds the 'Cache-Control' header.
   *
   * @param headers the collection of headers to find the cache-control header in.
   *
   * @return the cache-control header's value or {@code null}.
   */
  private String findCacheControlHeader(Series<Header> headers) {
    String result = null;

    for(Header h: headers) {
      // The match is case-sensitive, and the first Cache-Control header found wins.
      if (h.getName().equals("Cache-Control")) {
        result = h.getValue();

        break;
      }
    }

    return result;
  }
  /*
    Adds the necessary path segments to the client's request.  The segments are
    added in the following order to form a url of the form:
      <baseUrl>/offers/offersfeed/<apiVersion>/<uname>/<sdk>/<bundleId>/<bundleVersion>/<screenSize>/<languageCode>/<store>/<countryCode>/<userId>/<underAge>
   */

  /**
   * Adds all the necessary path segments for the request URL.
   */
  private void addPathSegments() {
    client.addSegment("offers");
    client.addSegment("offersfeed");
    client.addSegment(requestParameters.apiVersion);
    client.addSegment(requestParameters.uname);
    client.addSegment(requestParameters.sdk);
    client.addSegment(requestParameters.bundleId);
    client.addSegment(requestParameters.bundleVersion);
    client.addSegment(requestParameters.screenSize);
    client.addSegment(requestParameters.languageCode);
    client.addSegment(requestParameters.storeType);
    client.addSegment(requestParameters.countryCode);
    client.addSegment(requestParameters.userId);
    client.addSegment(requestParameters.underAge);
  }

  /**
   * Returns the cache expiry time obtained from the cache-control header.  If it cannot be
   * obtained then the {@link #DEFAULT_OFFERS_CONFIG_CACHE_EXPIRATION_TIME_MILLIS} is returned
   * instead.
   *
   * @return the cache expiry time from the cache-control header or the default.
   */
  Long getCacheExpiryMillis() {
    Long result;

    try {
      // Response attributes describe the most recent call, so this is only meaningful after
      // client.get has run.
      Long fromCacheControlMillis = HTTPUtils.extractCacheExpiryTimeFromCacheControlHeader(
          cacheControlFromAttributes(client.getResponseAttributes()),
          DEFAULT_OFFERS_CONFIG_CACHE_EXPIRATION_TIME_MILLIS);
      result = fromCacheControlMillis;
    } catch (Throwable t) {
      //any failure falls back to the default expiry time.
      OffersLog.w(TAG, "Failed to obtain cache expiry time from cache-control header: " + t);
      // The default is 30 minutes, i.e. 1,800,000 ms.
      result = DEFAULT_OFFERS_CONFIG_CACHE_EXPIRATION_TIME_MILLIS;
    }

    return result;
  }

  @Override
  public OfferDataDownloadResult downloadOfferData() {
    try {
      OffersLog.d(TAG, "Requesting offer data");

      //synchronously download the data from the server.
      OfferDataContainer offerDataContainer = client.get(OfferDataContainer.class);

      // This IllegalStateException is not caught below, so it propagates without the request URL
      // being logged.
      if (offerDataContainer == null) {
        throw new IllegalStateException("Failed to convert downloaded offer data to JSON representation");
      }

      OffersLog.d(TAG, "Data: " + offerDataContainer);

      // Expiry is read only after a successful get, from that response's headers.
      Long cacheExpiryMillis = getCacheExpiryMillis();

      return new OfferDataDownloadResult(offerDataContainer, cacheExpiryMillis);
    } catch (ResourceException exception) {
      OffersLog.e(TAG, "Failed to download offers: " + exception);
      // Logs the full URL built from the path segments, then rethrows the original exception.
      OffersLog.e(TAG, "Request url: " + client.getRequest().getResourceRef());

      throw exception;
    }
  }
}

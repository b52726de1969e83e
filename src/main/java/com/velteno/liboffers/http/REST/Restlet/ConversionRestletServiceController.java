/*
 * Sends conversion-tracking events to a server over Restlet with synchronous GET requests.
 * initialiseWithURL must run before either event call, because both use the client it creates.
 * Each call appends its path segments and query parameters to that shared client, and replacing
 * the client discards anything added earlier. Failures are logged and then rethrown.
 */
package com.velteno.liboffers.http.REST.Restlet;

import com.velteno.liboffers.http.REST.ConversionRESTService;
import com.velteno.liboffers.model.ConversionResponse;
import com.velteno.liboffers.utils.OffersLog;

import org.restlet.resource.ClientResource;
import org.restlet.resource.ResourceException;

public class ConversionRestletServiceController  implements ConversionRESTService {

  private ClientResource client;

  public ConversionRestletServiceController() {
    // Sets up the shared Restlet engine so that it keeps only an HTTPS client connector and the
    // Gson converter.
    RestletConfig.initialiseRestlet();
  }

  @Override
  public void initialiseWithURL(String serviceURL) {
    client = new ClientResource(serviceURL);
  }

  @Override
  public ConversionResponse startEvent(String trackingId, String targetBundleId) {
    try {
      client.addSegment("conversionTracker");
      client.addSegment("api-2_0");
      client.addSegment("startEvent");
      client.addQueryParameter("trackingId", trackingId);
      client.addQueryParameter("targetBundleId", targetBundleId);
      // The engine's registered converter turns the response body into a ConversionResponse.
      return client.get(ConversionResponse.class);
    } catch (ResourceException resourceException) {
      OffersLog.e("ConversionRestletServiceController", "Failed to start event [" + trackingId + "]" +
                                                        "[" + targetBundleId + "]");
      // Rethrown after logging so the caller still sees the failure.
      throw resourceException;
    }
  }

  @Override
  public String storeEvent(String trackingId, String sourceBundleId, String targetBundleId,
                           String imageName, String splitGroup, String redirectURL) {
    try {
      client.addSegment("conversionTracker");
      client.addSegment("api-2_0");
      client.addSegment("storeEvent");
      client.addQueryParameter("trackingId", trackingId);
      client.addQueryParameter("sourceBundleId", sourceBundleId);
      client.addQueryParameter("targetBundleId", targetBundleId);
      // Optional parameters are added only when non-null, so a null value is left out of the query
      // entirely.
      if (imageName != null) {
        client.addQueryParameter("imageName", imageName);
      }
      if (splitGroup != null) {
        client.addQueryParameter("splitGroup", splitGroup);
      }
      if (redirectURL != null) {
        client.addQueryParameter("redirectURL", redirectURL);
      }
      String response = client.get(String.class);
      // A null body comes back as an empty string, so callers never receive null.
      return (response == null) ? "" : response;
    } catch (ResourceException resourceException) {
      OffersLog.e("ConversionRestletServiceController", "Failed to store event [" + trackingId + "]" +
                                                        "[" + sourceBundleId + "]" + "[" + targetBundleId + "]");
      throw resourceException;
    }
  }
}

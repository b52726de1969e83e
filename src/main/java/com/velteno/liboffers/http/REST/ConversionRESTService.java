/*
 * Conversion tracker REST calls: a service-URL setter, a start event returning a
 * ConversionResponse, and a store event returning a String.
 */
package com.velteno.liboffers.http.REST;

import com.velteno.liboffers.model.ConversionResponse;

/**
 * The conversion tracker's calls.
 */
public interface ConversionRESTService {
    void initialiseWithURL(String serviceURL);

    ConversionResponse startEvent(String trackingId, String targetBundleId);

    String storeEvent(String trackingId, String sourceBundleId, String targetBundleId, String imageName,
            String splitGroup, String redirectURL);
}

package com.velteno.liboffers.http;

import com.velteno.liboffers.model.CallbackContainer;
import com.velteno.liboffers.model.ConversionResponse;

/**
 * Posts the conversion tracker's start and store events; results come back in the container.
 */
public interface ConversionController {
    void postStartEvent(CallbackContainer<ConversionResponse> callbackContainer, String trackingId, String targetBundleId);

    void postStoreEvent(CallbackContainer<String> callbackContainer, String trackingId, String sourceBundleId,
            String targetBundleId, String imageName, String splitGroup, String redirectURL);

    void updateConversionServerUrl(String newConversionServerUrl);
}

/*
 * Sends start and store conversion events to a conversion server and reports the outcome by
 * filling a caller-supplied CallbackContainer rather than returning or throwing. Each post
 * validates its required arguments, creates a fresh REST service for the current server URL, makes
 * a synchronous call, and maps the result or the caught error onto success, result and reason. The
 * server URL is shared state: updateConversionServerUrl changes it for later posts and
 * re-initialises the most recently created service.
 */
package com.velteno.liboffers.http;

import com.velteno.liboffers.http.REST.ConversionRESTService;
import com.velteno.liboffers.http.REST.Restlet.ConversionRestletServiceController;
import com.velteno.liboffers.model.CallbackContainer;
import com.velteno.liboffers.model.ConversionResponse;

import org.androidannotations.annotations.EBean;
import org.restlet.resource.ResourceException;

@EBean
public class ConversionControllerImpl implements ConversionController {

    private ConversionRESTService restService;
    /**
     * Starts with a fixed default and is read each time createRestService runs.
     */
    private String conversionServerUrl;

    public ConversionControllerImpl() {
        this.conversionServerUrl = "http://apps.offers.example";
    }

    /**
     * Called at the start of every post, so each call uses a new service bound to the URL current
     * at that moment. restService then keeps the last one built.
     */
    private void createRestService() {
        restService = new ConversionRestletServiceController();
        restService.initialiseWithURL(conversionServerUrl);
    }

////////////////////////////////////////////////////////////////
// Interface

    @Override
    public void postStartEvent(final CallbackContainer<ConversionResponse> callbackContainer,
            final String trackingId, final String bundleId) {
        if (callbackContainer == null) {
            throw new IllegalArgumentException("No callbackContainer");
        }
        if (!(trackingId != null && !trackingId.isEmpty())) {
            throw new IllegalArgumentException("No trackingId");
        }
        if (!(bundleId != null && !bundleId.isEmpty())) {
            throw new IllegalArgumentException("No target bundle ID");
        }

        createRestService();

        ConversionResponse result = null;
        // Stays 0 unless the failure is a ResourceException, so only an HTTP status error can
        // reach the 404 branch.
        int errorStatus = 0;

        try {
            result = restService.startEvent(trackingId, bundleId);
        } catch (final Throwable err) {
            if (err instanceof ResourceException) {
                errorStatus = ((ResourceException) err).getStatus().getCode();
            }
            // The reason is set before the branch below decides success. The failure branch keeps
            // it and the other two branches clear it.
            callbackContainer.setReason(err.getLocalizedMessage());
        }

        // A 404 from the conversion server is treated as success
        if (errorStatus == 404) {
            callbackContainer.setSuccess(true);
            callbackContainer.setReason(null);
            callbackContainer.setResult(null);
        } else if (result == null) {
            callbackContainer.setSuccess(false);
            callbackContainer.setResult(null);
        } else {
            callbackContainer.setSuccess(true);
            callbackContainer.setResult(result);
            callbackContainer.setReason(null);
        }
    }

    @Override
    public void postStoreEvent(final CallbackContainer<String> callbackContainer,
            final String trackingId, final String sourceBundleId, final String targetBundleId, final String category,
            final String action, final String label) {

        if (callbackContainer == null) {
            throw new IllegalArgumentException("No callbackContainer");
        }
        if (!(trackingId != null && !trackingId.isEmpty())) {
            throw new IllegalArgumentException("No trackingId");
        }
        if (!(targetBundleId != null && !targetBundleId.isEmpty())) {
            throw new IllegalArgumentException("No target bundle ID");
        }
        if (!(sourceBundleId != null && !sourceBundleId.isEmpty())) {
            throw new IllegalArgumentException("No source bundle ID");
        }

        createRestService();

        String result = null;
        try {
            // category, action and label are not checked and go to the service as given, possibly
            // null or empty.
            result = restService.storeEvent(trackingId, sourceBundleId, targetBundleId, category, action, label);
        } catch (final Throwable err) {
            callbackContainer.setReason(err.getLocalizedMessage());
        }

        // Unlike postStartEvent, no status code is treated specially: any exception or null result
        // is a failure.
        if (result == null) {
            callbackContainer.setSuccess(false);
            callbackContainer.setResult(null);
        } else {
            callbackContainer.setSuccess(true);
            callbackContainer.setResult(result);
            callbackContainer.setReason(null);
        }
    }

    @Override
    public void updateConversionServerUrl(final String newConversionServerUrl) {
        // An equal URL is ignored. A different one re-initialises an existing service in place and
        // is used by the next createRestService.
        if (newConversionServerUrl.compareTo(conversionServerUrl) != 0) {
            if (restService != null) {
                restService.initialiseWithURL(newConversionServerUrl);
            }
            conversionServerUrl = newConversionServerUrl;
        }
    }
}

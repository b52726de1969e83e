/*
 * Calls a conversion-tracking REST endpoint through Restlet. initialiseWithURL sets up the
 * process-wide Restlet engine and a single ClientResource, and startEvent and storeEvent then add
 * path segments and query parameters to that resource and issue a GET. initialiseWithURL must run
 * first, because both event methods use clientResource, which stays null until then. Failures
 * surface as ResourceException, which each method logs together with its arguments and then
 * rethrows unchanged.
 */
package com.velteno.liboffers.http.REST.Restlet;

import android.util.Log;

import com.velteno.liboffers.http.REST.ConversionRESTService;
import com.velteno.liboffers.model.ConversionResponse;
import com.velteno.liboffers.utils.OffersLog;

import org.restlet.engine.Engine;
import org.restlet.ext.httpclient.HttpClientHelper;
import org.restlet.ext.jackson.JacksonConverter;
import org.restlet.resource.ClientResource;
import org.restlet.resource.ResourceException;

public class ConversionRestletServiceController implements ConversionRESTService {

    private ClientResource clientResource;

    @Override
    public void initialiseWithURL(String targetURL) {
        Log.d("ConversionRestletServiceController", "Converters: " + Engine.getInstance().getRegisteredConverters());
        // Converters and clients are registered on the global Engine, so each call appends one
        // more JacksonConverter, which is what lets get() turn a JSON body into
        // ConversionResponse. Clearing the client list first leaves HttpClientHelper as the only
        // client connector for every Restlet user in the process.
        Engine.getInstance().getRegisteredConverters().add(new JacksonConverter());
        Engine.getInstance().getRegisteredClients().clear();
        Engine.getInstance().getRegisteredClients().add(new HttpClientHelper(null));
        clientResource = new ClientResource(targetURL);
    }

    @Override
    public ConversionResponse startEvent(String trackingId, String targetBundleId) {
        ConversionResponse conversionResponse = null;
        try {
            clientResource.addSegment("conversionTracker");
            clientResource.addSegment("startEvent");
            clientResource.addQueryParameter("trackingId", trackingId);
            clientResource.addQueryParameter("targetBundleId", targetBundleId);

            // For a target URL u, the request is
            // u/conversionTracker/startEvent?trackingId=...&targetBundleId=..., and the registered
            // converter turns the JSON body into a ConversionResponse.
            conversionResponse = clientResource.get(ConversionResponse.class);
        }
        catch (ResourceException ex) {
            OffersLog.e("ConversionRestletServiceController", "Failed to start event [" + trackingId + "][" + targetBundleId + "]");
            throw ex;
        }
        return conversionResponse;
    }

    public String storeEvent(String trackingId, String sourceBundleId, String targetBundleId) {
        String conversionResponse = null;
        try {
            clientResource.addSegment("conversionTracker");
            clientResource.addSegment("storeEvent");
            clientResource.addQueryParameter("trackingId", trackingId);
            clientResource.addQueryParameter("sourceBundleId", sourceBundleId);
            clientResource.addQueryParameter("targetBundleId", targetBundleId);

            conversionResponse = clientResource.get(String.class);
        }
        catch (ResourceException ex) {
            OffersLog.e("ConversionRestletServiceController", "Failed to store event [" + trackingId + "][" + sourceBundleId + "][" + targetBundleId + "]");
            throw ex;
        }
        // A null body is mapped to an empty string, so callers get a non-null result whenever no
        // exception is thrown.
        return conversionResponse != null ? conversionResponse : "";
    }
}

/*
 * Downloads the offer feed over Restlet. initialiseWithURL configures the process-wide Restlet
 * engine, remembers the base URL and builds one ClientResource. downloadOfferData reuses that
 * resource for each GET, rebuilding its path and custom request headers, and converts the JSON
 * body into an OfferDataContainer. initialiseWithURL must be called before any download, since
 * clientResource and baseUrl are null until then. Transport errors are logged and rethrown, and a
 * null conversion result becomes an IllegalStateException.
 */
package com.velteno.liboffers.http.REST.Restlet;

import android.util.Log;

import com.velteno.liboffers.http.REST.OfferDataRESTService;
import com.velteno.liboffers.model.OfferDataContainer;

import java.util.List;

import org.restlet.Client;
import org.restlet.engine.ConnectorHelper;
import org.restlet.engine.Engine;
import org.restlet.engine.header.Header;
import org.restlet.ext.httpclient.HttpClientHelper;
import org.restlet.ext.jackson.JacksonConverter;
import org.restlet.resource.ClientResource;
import org.restlet.resource.ResourceException;
import org.restlet.util.Series;

public class OfferDataRestletServiceController implements OfferDataRESTService {

    private ClientResource clientResource;

    /** The URL given at initialisation, where each download's path starts. */
    private String baseUrl;

    @Override
    public void initialiseWithURL(String targetURL) {
        Log.d("OfferDataRestletServiceController", "initialising Restlet with URL: " + targetURL);
        Log.d("OfferDataRestletServiceController", "Converters: " + Engine.getInstance().getRegisteredConverters());
        // Converters and clients live on the global Engine, so these calls also affect every other
        // Restlet user in the process. Clearing the client list makes HttpClientHelper the only
        // connector.
        Engine.getInstance().getRegisteredConverters().add(new JacksonConverter());
        Engine.getInstance().getRegisteredClients().clear();
        Engine.getInstance().getRegisteredClients().add(new HttpClientHelper(null));

        registerForHTTPS();
        baseUrl = targetURL;
        clientResource = new ClientResource(targetURL);
        Log.d("OfferDataRestletServiceController", "Retry attempts:'" + clientResource.getRetryAttempts());
        Log.d("OfferDataRestletServiceController", "Retry delay:'" + clientResource.getRetryDelay());
    }

    @Override
    public OfferDataContainer downloadOfferData(String uname, String userId, String bundleId, String countryCode, String screenSize, String sdk, String storeType) {
        OfferDataContainer container;
        try {
            // Resetting the reference to baseUrl first keeps the path at baseUrl/offers/offersfeed
            // on every call. Without it, each download would append two more segments to the
            // previous path.
            clientResource.setReference(baseUrl);
            clientResource.addSegment("offers");
            clientResource.addSegment("offersfeed");

            // Restlet keeps extra HTTP headers as a Series under this request attribute. The
            // Series is created on first use and reused after that, and set() replaces a header's
            // earlier value instead of adding a second one.
            Series headerSeries = (Series) clientResource.getRequestAttributes().get("org.restlet.http.headers");
            if (headerSeries == null) {
                headerSeries = new Series(Header.class);
                clientResource.getRequestAttributes().put("org.restlet.http.headers", headerSeries);
            }
            headerSeries.set("x-crystal-uname", uname);
            headerSeries.set("x-crystal-userid", userId);
            headerSeries.set("x-crystal-bundleid", bundleId);
            // Only the country code is checked for null; the other values are passed to set() as
            // given.
            if (countryCode != null) {
                headerSeries.set("x-crystal-countrycode", countryCode);
            }
            headerSeries.set("x-crystal-screensize", screenSize);
            headerSeries.set("x-crystal-sdk", sdk);
            headerSeries.set("x-crystal-storetype", storeType);

            Log.d("OfferDataRestletServiceController", "Requesting offer data");
            container = clientResource.get(OfferDataContainer.class);
        }
        catch (ResourceException ex) {
            Log.e("OfferDataRestletServiceController", "Failed to download offer: " + ex.getLocalizedMessage());
            throw ex;
        }

        Log.d("OfferDataRestletServiceController", "Data: " + container);
        // A null container means the body did not convert. That case is reported as an
        // IllegalStateException rather than returned, so a normal return always carries a
        // container.
        if (container == null) {
            throw new IllegalStateException("Failed to convert downloaded offer data to JSON representation");
        }

        return container;
    }

    /**
     * Only logs the registered client connectors and the protocols each one supports; it changes
     * no engine state.
     */
    public void registerForHTTPS() {
        List<ConnectorHelper<Client>> clients = Engine.getInstance().getRegisteredClients();
        Log.d("OfferDataRestletServiceController", "Connectors - " + clients.size());
        for (ConnectorHelper<Client> client : clients) {
            Log.d("OfferDataRestletServiceController", "Connector = " + client.getClass());
            Log.d("OfferDataRestletServiceController", "protocols = " + client.getProtocols());
        }
    }
}

/*
 * Reconfigures the process-wide Restlet Engine so it keeps at most one client connector, the first
 * that supports HTTPS, and a single Gson converter. initialiseRestlet treats more than one
 * registered client or converter as a sign that setup has not yet run, so repeated calls after the
 * first only log.
 */
package com.velteno.libterms.http.REST.Restlet;

import com.velteno.libterms.utils.TermsLog;

import java.util.ArrayList;
import java.util.List;

import org.restlet.Client;
import org.restlet.data.Protocol;
import org.restlet.engine.Engine;
import org.restlet.engine.connector.ConnectorHelper;
import org.restlet.engine.converter.ConverterHelper;
import org.restlet.ext.gson.GsonConverter;

/**
 * A utility class that configures the Restlet engine so that only a single HTTPS client
 * connector and the Gson converter are registered.
 */
public final class RestletConfig
{
    // This is a class of static utilities.
    private RestletConfig()
    {
    }

    private static void restrictClientsToHttps(final Engine engine)
    {
        final List<ConnectorHelper<Client>> clientConnectors = engine.getRegisteredClients();
        final List<ConnectorHelper<Client>> httpsOnlyClientConnector = new ArrayList<ConnectorHelper<Client>>(
                1);
        // Scanning stops at the first helper listing HTTPS, so registration order decides which
        // connector survives; if none does, the engine is left with no client connectors.
        for (ConnectorHelper<Client> connectorHelper : clientConnectors)
        {
            if (connectorHelper.getProtocols().contains(Protocol.HTTPS))
            {
                httpsOnlyClientConnector.add(connectorHelper);
                break;
            }
        }
        engine.setRegisteredClients(httpsOnlyClientConnector);
    }

    private static void useGsonConverterOnly(final Engine engine)
    {
        engine.getRegisteredConverters().clear();
        final List<ConverterHelper> gsonConverters = new ArrayList<ConverterHelper>(1);
        gsonConverters.add(new GsonConverter());
        engine.setRegisteredConverters(gsonConverters);
    }

    /**
     * After setup both lists hold at most one entry, so this returns false and later calls skip
     * reconfiguration; for example, three clients and two converters give true.
     */
    private static boolean hasMultipleRegistrations(final Engine engine)
    {
        return engine.getRegisteredClients().size() > 1
                || engine.getRegisteredConverters().size() > 1;
    }

    public static void initialiseRestlet()
    {
        final Engine engine = Engine.getInstance();
        if (hasMultipleRegistrations(engine))
        {
            TermsLog.d("RestletConfig", "Setting up Restlet for the first time");
            restrictClientsToHttps(engine);
            TermsLog.d("RestletConfig", "Client Connectors: " + engine.getRegisteredClients());
            useGsonConverterOnly(engine);
            TermsLog.d("RestletConfig", "Converters: " + engine.getRegisteredConverters());
        }
        else
        {
            TermsLog.d("RestletConfig", "Restlet is already setup.");
        }
    }
}

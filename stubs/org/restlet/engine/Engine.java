// Stand-in for Restlet (org.restlet, not served): the registries of client connectors and converters.
package org.restlet.engine;

import org.restlet.Client;
import org.restlet.data.Protocol;
import org.restlet.engine.connector.ConnectorHelper;
import org.restlet.engine.converter.ConverterHelper;
import org.restlet.engine.converter.DefaultConverter;
import org.restlet.ext.gson.GsonConverter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Engine {
    private static final Engine instance = new Engine();

    private List<ConnectorHelper<Client>> clients = new ArrayList<>(Arrays.asList(
            new ConnectorHelper<Client>(Protocol.FILE), new ConnectorHelper<Client>(Protocol.HTTP, Protocol.HTTPS)));
    private List<ConverterHelper> converters = new ArrayList<>(Arrays.asList(new DefaultConverter(), new GsonConverter()));

    public static Engine getInstance() {
        return instance;
    }

    public List<ConnectorHelper<Client>> getRegisteredClients() {
        return clients;
    }

    public void setRegisteredClients(List<ConnectorHelper<Client>> clients) {
        this.clients = clients;
    }

    public List<ConverterHelper> getRegisteredConverters() {
        return converters;
    }

    public void setRegisteredConverters(List<ConverterHelper> converters) {
        this.converters = converters;
    }
}

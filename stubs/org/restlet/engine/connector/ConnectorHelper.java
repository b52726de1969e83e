// Stand-in for Restlet (org.restlet, not served): a connector and the protocols it speaks.
package org.restlet.engine.connector;

import org.restlet.data.Protocol;

import java.util.Arrays;
import java.util.List;

public class ConnectorHelper<T> {
    private final List<Protocol> protocols;

    public ConnectorHelper(Protocol... protocols) {
        this.protocols = Arrays.asList(protocols);
    }

    public List<Protocol> getProtocols() {
        return protocols;
    }

    @Override
    public String toString() {
        return "ConnectorHelper" + protocols;
    }
}

// Stand-in for Restlet (org.restlet, not served): a GET of the resource over HttpURLConnection,
// through a registered client connector for its scheme; a failed connection or a 5xx answer is
// retried, a 4xx answer is not; the response body goes through the registered converters.
package org.restlet.resource;

import org.restlet.Client;
import org.restlet.Request;
import org.restlet.data.ClientInfo;
import org.restlet.data.Header;
import org.restlet.data.Language;
import org.restlet.data.Preference;
import org.restlet.data.Protocol;
import org.restlet.data.Reference;
import org.restlet.data.Status;
import org.restlet.engine.Engine;
import org.restlet.engine.connector.ConnectorHelper;
import org.restlet.engine.converter.ConverterHelper;
import org.restlet.util.Series;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClientResource {
    private final Reference reference;
    private final ClientInfo clientInfo = new ClientInfo();
    private final Map<String, Object> responseAttributes = new HashMap<>();
    private int retryAttempts = 2;
    private long retryDelay = 500;

    public ClientResource(String uri) {
        reference = new Reference(uri);
    }

    public void addSegment(String segment) {
        reference.addSegment(segment);
    }

    public void addQueryParameter(String name, String value) {
        reference.addQueryParameter(name, value);
    }

    public int getRetryAttempts() {
        return retryAttempts;
    }

    public long getRetryDelay() {
        return retryDelay;
    }

    public ClientInfo getClientInfo() {
        return clientInfo;
    }

    public Map<String, Object> getResponseAttributes() {
        return responseAttributes;
    }

    public Request getRequest() {
        return new Request(reference);
    }

    private boolean connectorFor(String scheme) {
        for (ConnectorHelper<Client> client : Engine.getInstance().getRegisteredClients()) {
            for (Protocol protocol : client.getProtocols()) {
                if (protocol.getSchemeName().equals(scheme)) {
                    return true;
                }
            }
        }
        return false;
    }

    public <T> T get(Class<T> target) throws ResourceException {
        if (!connectorFor(reference.getScheme())) {
            throw new ResourceException(new Status(Status.CONNECTOR_ERROR_INTERNAL),
                    new IllegalStateException("No client connector for " + reference.getScheme()));
        }
        for (int attempt = 0; ; attempt++) {
            ResourceException failure;
            try {
                return call(target);
            } catch (IOException e) {
                failure = new ResourceException(new Status(Status.CONNECTOR_ERROR_CONNECTION), e);
            } catch (ResourceException e) {
                if (e.getStatus().getCode() < 500) {
                    throw e;
                }
                failure = e;
            }
            if (attempt >= retryAttempts) {
                throw failure;
            }
            try {
                Thread.sleep(retryDelay);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw failure;
            }
        }
    }

    private <T> T call(Class<T> target) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(reference.toString()).openConnection();
        try {
            List<Preference<Language>> languages = clientInfo.getAcceptedLanguages();
            if (!languages.isEmpty()) {
                connection.setRequestProperty("Accept-Language", languages.get(0).getMetadata().getName());
            }
            int code = connection.getResponseCode();
            Series<Header> headers = new Series<>();
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                if (header.getKey() != null) {
                    for (String value : header.getValue()) {
                        headers.add(new Header(header.getKey(), value));
                    }
                }
            }
            responseAttributes.put("org.restlet.http.headers", headers);
            if (code >= 300) {
                throw new ResourceException(new Status(code), null);
            }
            String body;
            try (InputStream in = connection.getInputStream()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            for (ConverterHelper converter : Engine.getInstance().getRegisteredConverters()) {
                T value = converter.toObject(body, target);
                if (value != null) {
                    return value;
                }
            }
            return null;
        } finally {
            connection.disconnect();
        }
    }
}

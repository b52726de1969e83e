// Stand-in for Restlet (org.restlet, not served): a URI built from a base, path segments and query parameters.
package org.restlet.data;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class Reference {
    private final StringBuilder path;
    private final StringBuilder query = new StringBuilder();

    public Reference(String base) {
        path = new StringBuilder(base.endsWith("/") ? base.substring(0, base.length() - 1) : base);
    }

    static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public void addSegment(String segment) {
        path.append('/').append(encode(segment));
    }

    public void addQueryParameter(String name, String value) {
        query.append(query.length() == 0 ? '?' : '&').append(encode(name)).append('=').append(encode(value));
    }

    public String getScheme() {
        int colon = path.indexOf(":");
        return colon < 0 ? null : path.substring(0, colon).toLowerCase();
    }

    @Override
    public String toString() {
        return path.toString() + query;
    }
}

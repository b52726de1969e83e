// Stand-in for Restlet (org.restlet, not served): a protocol a connector speaks.
package org.restlet.data;

public final class Protocol {
    public static final Protocol HTTP = new Protocol("http");
    public static final Protocol HTTPS = new Protocol("https");
    public static final Protocol FILE = new Protocol("file");

    private final String scheme;

    private Protocol(String scheme) {
        this.scheme = scheme;
    }

    public String getSchemeName() {
        return scheme;
    }

    @Override
    public String toString() {
        return scheme.toUpperCase();
    }
}

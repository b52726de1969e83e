// Stand-in for Restlet (org.restlet, not served): an HTTP status, or a connector error (1000 and up).
package org.restlet.data;

public final class Status {
    public static final int CONNECTOR_ERROR_CONNECTION = 1001;
    public static final int CONNECTOR_ERROR_INTERNAL = 1002;

    private final int code;

    public Status(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "Status " + code;
    }
}

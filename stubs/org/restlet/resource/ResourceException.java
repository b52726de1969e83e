// Stand-in for Restlet (org.restlet, not served): a failed call, with its HTTP status or connector error.
package org.restlet.resource;

import org.restlet.data.Status;

public class ResourceException extends RuntimeException {
    private final Status status;

    public ResourceException(Status status, Throwable cause) {
        super(status.toString(), cause);
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }
}

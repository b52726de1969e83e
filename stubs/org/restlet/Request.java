// Stand-in for Restlet (org.restlet, not served): the request a ClientResource sends.
package org.restlet;

import org.restlet.data.Reference;

public class Request {
    private final Reference resourceRef;

    public Request(Reference resourceRef) {
        this.resourceRef = resourceRef;
    }

    public Reference getResourceRef() {
        return resourceRef;
    }
}

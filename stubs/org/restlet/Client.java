// Stand-in for Restlet (org.restlet, not served): the type of a client connector.
package org.restlet;

public class Client {
}

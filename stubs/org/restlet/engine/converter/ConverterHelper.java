// Stand-in for Restlet (org.restlet, not served): turns a response body into an object; null when it cannot.
package org.restlet.engine.converter;

public abstract class ConverterHelper {
    public abstract <T> T toObject(String body, Class<T> target);
}

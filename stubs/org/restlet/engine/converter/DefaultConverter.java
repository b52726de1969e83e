// Stand-in for Restlet (org.restlet, not served): reads a body as plain text.
package org.restlet.engine.converter;

public class DefaultConverter extends ConverterHelper {
    @Override
    public <T> T toObject(String body, Class<T> target) {
        return target == String.class ? target.cast(body) : null;
    }
}

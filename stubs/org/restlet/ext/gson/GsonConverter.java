// Stand-in for Restlet (org.restlet, not served): reads a JSON body with the served Gson; a String target gets the text itself.
package org.restlet.ext.gson;

import com.google.gson.Gson;

import org.restlet.engine.converter.ConverterHelper;

public class GsonConverter extends ConverterHelper {
    private final Gson gson = new Gson();

    @Override
    public <T> T toObject(String body, Class<T> target) {
        return target == String.class ? target.cast(body) : gson.fromJson(body, target);
    }
}

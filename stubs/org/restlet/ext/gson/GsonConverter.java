// Stand-in for Restlet's Gson extension (org.restlet.ext.gson, not served): reads a response
// body with the served Gson, an application/json body into the class asked for; a String target
// gets the text itself. It converts no object into a representation.
package org.restlet.ext.gson;

import com.google.gson.Gson;

import org.restlet.data.MediaType;
import org.restlet.engine.converter.ConverterHelper;
import org.restlet.engine.resource.VariantInfo;
import org.restlet.representation.Representation;
import org.restlet.representation.Variant;
import org.restlet.resource.Resource;

import java.io.IOException;
import java.util.List;

public class GsonConverter extends ConverterHelper {
    private final Gson gson = new Gson();

    @Override
    public <T> float score(Representation source, Class<T> target, Resource resource) {
        if (target == String.class) {
            return 1.0F;
        }
        return MediaType.APPLICATION_JSON.equals(source.getMediaType(), true) ? 0.8F : -1.0F;
    }

    @Override
    public <T> T toObject(Representation source, Class<T> target, Resource resource) throws IOException {
        String text = source.getText();
        return target == String.class ? target.cast(text) : gson.fromJson(text, target);
    }

    @Override
    public List<Class<?>> getObjectClasses(Variant source) {
        return null;
    }

    @Override
    public List<VariantInfo> getVariants(Class<?> source) {
        return null;
    }

    @Override
    public float score(Object source, Variant target, Resource resource) {
        return -1.0F;
    }

    @Override
    public Representation toRepresentation(Object source, Variant target, Resource resource) {
        return null;
    }
}

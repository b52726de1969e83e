// Stand-in for Restlet (org.restlet, not served): a preferred value, such as an accepted language.
package org.restlet.data;

public class Preference<T> {
    private final T metadata;

    public Preference(T metadata) {
        this.metadata = metadata;
    }

    public T getMetadata() {
        return metadata;
    }
}

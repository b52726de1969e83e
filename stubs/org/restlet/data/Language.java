// Stand-in for Restlet (org.restlet, not served): a language tag.
package org.restlet.data;

public class Language {
    private final String name;

    public Language(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}

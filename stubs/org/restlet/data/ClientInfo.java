// Stand-in for Restlet (org.restlet, not served): what the client accepts; its languages become the Accept-Language header.
package org.restlet.data;

import java.util.ArrayList;
import java.util.List;

public class ClientInfo {
    private List<Preference<Language>> acceptedLanguages = new ArrayList<>();

    public List<Preference<Language>> getAcceptedLanguages() {
        return acceptedLanguages;
    }

    public void setAcceptedLanguages(List<Preference<Language>> languages) {
        acceptedLanguages = languages;
    }
}

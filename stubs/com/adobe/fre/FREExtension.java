// Stand-in for the Adobe AIR runtime's extension API (com.adobe.fre, not served).
package com.adobe.fre;

public interface FREExtension {
    void initialize();

    FREContext createContext(String contextType);

    void dispose();
}

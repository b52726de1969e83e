// Stand-in for the Adobe AIR runtime's extension API (com.adobe.fre, not served).
package com.adobe.fre;

public class FREReadOnlyException extends Exception {
    public FREReadOnlyException(String message) {
        super(message);
    }
}

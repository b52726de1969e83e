// Stand-in for the Adobe AIR runtime's extension API (com.adobe.fre, not served).
package com.adobe.fre;

public class FREInvalidObjectException extends Exception {
    public FREInvalidObjectException(String message) {
        super(message);
    }
}

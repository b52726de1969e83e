// Stand-in for the Adobe AIR runtime's extension API (com.adobe.fre, not served).
package com.adobe.fre;

public class FRETypeMismatchException extends Exception {
    public FRETypeMismatchException(String message) {
        super(message);
    }
}

// Stand-in for the Adobe AIR runtime's extension API (com.adobe.fre, not served).
package com.adobe.fre;

public class FRENoSuchNameException extends Exception {
    public FRENoSuchNameException(String message) {
        super(message);
    }
}

// Stand-in for the Adobe AIR runtime's extension API (com.adobe.fre, not served).
package com.adobe.fre;

public class FREASErrorException extends Exception {
    public FREASErrorException(String message) {
        super(message);
    }
}

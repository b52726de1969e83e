// Stand-in for the Adobe AIR runtime's extension API (com.adobe.fre, not served): an
// ActionScript Array.
package com.adobe.fre;

public class FREArray extends FREObject {
    private final FREObject[] items;

    public FREArray(FREObject... items) {
        super(items);
        this.items = items;
    }

    public long getLength() throws FREInvalidObjectException, FREWrongThreadException {
        return items.length;
    }

    public FREObject getObjectAt(long index) throws FREInvalidObjectException, FREWrongThreadException {
        return items[(int) index];
    }
}

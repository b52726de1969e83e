// Stand-in for the Adobe AIR runtime's extension API (com.adobe.fre, not served).
package com.adobe.fre;

public interface FREFunction {
    FREObject call(FREContext context, FREObject[] args);
}

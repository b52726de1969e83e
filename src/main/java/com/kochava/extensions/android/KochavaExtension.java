/*
 * The entry point AIR loads; initialize and dispose do nothing.
 */
package com.kochava.extensions.android;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

/** The extension's initializer: every context is a KochavaExtensionContext. */
public class KochavaExtension implements FREExtension {
    @Override
    public void initialize() {
    }

    @Override
    public FREContext createContext(String contextType) {
        // contextType is ignored, so every context type gets a new KochavaExtensionContext.
        return new KochavaExtensionContext();
    }

    @Override
    public void dispose() {
    }
}

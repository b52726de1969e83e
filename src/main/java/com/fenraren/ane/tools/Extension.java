/*
 * Keeps the most recently created ExtensionContext in a static field that other classes read as
 * Extension.context. dispose sets that field back to null.
 */
package com.fenraren.ane.tools;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class Extension implements FREExtension {

	public static ExtensionContext context;

	@Override
	public FREContext createContext(String extId) {
		context = new ExtensionContext();
		return context;
	}

	@Override
	public void dispose() {
		context = null;
	}

	@Override
	public void initialize() {

	}
}

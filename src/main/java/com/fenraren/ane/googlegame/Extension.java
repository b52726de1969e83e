/*
 * Keeps the most recently created extension context in a static field so other classes can log
 * through it; dispose clears it.
 */
package com.fenraren.ane.googlegame;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class Extension implements FREExtension
{
	public static ExtensionContext context;
	
	@Override
	public FREContext createContext(String id) {
		return context = new ExtensionContext();
	}
	
	@Override
	public void initialize() {
		
	}
	
	@Override
	public void dispose() {
		context = null;
	}
	
	public static void log(String actionDescription)
	{
		// Calling this before createContext or after dispose fails, because context is then null.
		context.dispatchStatusEventAsync("LOGGING",actionDescription);
	}
	
}

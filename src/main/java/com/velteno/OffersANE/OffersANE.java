package com.velteno.OffersANE;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.velteno.TermsANE.TermsContext;

public class OffersANE implements FREExtension
{
	private static final String LOG_TAG = "OffersANE";
	private static final String CONTEXT_TYPE_ID_OFFERS = "offers";
	private static final String CONTEXT_TYPE_ID_TERMS = "terms";
	
	// Member fields
	private OffersContext offersContext = null;
	private TermsContext termsContext = null;
	
	@Override
	public FREContext createContext(String contextType) 
	{
		FREContext context = null;
		
		// Create an appropriate context depending on the value of the passed in variable
		Log.i(LOG_TAG, "createContext - " + contextType);
		if(contextType.equals(CONTEXT_TYPE_ID_OFFERS))
		{
			context = getOrCreateOffersContext();
		}
		else if(contextType.equals(CONTEXT_TYPE_ID_TERMS))
		{
			context = getOrCreateTermsContext();
		}	
		
		// Validate context before proceeding
		if(context != null)
		{
			Log.i(LOG_TAG, "createContext complete");
		}
		else
		{
			Log.e(LOG_TAG, "Invalid context");
		}
		return context;
	}

	@Override
	public void dispose() 
	{
		Log.i(LOG_TAG, "Disposing extension");
		
		// Clear up any references to the offersContext and termsContext
		disposeOfOffersContext();
		disposeOfTermsContext();
	}	
	
	@Override
	public void initialize() 
	{
		Log.i(LOG_TAG, "Initialize");
	}	
	
	/**
	 * Method which helps to dispose of a context - should be the only method which
	 * sets the offersContext member field back to null
	 */
	private void disposeOfOffersContext()
	{
		// Validate the context before using it
		if(offersContext != null)
		{
			offersContext.dispose();
			offersContext = null;
		}
	}
	
	/**
	 * Method which helps to dispose of a context - should be the only method which
	 * sets the termsContext member field back to null
	 */
	private void disposeOfTermsContext()
	{
		// Validate the context before using it
		if(termsContext != null)
		{
			termsContext.dispose();
			termsContext = null;
		}
	}
	
	/**
	 * Helper method to get or create an OffersContext
	 * @return The OffersContext or null in the event that one couldn't be created
	 */
	private FREContext getOrCreateOffersContext()
	{
		FREContext returnValue = null;
		try
		{
			// Validate whether a context currently exists
			if(offersContext == null)
			{
				// Create a new context
				Log.i(LOG_TAG, "Creating context");
				offersContext = new OffersContext(CONTEXT_TYPE_ID_OFFERS);
			}
			
			// Prepare the context to be returned
			returnValue = offersContext;
		}
		catch(Exception e)
		{
			Log.e(LOG_TAG, "Get or create context failed: " + e);
		}
		return returnValue;
	}
	
	/**
	 * Helper method to get or create a TermsContext
	 * @return The TermsContext or null in the event that one couldn't be created
	 */
	private FREContext getOrCreateTermsContext()
	{
		FREContext returnValue = null;
		try
		{
			// Validate whether a context currently exists
			if(termsContext == null)
			{
				// Create a new context
				Log.i(LOG_TAG, "Creating context");
				termsContext = new TermsContext(CONTEXT_TYPE_ID_TERMS);
			}
			
			// Prepare the context to be returned
			returnValue = termsContext;
		}
		catch(Exception e)
		{
			Log.e(LOG_TAG, "Get or create context failed: " + e);
		}
		return returnValue;
	}
}

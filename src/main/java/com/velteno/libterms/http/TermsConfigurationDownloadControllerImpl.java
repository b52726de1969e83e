package com.velteno.libterms.http;

import com.velteno.libterms.http.REST.Restlet.MaxmindRestletServiceController;
import com.velteno.libterms.http.REST.TermsConfigurationRESTService;
import com.velteno.libterms.http.TermsConfigurationDownloadController.TermsConfigControllerListener;
import com.velteno.libterms.model.MaxmindResult;
import com.velteno.libterms.model.TermsConfig;
import com.velteno.libterms.utils.TermsLog;

import java.lang.ref.WeakReference;

/**
 * Controller class for downloading the terms configuration
 * 
 *
 */
public final class TermsConfigurationDownloadControllerImpl implements TermsConfigurationDownloadController {	
	/** Last downloaded terms config, or null if none has been downloaded */
	private TermsConfig currentConfig;
    
    /** Error message from the last download failure */
    private String failureMessage;
    
    /** The listener that should be notified when terms config updates */
    private WeakReference<TermsConfigControllerListener> listenerRef = new WeakReference<TermsConfigControllerListener>(null);
    
    /** The service used to download the configuration */
    private TermsConfigurationRESTService restService = null;
    
    /**
     * {@inheritDoc}
     */
	@Override
	public void downloadTermsConfiguration(TermsConfigurationRequestParameters params, TermsConfigControllerListener listener) {
		// Catches anything thrown outside the inner try, such as a null params. The failure goes
		// to whichever listener is registered, and none if setListener was never reached.
		try {
			performDownload(params, listener);
		} catch (Throwable e) {
			onDownloadFailed(e.getLocalizedMessage());
		}
	}
	
    /**
     * Download the terms configuration information from the server
     * 		
     * @param params
     * 	request parameters
     * @param listener
     * 	listener to notify of the result
     */
    private void performDownload(TermsConfigurationRequestParameters params, TermsConfigControllerListener listener) {
    	// Stays null if setup or every attempt threw. The locale fallback below then decides the
    	// outcome.
    	TermsConfigurationDownloadResult result = null;
		try {
    		setListener(listener);
    		createRestService(params);
    		result = downloadWithRetries();
		} catch (Throwable t) {
	    	TermsLog.e("TermsConfigurationDownloadControllerImpl", "Error downloading terms configuration " + t);
	    }
		
		// Success needs a config, not just a result. A result carrying a null config after an HTTP
		// error falls through to the locale fallback.
		if (result != null && result.termsConfiguration != null) {
			TermsLog.d("TermsConfigurationDownloadControllerImpl", "Successful terms config download");
			onDownloadComplete(params.endpoint, result);
		} else if (params.localeCountry != null) {
			// If user's country can't be retrieved from maxmind, use locale country
			TermsLog.e("TermsConfigurationDownloadControllerImpl", "Unable to get location, defaulting from Locale " + params.localeCountry);
			// Builds the config locally from the locale country, so the caller still gets a config
			// when the lookup fails.
			TermsConfig config = new MaxmindResult().asTermsConfigFromCountry(params.localeCountry);
    		onDownloadComplete(params.endpoint, new TermsConfigurationDownloadResult(config, false));
		} 
		else {
			// failureMessage is only set when an attempt threw. After error responses that raised
			// no exception it can still be null here.
			TermsLog.e("TermsConfigurationDownloadControllerImpl", "Terms download failed and no locale available" + this.failureMessage);
			onDownloadFailed(this.failureMessage);
		}
    }
    
    /**
     * Rejects null so later notifications have a target. The exception is caught and logged in
     * performDownload.
     */
    private void setListener(TermsConfigControllerListener listener) {
    	if (listener != null) {
    		listenerRef = new WeakReference<TermsConfigControllerListener>(listener);
    	} else {
    		throw new IllegalArgumentException("Invalid Listener");
    	}
    }
    
    /**
     * Create the REST service used to download the configuration
     * 		
     * @param params
     * 	request parameters
     */
    private void createRestService(TermsConfigurationRequestParameters params) {
    	restService = new MaxmindRestletServiceController();
    }
    
	/**
	 * Helper method to download terms config with retry logic
	 * 
	 * @return {@link TermsConfigurationDownloadResult} downloaded result
	 */
    private TermsConfigurationDownloadResult downloadWithRetries() {
    	TermsConfigurationDownloadResult result = null;
    	
    	// At most 3 attempts. It retries while no result came back (an exception) or the result
    	// has no config and is marked recoverable. A non-recoverable result stops at once. For
    	// example, exceptions on attempts 1 and 2 and a success on 3 mean 3 calls.
    	int i=0;
		do {
	    	try { 
		    	result = restService.downloadConfiguration();
	    	} catch (Throwable t) {
		    	TermsLog.e("Terms", "Error downloading terms configuration (attempt " + (i+1) + "): " + t);
		    	// Keeps only the latest exception's message. A later successful attempt does not
		    	// clear it.
		    	failureMessage = t.getLocalizedMessage();
		    }
			i++;
		} while (i<3 && ( result == null || (result.termsConfiguration == null && result.errorIsRecoverable)));
		
		return result;
    }
    
    /**
     * Notify completion of download
     * 
     * @param endpoint
     * 	the endpoint the configuration was downloaded from (for logging or debug)
     */
    private void onDownloadComplete(String endpoint, TermsConfigurationDownloadResult downloadConfigResult) {
    	TermsLog.d("Terms", "Terms configuration download complete [URL " +  endpoint + "]");
		// Stored before notifying, so getCurrentTermsConfig already returns it inside the listener
		// callback.
		this.currentConfig = downloadConfigResult.termsConfiguration;
		notifyDownloaded();
    }
    
    /**
     * Store an error message and notify
     * 
     * @param msg
     * 	failure message
     */
    private void onDownloadFailed(String msg) {
    	this.failureMessage = msg;
    	notifyFailed();
    }

    /**
     * Notify download complete
     */
    private void notifyDownloaded() {
    	TermsConfigControllerListener l = listenerRef.get();
    	if (l != null) {
    		l.termsDownloaded(currentConfig);
    	}
	}
    
    /**
     * Notify failed
     */
    private void notifyFailed() {
    	TermsConfigControllerListener l = listenerRef.get();
    	if (l != null) {
    		l.termsDownloadFailed(failureMessage);
    	}
    }
    
    /**
     * {@inheritDoc}
     */
	@Override
	public TermsConfig getCurrentTermsConfig() {
		return currentConfig;
	}
}

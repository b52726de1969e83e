package com.velteno.libterms.http;

import android.os.AsyncTask;

import com.velteno.libterms.http.TermsConfigurationDownloadController.TermsConfigControllerListener;
import com.velteno.libterms.model.TermsConfig;

import java.lang.ref.WeakReference;

/**
 * AsyncTask to download the terms in a background thread
 *
 */
public final class TermsConfigurationAsyncTask extends AsyncTask<TermsConfigurationRequestParameters, Integer, TermsConfig>
	    implements TermsConfigControllerListener {

    // Weak reference to the listener, so this task does not keep it alive
    private final WeakReference<TermsConfigControllerListener> listenerRef;
    // Last error message reported by the download controller, or null
    private String errorMessage;
	
    /**
     * Constructor
     * 
     * @param listener
     * 	listener to receive callbacks.  
     */
    public TermsConfigurationAsyncTask(TermsConfigControllerListener listener) {
    	super();
        listenerRef = new WeakReference<TermsConfigControllerListener>(listener);
    }
    
    /**
     * @see AsyncTask#doInBackground(Object[])
     */
	@Override
	protected TermsConfig doInBackground(TermsConfigurationRequestParameters... params) {
		// Only the first parameter is used. Executing the task with no parameters throws
		// ArrayIndexOutOfBoundsException here.
		TermsConfigurationRequestParameters rparams = params[0];
		TermsConfigurationDownloadController dl = new TermsConfigurationDownloadControllerImpl();
		// Passes this task as the listener, so the controller's callbacks on the background thread
		// only record errorMessage. The registered listener is called later from onPostExecute on
		// the UI thread.
		dl.downloadTermsConfiguration(rparams, this);
		// Null when the download failed and no locale fallback applied. onPostExecute then reports
		// the stored error instead.
		TermsConfig cfg = dl.getCurrentTermsConfig();
		return cfg;
	}
	
    /**
     * @see AsyncTask#onPostExecute(Object)
     */
    @Override
    protected void onPostExecute(final TermsConfig result) {
    	// Runs on the UI thread. A null result means failure, with errorMessage as left by
    	// termsDownloadFailed during doInBackground.
    	if (result != null) {
    		deliverConfig(result);
    	} else {
    		storeErrorAndNotify(errorMessage);
    	}
    }
    
    /**
     * Deliver the config to the registered recipient
     * 
     * @param cfg
     * 	terms config to deliver to the listener
     */
    private void deliverConfig(TermsConfig cfg) {
    	notifyDownloaded(cfg);
    }
    
   
    /**
     * Stores a failure and notifies the Terms listeners
     * 
     * @param msg
     * 	failure msg
     */
    private void storeErrorAndNotify(String msg) {
    	errorMessage = msg;
        notifyFailure();
    }
    
    /**
     * Called by the download controller on the background thread; only records the error
     * message, the listener is notified in onPostExecute.
     * 
	 * @see TermsConfigurationDownloadController.TermsConfigControllerListener#termsDownloadFailed(String)
	 */
	@Override
	public void termsDownloadFailed(String cause) {
		errorMessage = cause;
	}

    /**
     * Called by the download controller on the background thread; only clears the error
     * message, the listener is notified in onPostExecute.
     * 
	 * @see TermsConfigurationDownloadController.TermsConfigControllerListener#termsDownloaded(TermsConfig)
	 */
	@Override
	public void termsDownloaded(TermsConfig config) {
		errorMessage = null;
	}
	
	/**
	 * Notify terms downloaded callback
	 * 
	 * @param config
	 * 	terms config for the downloaded terms
	 */
	private void notifyDownloaded(TermsConfig config) {
		// The listener may have been collected while the task ran. In that case the result is
		// dropped without notice.
		TermsConfigControllerListener l = listenerRef.get();
		if (l != null) {
			l.termsDownloaded(config);
		}
	}
	
	/**
	 * Notify the download has failed
	 */
	private void notifyFailure() {
		TermsConfigControllerListener l = listenerRef.get();
		if (l != null) {
			l.termsDownloadFailed(errorMessage);
		}
	}
}

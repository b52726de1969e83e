/*
 * Sends conversion start and store events through a REST service. It reports each outcome by
 * filling the caller's CallbackContainer with a success flag, a result and a reason. Both calls
 * run synchronously on the calling thread and first build a fresh REST service controller, so
 * restService only holds the one made for the latest call. Only the input checks throw; every
 * service failure ends up in the container.
 */
package com.velteno.liboffers.http;

import com.velteno.liboffers.http.REST.ConversionRESTService;
import com.velteno.liboffers.http.REST.Restlet.ConversionRestletServiceController;
import com.velteno.liboffers.model.CallbackContainer;
import com.velteno.liboffers.model.ConversionResponse;
import com.googlecode.androidannotations.annotations.EBean;

import org.codegist.crest.io.RequestException;
import org.restlet.resource.ResourceException;

@EBean
public class ConversionControllerImpl
	implements ConversionController {
	
	private ConversionRESTService restService;
	
	/*
	 * ConversionController
	 */
	
	@Override
	public void postStartEvent(CallbackContainer<ConversionResponse> callbackContainer,
			String trackingId, String targetBundleId) {
		if (callbackContainer == null)
			throw new IllegalArgumentException("No callbackContainer");
		if ((trackingId == null) || (trackingId.isEmpty() == true))
			throw new IllegalArgumentException("No trackingId");
		if ((targetBundleId == null) || (targetBundleId.isEmpty() == true))
			throw new IllegalArgumentException("No target bundle ID");
		
		initRestService();
		
		ConversionResponse serviceResponse = null;
		int rStatusCode = 0;
		
		// The HTTP status is read from one of two places: the cause, when it is a RequestException
		// carrying a response, or, only when there is no cause, the exception itself when it is a
		// ResourceException.
		try {
			serviceResponse = this.restService.startEvent(trackingId, targetBundleId);
		} catch (Throwable e) {
			final Throwable parentException = e.getCause();
			if (parentException != null) {
				if (parentException instanceof RequestException) {
					final RequestException requestException = ((RequestException) parentException);
					boolean hasResponse = requestException.hasResponse();
					if (hasResponse == true) {
						try {
							rStatusCode = requestException.getResponse().getStatusCode();
						} catch (Exception ex) {} // Just fall quietly.
					}
				}
			} else if (e instanceof ResourceException) {
				rStatusCode = ((ResourceException) e).getStatus().getCode();
			}
			// The message is stored even for a 404; the branch below then clears it.
			callbackContainer.setReason(e.getLocalizedMessage());
		}

		// For example, a ResourceException with status 404 gives success true with a null result
		// and reason, while a 500 gives success false and keeps the message.
		if (rStatusCode == 404) {
			// A 404 is treated as a success with no result.
			callbackContainer.setSuccess(true);
			callbackContainer.setReason(null);
			callbackContainer.setResult(null);
		} else if (serviceResponse == null) {
			// A null response with no exception leaves whatever reason the container already held.
			callbackContainer.setSuccess(false);
			callbackContainer.setResult(null);
		} else {
			callbackContainer.setSuccess(true);
			callbackContainer.setResult(serviceResponse);
			callbackContainer.setReason(null);
		}
	}

	@Override
	public void postStoreEvent(CallbackContainer<String> callbackContainer,
			String trackingId, String sourceBundleId, String targetBundleId) {
		if (callbackContainer == null)
			throw new IllegalArgumentException("No callbackContainer");
		if ((trackingId == null) || (trackingId.isEmpty() == true))
			throw new IllegalArgumentException("No trackingId");
		if ((targetBundleId == null) || (targetBundleId.isEmpty() == true))
			throw new IllegalArgumentException("No target bundle ID");
		if ((sourceBundleId == null) || (sourceBundleId.isEmpty() == true))
			throw new IllegalArgumentException("No source bundle ID");
		
		initRestService();

		String serviceResponse = null;
		// Unlike postStartEvent, no status code is checked here, so any exception or null response
		// counts as a failure.
		try {
			serviceResponse = this.restService.storeEvent(trackingId, sourceBundleId, targetBundleId);
		} catch (Throwable e) {
			callbackContainer.setReason(e.getLocalizedMessage());
		}

		if (serviceResponse == null) {
			callbackContainer.setSuccess(false);
			callbackContainer.setResult(null);
		} else {
			callbackContainer.setSuccess(true);
			callbackContainer.setResult(serviceResponse);
			callbackContainer.setReason(null);
		}
	}

	//	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//	PRIVATE
	//	//////////////////////////////////////////////////////////////////////////////////////////////////////////////

	private void initRestService() {
		// Runs at the start of each post and replaces any earlier controller.
		this.restService = new ConversionRestletServiceController();
		this.restService.initialiseWithURL("http://tracker.example:8080/ConversionTracker/");
	}
}

/*
 * Downloads offer data for the app in one synchronous REST call and hands the result to a
 * listener. initWithConfig must run first: it checks the request params and creates the REST
 * controller that startDownload uses. The downloaded data stays in a field for
 * getCurrentOfferData.
 */
package com.velteno.liboffers.http;

import android.app.Activity;

import com.velteno.liboffers.http.REST.OfferDataRESTService;
import com.velteno.liboffers.http.REST.Restlet.OfferDataRestletServiceController;
import com.velteno.liboffers.model.OfferData;
import com.velteno.liboffers.model.OfferDataContainer;
import com.velteno.liboffers.utils.OffersLog;
import com.googlecode.androidannotations.annotations.EBean;

@EBean
public class OfferDataControllerImpl
	implements OfferDataController {
	
	private OfferDataControllerListener listener;
	private OfferDataRESTService restService = null;
	private OfferData offerData;
	private OfferDataDownloadParams params;
	private String errorMessage;
	
	@Override
	public void initWithConfig(OfferDataDownloadParams params, Activity offerActivity) {
		// params must not be null, since the first check dereferences it; baseUrl and countryCode
		// are not checked.
		this.params = params;
		
		// Validate the params.
		if ((this.params.uname == null) || (this.params.uname.isEmpty() == true))
			throw new IllegalArgumentException("Problem with uname param");
		if ((this.params.userId == null) || (this.params.userId.isEmpty() == true))
			throw new IllegalArgumentException("Problem with userId param");
		if ((this.params.bundleId == null) || (this.params.bundleId.isEmpty() == true))
			throw new IllegalArgumentException("Problem with bundleId param");
		if ((this.params.screenSize == null) || (this.params.screenSize.isEmpty() == true))
			throw new IllegalArgumentException("Problem with screenSize param");
		if ((this.params.sdk == null) || (this.params.sdk.isEmpty() == true))
			throw new IllegalArgumentException("Problem with sdk param");
		if ((this.params.storeType == null) || (this.params.storeType.isEmpty() == true))
			throw new IllegalArgumentException("Problem with store type");
		
		// A failure here is only logged; if the constructor throws, restService stays null and
		// startDownload makes no request.
		try {
			this.restService = new OfferDataRestletServiceController();
			this.restService.initialiseWithURL(params.baseUrl);
		} catch (Throwable e) {
			OffersLog.e("Offers", "Failed to create REST service controller");
			e.printStackTrace();
		}
	}

	@Override
	public void startDownload(OfferDataControllerListener listener) {
		if (listener == null)
			throw new IllegalArgumentException("No Listener");

		this.listener = listener;
		
		try {
            if (this.restService != null) {
                OfferDataContainer result = this.restService.downloadOfferData(params.uname,
                                                            params.userId,
                                                            params.bundleId,
                                                            params.countryCode,
                                                            params.screenSize,
                                                            params.sdk,
                                                            params.storeType);
                // A null container clears offerData, so the listener is told of a failure.
                if (result != null)
                    this.offerData = result.getData();
                else
                    this.offerData = null;
            }
		} catch (Throwable e) {
			// errorMessage carries the exception text to offerDataDownloadFailed; a null result
			// sets no new message.
			OffersLog.e("Offers", "Failed to create download offer data");
			this.errorMessage = e.getLocalizedMessage();
		}
		
		// offerData keeps its earlier value when the call throws or there is no service, so the
		// listener then receives data from an earlier download. The listener runs on the thread
		// that called startDownload, after the request returns.
		if (this.offerData != null) {
			this.listener.offerDataDownloaded(this.offerData);
		} else {
			this.listener.offerDataDownloadFailed(this.errorMessage);
		}
	}

	@Override
	public OfferData getCurrentOfferData() {
		return this.offerData;
	}
}

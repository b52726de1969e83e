package com.velteno.liboffers.http;

import android.app.Activity;

import com.velteno.liboffers.model.OfferData;

/*
 * Offer Data Controller
 * Downloads the offers/configuration data for the app bundle ID.
 * Does not handle caching/saving of offers to disk.
 */

public interface OfferDataController {
	
	/**
	 * The shown implementation calls exactly one of these methods per startDownload, on the thread
	 * that called startDownload.
	 */
	public static interface OfferDataControllerListener {
		public void offerDataDownloaded(OfferData offerData);
		public void offerDataDownloadFailed(String reason);
	}
	
	public void initWithConfig(OfferDataDownloadParams params, Activity offerActivity);
	/**
	 * The listener must not be null.
	 */
	public void startDownload(OfferDataControllerListener listener);
	public OfferData getCurrentOfferData();
}

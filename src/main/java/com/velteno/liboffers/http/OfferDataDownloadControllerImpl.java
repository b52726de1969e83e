/*
 * Downloads offer data in a background call, retrying up to three times, and reports success or
 * failure to a listener on the main thread. downloadOfferData builds request parameters from the
 * context, the UUID and the caller's values. performDownload then stores the listener, creates a
 * REST service, runs the retries and chooses which notification to post. The listener is held only
 * weakly, so if it has been collected the outcome is logged and dropped. The listener reference,
 * REST service and last error message are instance fields, used while downloadOfferData holds this
 * object's lock.
 */
package com.velteno.liboffers.http;

import android.content.Context;
import android.os.Handler;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.http.REST.OfferDataDownloadResult;
import com.velteno.liboffers.http.REST.OfferDataRESTService;
import com.velteno.liboffers.http.REST.Restlet.OfferDataRestletServiceController;
import com.velteno.liboffers.user.UuidManager;
import com.velteno.liboffers.utils.OffersLog;

import java.lang.ref.WeakReference;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

@EBean
public class OfferDataDownloadControllerImpl implements OfferDataDownloadController {

    /**
     * Starts empty so get() returns null before any listener is set, and the reference itself
     * never needs a null check.
     */
    private WeakReference<OfferDataDownloadControllerListener> listenerRef = new WeakReference<OfferDataDownloadControllerListener>(
            null);
    private OfferDataRESTService restService = null;

    @Bean UuidManager uuidManager;

    @RootContext Context context;

    /**
     * Message of the most recent attempt that threw, passed on to the failure notification.
     */
    private String errorMessage;

    /**
     * Stops at the first result that carries an offer data container; a result without one counts
     * as a failed attempt. result is not reset between attempts. For example, throw, then an empty
     * result, then throw returns the empty result from the second attempt together with the third
     * attempt's message.
     */
    private OfferDataDownloadResult downloadWithRetries() {
        OfferDataDownloadResult result = null;
        // Cleared on each run so a message from an earlier download is never reported. It stays
        // null if every attempt returns without throwing.
        errorMessage = null;

        for (int i = 0; i < 3; i++) {
            try {
                result = restService.downloadOfferData();
            } catch (final Throwable err) {
                OffersLog.e("Offers", "Error downloading offer data (attempt " + (i + 1) + "): " + err);
                errorMessage = err.getLocalizedMessage();
            }

            // Bail out if we succeeded
            if (result != null) {
                if (result.getOfferDataContainer() != null) {
                    break;
                }
            }
        }
        return result;
    }

    private void setListener(final OfferDataDownloadControllerListener listener) {
        listenerRef = new WeakReference<OfferDataDownloadControllerListener>(listener);
    }

    private void createRestService(final OfferDataRequestParameters requestParameters) {
        restService = new OfferDataRestletServiceController(requestParameters);
    }

    private void notifyDownloadFailed(final String reason) {

        try {
            OffersLog.d("Offers", "Failed to download offer data [reason " + reason + "]");

            final OfferDataDownloadControllerListener listener = listenerRef.get();
            if (listener != null) {
                OffersLog.d("Offers", "Informing listener of offer data download ");

                final Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        listener.offerDataDownloadFailed(reason);
                    }
                };
                // Posting to the main looper runs the listener on the UI thread. The runnable
                // holds the listener strongly until it has run.
                new Handler(context.getMainLooper()).post(r);
            } else {
                OffersLog.d("Offers", "Listener not available after offer data download completion");
            }
        } catch (final Throwable err) {
            OffersLog.e("Offers", "Error occurred whilst calling onOfferDataDownloadFailed: " + err);
        }
    }

    private void notifyDownloadComplete(final String url, final OfferDataDownloadResult result) {

        try {
            OffersLog.d("Offers", "Offer data download complete [URL " + url + "]");

            final OfferDataDownloadControllerListener listener = listenerRef.get();
            if (listener != null) {
                OffersLog.d("Offers", "Informing handler of offer data download finished");

                final Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the main thread. The container is non-null here because
                        // performDownload checks it before calling this method.
                        listener.offerDataDownloaded(result.getOfferDataContainer().getData(),
                                result.getCacheExpiryTime());
                    }
                };
                new Handler(context.getMainLooper()).post(r);
            } else {
                OffersLog.d("Offers", "Listener not available after offer data download completion");
            }
        } catch (final Throwable err) {
            OffersLog.e("Offers", "Error occurred whilst calling onOfferDataDownloaded: " + err);
        }
    }

    /**
     * Package-visible and synchronous. It sets the listener itself, so it can be driven directly
     * without downloadOfferData. A null listener throws before any network work.
     */
    void performDownload(final OfferDataRequestParameters requestParameters,
            final OfferDataDownloadControllerListener listener) {

        if (listener == null) {
            throw new IllegalArgumentException("Invalid Listener");
        }

        setListener(listener);
        createRestService(requestParameters);

        final OfferDataDownloadResult result = downloadWithRetries();
        if (result != null && result.getOfferDataContainer() != null) {
            // Success
            notifyDownloadComplete(requestParameters.baseUrl, result);
        } else {
            notifyDownloadFailed(errorMessage);
        }
    }

    @Background
    @Override
    public void downloadOfferData(final String url, final OfferSession.StoreType storeType,
            final OfferDataDownloadControllerListener listener, final String countryCode, final String underAge) {

        // The lock serialises downloads so one run's listener, service and errorMessage are not
        // replaced midway by another run.
        synchronized (this) {
            // Set before the parameters are built, so a failure there, such as an unrecognised
            // store type, still reaches this listener. A null listener makes performDownload
            // throw, and the catch then only logs because no listener is held.
            setListener(listener);
            try {
                OffersLog.d("Offers", "Connecting to url " + url);

                final OfferDataRequestParameters requestParameters = new OfferDataRequestParameters(context, url,
                        storeType, uuidManager.getUuid(), countryCode, underAge);
                performDownload(requestParameters, listener);
            } catch (final Throwable err) {
                notifyDownloadFailed("Error downloading Offer data: " + err);
            }
        }
    }

}

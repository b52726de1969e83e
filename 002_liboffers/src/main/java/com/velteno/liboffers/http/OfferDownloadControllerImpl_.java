/*
 * Wraps OfferDownloadControllerImpl so that its three inherited operations run on other threads.
 * Construction, through getInstance_ or rebind, stores the context and fills the inherited
 * context, uuidUtils, offerImageDataClient, offerDataController and cache fields from each
 * collaborator's getInstance_. The two result callbacks are posted to a Handler, and
 * doDownloadOfferData is handed to BackgroundExecutor. A RuntimeException from any deferred call
 * is logged and swallowed, so callers never see it.
 */
package com.velteno.liboffers.http;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.model.OfferData;
import com.velteno.liboffers.utils.UuidUtils_;
import com.googlecode.androidannotations.api.BackgroundExecutor;

public final class OfferDownloadControllerImpl_
    extends OfferDownloadControllerImpl
{

    private Context context_;
    /**
     * Created with no Looper argument, so it posts to the looper of the thread that builds this
     * object; that thread must therefore have a Looper.
     */
    private Handler handler_ = new Handler();

    private OfferDownloadControllerImpl_(Context context) {
        context_ = context;
        injectDependencies();
    }

    /**
     * Forwards only when the context is an Activity; the casts rely on injectDependencies having
     * filled the fields from these exact classes.
     */
    public void afterSetContentView_() {
        if (!(context_ instanceof Activity)) {
            return ;
        }
        ((UuidUtils_) uuidUtils).afterSetContentView_();
        ((OfferImageDataClientImpl_) offerImageDataClient).afterSetContentView_();
        ((OfferDataControllerImpl_) offerDataController).afterSetContentView_();
        ((Cache_) cache).afterSetContentView_();
    }

    public View findViewById(int id) {
        return ((Activity) context_).findViewById(id);
    }

    /**
     * The inherited context is set before the collaborators are fetched, and all four are fetched
     * with the same context.
     */
    private void injectDependencies() {
        if (context_ instanceof Activity) {
            Activity activity = ((Activity) context_);
        }
        context = context_;
        uuidUtils = UuidUtils_.getInstance_(context_);
        offerImageDataClient = OfferImageDataClientImpl_.getInstance_(context_);
        offerDataController = OfferDataControllerImpl_.getInstance_(context_);
        cache = Cache_.getInstance_(context_);
    }

    /**
     * Builds a new instance on every call; nothing is cached.
     */
    public static OfferDownloadControllerImpl_ getInstance_(Context context) {
        return new OfferDownloadControllerImpl_(context);
    }

    /**
     * Re-runs injection, so every collaborator field is replaced with whatever its getInstance_
     * returns for the new context.
     */
    public void rebind(Context context) {
        context_ = context;
        injectDependencies();
    }

    /**
     * Returns at once; the superclass handling runs later on handler_'s thread.
     */
    @Override
    public void offerDataDownloaded(final OfferData offerData) {
        handler_.post(new Runnable() {


            public void run() {
                try {
                    OfferDownloadControllerImpl_.super.offerDataDownloaded(offerData);
                } catch (RuntimeException e) {
                    Log.e("OfferDownloadControllerImpl_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

    /**
     * Same deferral as offerDataDownloaded: the failure reason is delivered later on handler_'s
     * thread.
     */
    @Override
    public void offerDataDownloadFailed(final String reason) {
        handler_.post(new Runnable() {


            public void run() {
                try {
                    OfferDownloadControllerImpl_.super.offerDataDownloadFailed(reason);
                } catch (RuntimeException e) {
                    Log.e("OfferDownloadControllerImpl_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

    /**
     * The superclass download runs on a BackgroundExecutor thread, so this returns before any
     * network work begins.
     */
    @Override
    public void doDownloadOfferData(final String baseUrl, final OfferSession.StoreType storeType) {
        BackgroundExecutor.execute(new Runnable() {


            public void run() {
                try {
                    OfferDownloadControllerImpl_.super.doDownloadOfferData(baseUrl, storeType);
                } catch (RuntimeException e) {
                    Log.e("OfferDownloadControllerImpl_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

}

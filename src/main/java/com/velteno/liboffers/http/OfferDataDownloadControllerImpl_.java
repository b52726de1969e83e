/*
 * Wires the controller's context and UuidManager, and moves downloadOfferData onto a background
 * executor. getInstance_ builds a new instance per call, and rebind replaces the context and
 * rewires the UuidManager for it.
 */
package com.velteno.liboffers.http;

import android.content.Context;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.user.UuidManager_;

import org.androidannotations.api.BackgroundExecutor;

public final class OfferDataDownloadControllerImpl_
    extends OfferDataDownloadControllerImpl
{

    private Context context_;

    private OfferDataDownloadControllerImpl_(Context context) {
        context_ = context;
        initialise();
    }

    private void initialise() {
        uuidManager = UuidManager_.getInstance_(context_);
        context = context_;
    }

    public static OfferDataDownloadControllerImpl_ getInstance_(Context context) {
        return new OfferDataDownloadControllerImpl_(context);
    }

    @Override
    public void downloadOfferData(final String url, final OfferSession.StoreType storeType, final OfferDataDownloadControllerListener listener, final String countryCode, final String underAge) {
        // Returns at once. The parent's synchronized download runs later on an executor thread,
        // and anything it throws goes to the default uncaught-exception handler instead of to the
        // caller.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    OfferDataDownloadControllerImpl_.super.downloadOfferData(url, storeType, listener, countryCode, underAge);
                } catch (Throwable throwable) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
                }
            }
        });
    }

    public void rebind(Context context) {
        context_ = context;
        initialise();
    }

}

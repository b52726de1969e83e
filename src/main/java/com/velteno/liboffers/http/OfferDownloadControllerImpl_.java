/*
 * Wires OfferDownloadControllerImpl by hand: the constructor stores the context, and init_ fills
 * the four injected fields from each collaborator's getInstance_ and then calls afterInject, so
 * the image controller gets its result handler.
 */
package com.velteno.liboffers.http;

import android.content.Context;

public final class OfferDownloadControllerImpl_ extends OfferDownloadControllerImpl {
    private Context context_;

    private OfferDownloadControllerImpl_(Context context) {
        this.context_ = context;
        init_();
    }

    private void init_() {
        imageController = OfferImageDownloadControllerImpl_.getInstance_(context_);
        cache = Cache_.getInstance_(context_);
        dataDownloadController = OfferDataDownloadControllerImpl_.getInstance_(context_);
        context = context_;
        afterInject();
    }

    public static OfferDownloadControllerImpl_ getInstance_(Context context) {
        return new OfferDownloadControllerImpl_(context);
    }

    /**
     * Repeats init_ with the new context, so collaborators are fetched again and afterInject
     * re-registers this instance.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }
}

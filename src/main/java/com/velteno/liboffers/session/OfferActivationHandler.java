package com.velteno.liboffers.session;

import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.telemetry.AnalyticsPoster;

import java.util.HashMap;

/**
 * Opens an activated offer: its store page or web page.
 */
public interface OfferActivationHandler {
    enum DialogType { DIALOG_TYPE_NOT_REQUIRED, DIALOG_TYPE_OPEN_URL }

    void activateOffer(Offer offer, HashMap<String, Object> payload);

    DialogType isDialogRequiredForOffer(Offer offer);

    void setAnalyticsPoster(AnalyticsPoster analytics);
}

package com.velteno.liboffers.partnerapi;

import com.velteno.liboffers.model.Offer;

import java.util.HashMap;

/**
 * Where the GUI reports what happens to each offer; the data holds "index" and "iconIndex".
 */
public interface OfferGuiTelemetryHandler {
    void offerWasActivatedWithData(Offer offer, HashMap<String, Object> data);

    void offerWasClosedWithData(Offer offer, HashMap<String, Object> data);

    void offerWasDisplayedWithData(Offer offer, HashMap<String, Object> data);

    void offerWasReleasedWithData(Offer offer, HashMap<String, Object> data);
}

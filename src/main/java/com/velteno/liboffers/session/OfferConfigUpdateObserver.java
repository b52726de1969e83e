package com.velteno.liboffers.session;

import com.velteno.liboffers.model.OfferConfig;

/**
 * Told when a new offer config arrives.
 */
public interface OfferConfigUpdateObserver {
    void offerConfigUpdated(OfferConfig offerConfig);
}

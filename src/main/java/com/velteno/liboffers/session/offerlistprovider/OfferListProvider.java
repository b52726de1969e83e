package com.velteno.liboffers.session.offerlistprovider;

import com.velteno.liboffers.model.Offer;

import java.util.List;

/**
 * Orders the offers by the feed's rotation algorithm.
 */
public interface OfferListProvider {
    void initWithOffers(List<Offer> offers);

    List<Offer> getOffers();
}

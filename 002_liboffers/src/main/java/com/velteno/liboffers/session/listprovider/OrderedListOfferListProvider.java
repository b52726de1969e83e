package com.velteno.liboffers.session.listprovider;

import com.velteno.liboffers.model.Offer;

import java.util.ArrayList;
import java.util.List;

/**
 * Offer list provider that doesn't change the specified list, simply returns
 * the list that was passed in to it.
 *
 */
public class OrderedListOfferListProvider implements OfferListProvider {

    /**
     * Holds the caller's list itself, not a copy, so later changes to that list show up in
     * getOffers.
     */
    List<Offer> offers;
    @Override
    public void initWithOffers(List<Offer> offers) {
        this.offers = offers;
    }

    @Override
    public List<Offer> getOffers() {
        if (offers != null) {
            return offers;
        }
        // A null list gives a fresh empty list instead of null.
        return new ArrayList<Offer>();
    }

}

/*
 * Returns the offers it was given, unchanged and in their given order.
 */
package com.velteno.liboffers.session.offerlistprovider;

import com.velteno.liboffers.model.Offer;

import java.util.Collections;
import java.util.List;

public class OrderedListOfferListProvider implements OfferListProvider {
    private List<Offer> offers;

    @Override
    public List<Offer> getOffers() {
        // The stored list itself is returned, not a copy; before initWithOffers, or after it is
        // called with null, an immutable empty list is returned.
        if (offers != null) {
            return offers;
        }

        return Collections.emptyList();
    }

    @Override
    public void initWithOffers(List<Offer> offers) {
        this.offers = offers;
    }
}

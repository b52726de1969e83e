/*
 * Maps a rotation algorithm to a new offer list provider: WEIGHTED_RANDOM gets the weighted random
 * provider, and every other constant, plus any value not listed, gets the ordered list provider.
 */
package com.velteno.liboffers.session.offerlistprovider;

import com.velteno.liboffers.model.OfferConfig;

public class OfferListProviderFactory {
    public static OfferListProvider providerForRotationAlgorithm(OfferConfig.RotationAlgorithm rotationAlgorithm) {
        // A null argument throws NullPointerException here, as switching on a null enum does.
        switch (rotationAlgorithm) {
            case UNKNOWN:
                return new OrderedListOfferListProvider();

            case ORDERED_LIST:
                return new OrderedListOfferListProvider();

            case ROUND_ROBIN:
                return new OrderedListOfferListProvider();

            case COMPLETELY_RANDOM:
                return new OrderedListOfferListProvider();

            case WEIGHTED_RANDOM:
                return new WeightedRandomOfferListProvider();

            default:
                return new OrderedListOfferListProvider();
        }
    }
}

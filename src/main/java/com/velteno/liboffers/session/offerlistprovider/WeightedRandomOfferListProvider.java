package com.velteno.liboffers.session.offerlistprovider;

import com.velteno.liboffers.model.Offer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Returns the offers in a weighted random order, each exactly once; a higher weightedPriority
 * tends to place an offer earlier.
 */
public class WeightedRandomOfferListProvider implements OfferListProvider {
    private static final Random random = new Random();

    /**
     * A one-element list always gives index 0. Priorities are scaled by 10000 and truncated: null
     * gives 10000, 0.3 gives 3000, and anything below 0.05 is written back as 0.05 and gives 500.
     */
    private int pickWeightedIndex(List<Offer> source) {
        int offerIdx = 0;
        if (source.size() != 1) {
            int[] offerWeights = new int[source.size()];
            for (int i = 0; i < source.size(); i++) {
                Offer offer = source.get(i);

                if (offer.getWeightedPriority() != null) {
                    /* Priorities below 0.05 are raised to 0.05.
                    * Multiply up to give us 4 decimal places.
                    */
                    if (offer.getWeightedPriority() < 0.05) {
                        offer.setWeightedPriority(0.05);
                    }
                    offerWeights[i] = (int) (offer.getWeightedPriority() * 10000);
                } else {
                    offerWeights[i] = 10000;
                }
            }

            int totalWeight = 0;
            for (int i = 0; i < source.size(); i++) {
                totalWeight += offerWeights[i];
            }
            if (totalWeight <= 0) {
                throw new IllegalStateException("Total weight should always be > 0");
            }
            // Pick a random integer below the total weight
            int randNum = random.nextInt(totalWeight);
            // Walk the offers in order, subtracting each weight; the index at which
            // randNum drops below zero is the one picked.

            while (offerIdx < source.size() && randNum >= 0) {
                randNum -= offerWeights[offerIdx];
                offerIdx++;
            }

            // The walk ends one past the chosen offer. For example, weights [10000, 5000] and
            // randNum 12000 give 2000, then -3000, ending at 2, so offer 1 is picked.
            offerIdx--;
            // If we return out of bounds, there's something wrong.
            if (offerIdx >= source.size() || offerIdx <  0) {
                throw new IllegalStateException("Returned index must be within the bounds " +
                        "of the array [idx" + offerIdx + "][randNum" + randNum + "]");
            }
        }

        return offerIdx;
    }

    @Override
    public List<Offer> getOffers() {
        // Null or empty input gives an immutable empty list, never null.
        if (offers == null || offers.isEmpty()) {
            return Collections.emptyList();
        }

        int offerSize = offers.size();

        List<Offer> newList = new ArrayList<>(offerSize);
        // Draws repeatedly, adding the offer at each position the first time it comes up, until all
        // have been added.
        boolean[] added = new boolean[offerSize];
        while (newList.size() < offerSize) {
            int index = pickWeightedIndex(offers);
            if (!added[index]) {
                added[index] = true;
                newList.add(offers.get(index));
            }
        }

        if (newList.size() != offers.size()) {
            throw new IllegalStateException("Should have equal source and destination offer list length");
        }

        return newList;
    }

    private List<Offer> offers;
    @Override
    public void initWithOffers(List<Offer> offers) {
        // Stores the reference, so each getOffers call reorders whatever the list holds at that
        // moment.
        this.offers = offers;
    }
}

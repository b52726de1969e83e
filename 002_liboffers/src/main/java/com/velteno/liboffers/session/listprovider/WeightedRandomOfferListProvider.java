package com.velteno.liboffers.session.listprovider;

import com.velteno.liboffers.model.Offer;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Offers list provider that randomizes the list while keeping the bias
 * towards priority.
 *
 */
public class WeightedRandomOfferListProvider implements OfferListProvider {

    List<Offer> offers;
    /**
     * Shared by all instances of this provider.
     */
    static Random random = new Random();

    @Override
    public void initWithOffers(List<Offer> offers) {
        this.offers = offers;
    }

    @Override
    public List<Offer> getOffers() {
        if (offers != null && !offers.isEmpty()) {
            int max = offers.size();
            List<Offer> orderedOffers = new ArrayList<Offer>(max);
            boolean[] picked = new boolean[max];
            // Draws with replacement and redraws on a repeat; entries are matched by position, so
            // every slot fills even when two entries are equal.
            while (orderedOffers.size() < max) {
                int idx = pickWeightedIndex(offers);
                if (picked[idx]) {
                    //Already picked, draw again
                    continue;
                }
                picked[idx] = true;
                orderedOffers.add(offers.get(idx));
            }

            if (orderedOffers.size() != offers.size()) throw new IllegalStateException("Should have equal source and destination offer list length");

            return orderedOffers;
        }
        return new ArrayList<Offer>();
    }

    /**
     * A null priority counts as 1.0 (10000 units). Anything under 0.05 is raised to 0.05 (500
     * units) and written back to the offer. For example, priorities 0.5 and null give weights 5000
     * and 10000, total 15000.
     */
    int pickWeightedIndex(List<Offer> offers) {
        // One entry needs no draw.
        if (offers.size() == 1) {
            return 0;
        }
        int totalWeight = 0;

        int[] weightedIndexes = new int[offers.size()];
        int multiplicitive_factor = 10000; // Scales fractional weights to ints
        for (int i = 0; i < offers.size(); i++) {
            Offer offer = offers.get(i);
            if (offer.getWeightedPriority() != null) {
                if (offer.getWeightedPriority() < 0.05) {
                    //Clamp to a minimum weight
                    offer.setWeightedPriority(0.05);
                }
                weightedIndexes[i] = (int)(offer.getWeightedPriority() * multiplicitive_factor);
            } else {
                weightedIndexes[i] = multiplicitive_factor;
            }
        }

        for (int i = 0; i < offers.size(); i++) {
            totalWeight += weightedIndexes[i];
        }

        if (totalWeight <= 0) {
            throw new IllegalStateException("Total weight should always be > 0");
        }

        // nextInt(n) returns 0..n-1, so the draw lies in 0..totalWeight-1.
        int randNum = random.nextInt(totalWeight);

        int currentIdx = 0;
        //Subtract the magnitude of our ideal weight from the random number we generated. If this is a nice, high priority offer we should
        //dip below 0 a bit sooner and come back the appropriate number of times. If it is a nice low priority offer we will be above
        //0 for a good while.
        while (currentIdx < offers.size() && randNum >= 0) {
            randNum -= weightedIndexes[currentIdx];
            currentIdx++;
        }
        // The loop steps one past the entry that took randNum below zero.
        currentIdx--;

        if (currentIdx < offers.size() && currentIdx >= 0) {
            return currentIdx;
        } else {
            throw new IllegalStateException("Returned index must be within the bounds of the array [idx" + currentIdx + "][randNum" + randNum + "]");
        }
    }
}

package com.velteno.liboffers.session.assetlistprovider;

import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferImageData;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Returns an offer's image bundles in a weighted random order, each asset exactly once; assets
 * with a higher weight tend to come earlier.
 */
public class WeightedRandomAssetListProviderImpl implements AssetListProvider {
    private static final Random random = new Random();

    /**
     * Draws with replacement and keeps only the first draw of each asset, repeating until every
     * asset is placed. Sameness is decided by position in the source list.
     */
    private List<OfferImageData> pickUniqueAssets(List<OfferImageData> source) {
        int inputSize = source.size();
        List<OfferImageData> newList = new ArrayList<>(inputSize);
        boolean[] picked = new boolean[inputSize];

        while (newList.size() < inputSize) {
            int pickedIdx = pickWeightedIndex(source);
            if (!picked[pickedIdx]) {
                picked[pickedIdx] = true;
                newList.add(source.get(pickedIdx));
            }
        }

        if (source.size() != newList.size()) {
            throw new IllegalArgumentException("Should have equal source and dest asset list length");
        }

        return newList;
    }

    /**
     * A one-element list always gives index 0 without drawing. Weights are scaled by 10000 and
     * truncated to int: 0.25 gives 2500, a null weight gives 10000 (the same as 1.0), and anything
     * below 0.05 gives 500.
     */
    private int pickWeightedIndex(List<OfferImageData> assetList) {
        int assetIdx = 0;
        if (assetList.size() != 1) {
            int[] offerWeights = new int[assetList.size()];
            int weightIdx = 0;
            for (OfferImageData imageData : assetList) {
                Double offerWeightInt;
                if (imageData.getWeight() != null) {
                    /* Weights below 0.05 are raised to 0.05.
                     * Multiply up to give us 4 decimal places.
                     */
                    if (imageData.getWeight() < 0.05) {
                        // The raised value is written back into the asset, so later reads of its
                        // weight see 0.05.
                        imageData.setWeight(0.05);
                    }
                    offerWeightInt = imageData.getWeight() * 10000;
                } else {
                    offerWeightInt = 10000.0;
                }

                offerWeights[weightIdx++] = offerWeightInt.intValue();
            }

            int totalWeight = 0;
            for (int i = 0; i < assetList.size(); i++) {
                totalWeight += offerWeights[i];
            }

            if (totalWeight < 0) {
                throw new IllegalArgumentException("Total weight should always be > 0");
            }
            // Pick a random integer below the total weight
            int randNum = random.nextInt(totalWeight);
            // Walk the assets in order, subtracting each weight; the index at which
            // randNum drops below zero is the one picked.

            while (assetIdx < assetList.size() && randNum >= 0) {
                randNum = randNum - offerWeights[assetIdx];
                assetIdx++;
            }

            // The loop ends one past the asset that took randNum below zero. For example, weights
            // [2500, 10000] and randNum 3000 give 500, then -9500, ending at 2, so asset 1 is
            // picked.
            assetIdx--;
            // If we return out of bounds, there's something wrong.
            if (assetIdx >= assetList.size() || assetIdx < 0) {
                throw new IllegalArgumentException("Returned index must be within the bounds " +
                        "of the array [idx +" + assetIdx + "][randNum " + randNum + "]");
            }
        }

        return assetIdx;
    }

    @Override
    public List<OfferImageData> assetListFromOffer(Offer offer) {
        if (offer == null) {
            throw new IllegalArgumentException("Offer is invalid");
        }

        List<OfferImageData> imageBundle = offer.getImageBundles();
        // A null or empty bundle is returned as it is, so callers can receive null here.
        if (imageBundle == null || imageBundle.size() == 0) {
            return imageBundle;
        }

        return pickUniqueAssets(imageBundle);
    }
}

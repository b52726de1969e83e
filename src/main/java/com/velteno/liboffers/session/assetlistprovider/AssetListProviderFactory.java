package com.velteno.liboffers.session.assetlistprovider;

/**
 * The asset list provider for an offer: images picked at random by their weights.
 */
public final class AssetListProviderFactory {
    private AssetListProviderFactory() {
    }

    public static AssetListProvider assetListProviderForOffer() {
        return new WeightedRandomAssetListProviderImpl();
    }
}

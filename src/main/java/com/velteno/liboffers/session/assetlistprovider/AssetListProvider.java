package com.velteno.liboffers.session.assetlistprovider;

import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferImageData;

import java.util.List;

/**
 * Picks the images an offer shows.
 */
public interface AssetListProvider {
    List<OfferImageData> assetListFromOffer(Offer offer);
}

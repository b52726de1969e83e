/*
 * Holds one offer's settings and its image bundles, and serializes with Java serialization except
 * for the asset list provider. The raw type string is mapped to OfferType on each call. One cap
 * limits offerImageCount, offerImages and the imageLimit broadcast extra: the positive asset limit
 * or 3, never above the bundle count. imageDownloadedForUrl stores bytes in bundles with the
 * matching URL and broadcasts the change. offerImages and readyToDisplay then read bitmaps from
 * the capped bundles.
 */
package com.velteno.liboffers.model;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.content.LocalBroadcastManager;

import com.velteno.liboffers.session.assetlistprovider.AssetListProvider;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Offer
 * <p/>
 * Offers data bean
 * </p>
 */
public class Offer implements Serializable
{
    // CONSTANTS
    // =========

    private static final long serialVersionUID = -3656838681570812185L;
    private static final int DEFAULT_ASSET_LIMIT = 3;

    /**
     * Exact, case-sensitive values of the type field that getOfferType maps to the enum; any other
     * non-empty value maps to OFFER_TYPE_UNKNOWN.
     */
    private static final String OFFER_TYPE_HREF         = "weblink";
    private static final String OFFER_TYPE_INTERSTITIAL = "interstitial";
    private static final String OFFER_TYPE_GOOGLEPLAY   = "googleplay";
    private static final String OFFER_TYPE_AMAZON       = "amazon";
    private static final String OFFER_TYPE_SAMSUNG      = "samsung";

    public enum OfferType
    {
        /**
         * Returned for a non-empty type string that matches none of the known values, for example
         * "WebLink", because matching is case-sensitive.
         */
        OFFER_TYPE_UNKNOWN,
        OFFER_TYPE_HREF,
        OFFER_TYPE_INTERSTITIAL,
        OFFER_TYPE_GOOGLEPLAY,
        OFFER_TYPE_AMAZON,
        OFFER_TYPE_SAMSUNG

        ;
    }

    // PRIVATE METHODS
    // ===============

    private int maximumNumberOfImagesToDisplay() {
        // Takes assetLimit when it is positive, otherwise DEFAULT_ASSET_LIMIT, then lowers it to
        // the bundle count: a null limit with 5 bundles gives 3, a limit of 10 with 4 bundles
        // gives 4, and a limit of 0 with 2 bundles gives 2.
        return (Math.min((((assetLimit != null) && (assetLimit > 0)) ? assetLimit : DEFAULT_ASSET_LIMIT), imageBundles.size()));
    }

    // GETTERS
    // =======

    public String getAffiliateRedirectUrl() {
        return affiliateRedirectUrl;
    }

    public Integer getAssetLimit() {
        return assetLimit;
    }

    public AssetListProvider getAssetListProvider() {
        return assetListProvider;
    }

    public Boolean getEmbeddedWebView() {
        return embeddedWebView;
    }

    public String getHref() {
        return href;
    }

    public String getHtmlPackage() {
        return htmlPackage;
    }

    public Long getId() {
        return id;
    }

    public List<OfferImageData> getImageBundles() {
        return imageBundles;
    }

    public String getName() {
        return name;
    }

    public OfferType getOfferType() {
        // A null or empty type throws, while a non-empty unrecognised value yields
        // OFFER_TYPE_UNKNOWN.
        if (type == null || type.isEmpty()) {
            throw new IllegalStateException("No offer type set");
        }

        OfferType returnValue = OfferType.OFFER_TYPE_UNKNOWN;

        if (type.equals(OFFER_TYPE_HREF)) {
            returnValue = OfferType.OFFER_TYPE_HREF;
        }
        else if (type.equals(OFFER_TYPE_INTERSTITIAL)) {
            returnValue = OfferType.OFFER_TYPE_INTERSTITIAL;
        }
        else if (type.equals(OFFER_TYPE_GOOGLEPLAY)) {
            returnValue = OfferType.OFFER_TYPE_GOOGLEPLAY;
        }
        else if (type.equals(OFFER_TYPE_AMAZON)) {
            returnValue = OfferType.OFFER_TYPE_AMAZON;
        }
        else if (type.equals(OFFER_TYPE_SAMSUNG)) {
            returnValue = OfferType.OFFER_TYPE_SAMSUNG;
        }

        return (returnValue);
    }

    public String getSplitGroup() {
        return splitGroup;
    }

    public String getTargetBundleId() {
        return targetBundleId;
    }

    public String getTransitionType() {
        return transitionType;
    }

    public String getType() {
        return type;
    }

    public Double getWeightedPriority() {
        return weightedPriority;
    }

    public void imageDownloadedForUrl(final Context context, final byte[] bitmapBytes, String imageUrl) {
        // iterate over the image data list and inject the bytes to the corresponding element
        for (OfferImageData eachImageData : imageBundles) {
            // Every bundle with an equal URL gets the bytes, so one download fills duplicate URLs.
            // A URL that matches no bundle changes nothing, but the broadcast below is still sent.
            if (eachImageData.getImageUrl().compareTo(imageUrl) == 0) {
                eachImageData.setBitmapData(bitmapBytes);
            }
        }

        // let the world know this has changed...
        Intent imageUpdate = new Intent("offerimagesupdated");
        // The extras carry the offer id, the raw bytes of this image, and the cap from
        // maximumNumberOfImagesToDisplay as it stands once the bytes are stored.
        imageUpdate.putExtra("identifier", getId());
        imageUpdate.putExtra("image", bitmapBytes);
        imageUpdate.putExtra("imageLimit", maximumNumberOfImagesToDisplay());
        // Sent through LocalBroadcastManager, so only receivers registered in this app process for
        // the "offerimagesupdated" action get it.
        LocalBroadcastManager.getInstance(context).sendBroadcast(imageUpdate);
    }

    public int offerImageCount() {
        // Unlike offerImages, which answers an empty list, a missing image list here is an error.
        if (imageBundles == null) {
            throw (new IllegalStateException("Offer data doesn't have any images??"));
        }

        return (maximumNumberOfImagesToDisplay());
    }

    public String offerImageName(final int imageNumber) {
        // Indexes the full bundle list, not the capped one, and returns "unknown" when the list is
        // null or the index is at or beyond its size.
        return (((imageBundles != null) && (imageNumber < imageBundles.size())) ? imageBundles.get(imageNumber).getImageName() : "unknown");
    }

    public List<Bitmap> offerImages() {
        if (imageBundles == null) {
            // No bundles means nothing to show, so readyToDisplay reports false for this offer.
            return (Collections.emptyList());
        }

        final int imageLimit = maximumNumberOfImagesToDisplay();
        ArrayList<Bitmap> bitmaps = new ArrayList<>(imageLimit);

        // Only the first imageLimit bundles are examined. With a cap of 3, bundles 0 to 2 are read
        // even if bundle 3 already has a bitmap.
        for (int eachImage = 0; eachImage < imageLimit; ++eachImage) {
            Bitmap eachBitmap = imageBundles.get(eachImage).getBitmap();

            // Bundles with no bitmap yet are skipped, so the list can be shorter than the cap and
            // keeps bundle order without gaps.
            if (eachBitmap != null) {
                bitmaps.add(eachBitmap);
            }
        }

        return (bitmaps);
    }

    public boolean readyToDisplay() {
        // True as soon as at least one bundle within the display cap yields a bitmap; not every
        // capped image has to be present.
        List<Bitmap> images = offerImages();

        return ((images != null) && (!images.isEmpty()));
    }

    // SETTERS
    // =======

    public void setAffiliateRedirectUrl(final String affiliateRedirectUrl) {
        this.affiliateRedirectUrl = affiliateRedirectUrl;
    }

    public void setAssetLimit(final Integer assetLimit) {
        this.assetLimit = assetLimit;
    }

    public void setAssetListProvider(final AssetListProvider assetListProvider) {
        this.assetListProvider = assetListProvider;
    }

    public void setEmbeddedWebView(final Boolean embeddedWebView) {
        this.embeddedWebView = embeddedWebView;
    }

    public void setHref(final String href) {
        this.href = href;
    }

    public void setHtmlPackage(final String htmlPackage) {
        this.htmlPackage = htmlPackage;
    }

    public void setId(final Long id) {
        this.id = id;
    }

    public void setImageBundles(final List<OfferImageData> imageBundles) {
        this.imageBundles = imageBundles;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setSplitGroup(final String splitGroup) {
        this.splitGroup = splitGroup;
    }

    public void setTargetBundleId(final String targetBundleId) {
        this.targetBundleId = targetBundleId;
    }

    public void setTransitionType(final String transitionType) {
        this.transitionType = transitionType;
    }

    public void setType(final String type) {
        this.type = type;
    }

    public void setWeightedPriority(final Double weightedPriority) {
        this.weightedPriority = weightedPriority;
    }

    // OBJECT
    // ======

    @Override
    public String toString() {
        // @formatter:off
        return ("Offer{" +
                "name='" + name + '\'' +
                ", id=" + id +
                ", targetBundleId='" + targetBundleId + '\'' +
                ", href='" + href + '\'' +
                ", type='" + type + '\'' +
                ", htmlPackage='" + htmlPackage + '\'' +
                ", embeddedWebView=" + embeddedWebView +
                ", weightedPriority=" + weightedPriority +
                ", imageBundles=" + imageBundles +
                '}');
        // @formatter:on
    }

    // MEMBERS
    // =======

    private                   String                 affiliateRedirectUrl;
    /**
     * Upper bound on displayed images; null or non-positive values fall back to
     * DEFAULT_ASSET_LIMIT in maximumNumberOfImagesToDisplay.
     */
    private                   Integer                assetLimit;
    /**
     * Transient, so Java serialization does not write it and it is null on a deserialized offer
     * until setAssetListProvider is called again.
     */
    private transient         AssetListProvider      assetListProvider;
    private                   Boolean                embeddedWebView;
    private                   String                 href;
    private                   String                 htmlPackage;
    private                   Long                   id;
    /**
     * Bundle order decides which images fall inside the display cap.
     */
    private                   List<OfferImageData>   imageBundles;
    private                   String                 name;
    private                   String                 splitGroup;
    private                   String                 targetBundleId;
    private                   String                 transitionType;
    private                   String                 type;
    private                   Double                 weightedPriority;
}

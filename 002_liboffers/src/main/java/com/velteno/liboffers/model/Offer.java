/*
 * Holds one offer as read from JSON by Jackson, which skips fields the class does not declare, and
 * as kept through Java serialization. getOfferType maps the string field type to the OfferType
 * enum. bitmapData holds raw image bytes, which getPurgableBitmap decodes on demand, and
 * defaultExpiryDate gives the current time plus TTL_MILLIS. toString lists the descriptive fields
 * but leaves out bitmapData and weightedPriority.
 */
package com.velteno.liboffers.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.Serializable;
import java.util.Date;

import org.codegist.common.lang.ToStringBuilder;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Offer implements Serializable {

    private static final long serialVersionUID = -3656838681570812185L;

    private Long id;
    private String targetBundleId;
    private String href;
    private String image;
    private String type;
    private String htmlPackage;
    private String name;
    private String imageName;
    private Boolean embeddedWebView;

    /**
     * Raw encoded image bytes. While this is null, getPurgableBitmap returns null.
     */
    private byte[] bitmapData;
    private Double weightedPriority;

    public enum OfferType {
        OFFER_TYPE_UNKNOWN,
        OFFER_TYPE_HREF,
        OFFER_TYPE_INTERSTITIAL,
        OFFER_TYPE_GOOGLEPLAY,
        OFFER_TYPE_AMAZON,
        OFFER_TYPE_SAMSUNG
    }

    /**
     * 345600000 ms is 4 × 24 × 60 × 60 × 1000, the four days in the note. The value is read on
     * each defaultExpiryDate call, so changing it affects every later expiry.
     */
    public static Long TTL_MILLIS = 345600000l; // 4 days

    @Override
    public String toString() {
        ToStringBuilder stringBuilder = new ToStringBuilder(this)
                .append("name", name)
                .append("id", id)
                .append("bundle", targetBundleId)
                .append("href", href)
                .append("imagename", imageName)
                .append("image", image)
                .append("type", type)
                .append("html", htmlPackage)
                .append("webview", embeddedWebView);

        return stringBuilder.toString();
    }

    public Date defaultExpiryDate() {
        Date now = new Date();
        // Adds TTL_MILLIS to the current time, so a call made at noon yields noon four days later.
        now.setTime(now.getTime() + TTL_MILLIS);
        return now;
    }

    public OfferType getOfferType() {
        OfferType offerType = OfferType.OFFER_TYPE_UNKNOWN;
        // A missing or empty type is treated as an error, not as unknown.
        if (type == null || type.isEmpty()) {
            throw new IllegalStateException("No offer type set");
        }
        else if (type.equals("weblink")) {
            offerType = OfferType.OFFER_TYPE_HREF;
        }
        else if (type.equals("interstitial")) {
            offerType = OfferType.OFFER_TYPE_INTERSTITIAL;
        }
        else if (type.equals("googleplay")) {
            offerType = OfferType.OFFER_TYPE_GOOGLEPLAY;
        }
        else if (type.equals("amazon")) {
            offerType = OfferType.OFFER_TYPE_AMAZON;
        }
        else if (type.equals("samsung")) {
            offerType = OfferType.OFFER_TYPE_SAMSUNG;
        }
        // Matching is exact and case-sensitive, so a value such as "GooglePlay", or any unlisted
        // type, falls through to OFFER_TYPE_UNKNOWN.
        return offerType;
    }

    ///////////////////////////////////////////
    // Getters and setters
    ///////////////////////////////////////////
    public Long getId() {
        return id;
    }

    public String getTargetBundleId() {
        return targetBundleId;
    }

    public String getHref() {
        return href;
    }

    public String getImage() {
        return image;
    }

    public String getType() {
        return type;
    }

    public String getHtmlPackage() {
        return htmlPackage;
    }

    public String getName() {
        return name;
    }

    public String getImageName() {
        return imageName;
    }

    public Boolean getEmbeddedWebView() {
        return embeddedWebView;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setTargetBundleId(String targetBundleId) {
        this.targetBundleId = targetBundleId;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setHtmlPackage(String htmlPackage) {
        this.htmlPackage = htmlPackage;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public void setEmbeddedWebView(Boolean embeddedWebView) {
        this.embeddedWebView = embeddedWebView;
    }

    public byte[] getBitmapData() {
        return bitmapData;
    }

    public void setBitmapData(byte[] bitmapData) {
        this.bitmapData = bitmapData;
    }

    public Double getWeightedPriority() {
        return weightedPriority;
    }

    public void setWeightedPriority(Double weightedPriority) {
        this.weightedPriority = weightedPriority;
    }

    /**
     * Decodes bitmapData afresh on each call and returns null when there are no bytes.
     * BitmapFactory also returns null when the bytes cannot be decoded.
     */
    public Bitmap getPurgableBitmap() {
        Bitmap bitmap = null;
        if (bitmapData != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // inPurgeable asks for pixel memory the system may reclaim under memory pressure.
            // inInputShareable lets the decoder keep a reference to the input array instead of
            // copying it. The whole array is decoded, from offset 0 to its length.
            options.inPurgeable = true;
            options.inInputShareable = true;
            bitmap = BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length, options);
        }
        return bitmap;
    }
}

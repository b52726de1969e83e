/*
 * Describes one offer image to fetch, with a fixed offer id, source URL and name, plus a mutable
 * flag that threads can share.
 */
package com.velteno.liboffers.http;

import java.util.concurrent.atomic.AtomicBoolean;

/** Details of an offer image resource to download. */
public final class ImageDownloadResourceDetails {

    private final Long offerId;
    private final String imageUrl;
    private final String imageName;

    /** Whether this resource is being processed. */
    private final AtomicBoolean processing;

    public ImageDownloadResourceDetails(final Long offerId, final String imageUrl, final String imageName) {
        this.offerId = offerId;
        this.imageUrl = imageUrl;
        this.imageName = imageName;
        processing = new AtomicBoolean();
    }

    public String getImageName() {
        return imageName;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public Long getOfferId() {
        return offerId;
    }

    /**
     * Returns the same AtomicBoolean every time, starting false. A change made through it, for
     * example with compareAndSet, is therefore seen by every holder of this object.
     */
    public AtomicBoolean getProcessing() {
        return processing;
    }
}

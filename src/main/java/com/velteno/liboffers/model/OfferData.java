/*
 * Root of an offer set: pairs one OfferConfig with the list of offers, both starting non-null and
 * replaceable through the setters.
 */
package com.velteno.liboffers.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * OfferData.java
 * <p/>
 * Offer set root data bean
 * </p>
 */
public class OfferData implements Serializable
{
    private static final long serialVersionUID = -4897836351923843982L;

    // -------
    // public
    // -------

    public OfferConfig getOfferConfig() {
        return offerConfig;
    }

    public List<Offer> getOffers() {
        return offers;
    }

    public void setOfferConfig(OfferConfig offerConfig) {
        this.offerConfig = offerConfig;
    }

    public void setOffers(List<Offer> offers) {
        this.offers = offers;
    }

    @Override
    public String toString() {
        String returnText = "offerConfig: " + offerConfig;

        // A null or empty list prints "offers: none", and a carriage return joins the two parts.
        returnText += "\r" + ((offers != null) && (offers.size() > 0) ? "offers: " + Arrays.toString(offers.toArray()) : "offers: none");

        return (returnText);
    }

    // ----------
    // Members
    // ----------

    private List<Offer>  offers      = new ArrayList<>();
    /**
     * Starts as an empty config, so getOfferConfig answers non-null until a setter stores null.
     */
    private OfferConfig  offerConfig = new OfferConfig();
}

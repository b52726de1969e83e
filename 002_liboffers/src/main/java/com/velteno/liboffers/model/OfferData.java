/*
 * Groups the offer list with its OfferConfig into one object that Jackson fills from JSON,
 * skipping unknown fields, and that Java serialization can store.
 */
package com.velteno.liboffers.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class OfferData implements Serializable {

    private static final long serialVersionUID = -4897836351923843982L;

    private List<Offer> offers;
    private OfferConfig offerConfig;

    /**
     * Starts with an empty list and a blank config, so a new instance has neither field null. The
     * setters can still store null.
     */
    public OfferData() {
        offers = new ArrayList<Offer>();
        offerConfig = new OfferConfig();
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        // A null or empty list prints "offers: none". Otherwise Arrays.toString joins each Offer's
        // toString, and a carriage return separates the config from the offers.
        if (offers == null || offers.size() == 0) {
            stringBuilder
                    .append("offerConfig: ")
                    .append(offerConfig.toString())
                    .append("\r")
                    .append("offers: none");
        } else {
            stringBuilder
                    .append("offerConfig: ")
                    .append(offerConfig.toString())
                    .append("\r")
                    .append("offers: ")
                    .append(Arrays.toString(offers.toArray()));
        }
        return stringBuilder.toString();
    }


    ///////////////////////////////////////////
    // Getters and setters
    ///////////////////////////////////////////
    public List<Offer> getOffers() {
        return offers;
    }

    public void setOffers(List<Offer> offers) {
        this.offers = offers;
    }

    public OfferConfig getOfferConfig() {
        return offerConfig;
    }

    public void setOfferConfig(OfferConfig offerConfig) {
        this.offerConfig = offerConfig;
    }
}

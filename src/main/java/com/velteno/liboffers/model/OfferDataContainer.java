package com.velteno.liboffers.model;

/**
 * The offer feed's JSON: its offers and config under "data".
 */
public class OfferDataContainer {
    private OfferData data;

    public OfferData getData() {
        return data;
    }

    @Override
    public String toString() {
        return "OfferDataContainer[" + data + "]";
    }
}

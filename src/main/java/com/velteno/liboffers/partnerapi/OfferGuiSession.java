package com.velteno.liboffers.partnerapi;

import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;

import java.util.ArrayList;
import java.util.HashMap;

public interface OfferGuiSession {

    /*
     * Indicates if the main session has any offer data available at all
     *
     * @return `true` if offers have been downloaded, `false` otherwise
     */
    public boolean offerDataAvailable();

    /*
     * Indicates the number of new offers available to be displayed
     *
     * @return number of new offers that could be displayed
     */
    public int remainingNewOffersToDisplay();

    // Checks if the offer has previously been displayed
    public boolean hasOfferBeenDisplayed(String offerId);

    /*
     * Helper method that returns an 'Offer' object that has not been displayed
     *
     * @return a new (non-displayed ) offer, or nil if displayedOffers covers currently-available offers
     */
    public Offer nextOfferDataFromListUsingFilter(ArrayList<String> displayedOffers);

    /*
     * Helper method which tells us if we have N non-displayed offers available right now
     *
     * @param count The number of offers we want to test, ie. 'do we have this number of non-displayed offers available?'
     * @param displayedOffers Array of offer IDs that we don't want to consider during the calculation.
     * @return YES if ('count' or more non-displayed offers are available), NO otherwise.
     */
    public boolean areOffersWithCountReadyInOrder(Integer count, ArrayList<String> displayedOffers);

    // Return the current offer configuration info
    public OfferConfig getOfferConfig();

    /*
     * Activates an offer based on its type
     *
     * @param data The offer's "index" and "iconIndex"
     */
    public void activateOfferWithData(Offer offer, HashMap<String, Object> data);

    // Tells the session that the offer's bubble has been released
    public void offerWasReleasedWithData(Offer offer, HashMap<String, Object> data);
}

package com.velteno.liboffers.session;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.telemetry.AnalyticsPoster;
import com.velteno.liboffers.utils.OffersLog;
import com.googlecode.androidannotations.annotations.EBean;
import com.googlecode.androidannotations.annotations.RootContext;

import java.util.HashMap;

@EBean
public class OfferActivationHandlerImpl implements OfferActivationHandler {

    private AnalyticsPoster analyticsPoster;

    @RootContext
    Context context;

    private void openGooglePlayOffer(Offer offer, HashMap<String, Object> activationData) {
        try {
            // First attempt to deep-link direct to Google Play app to launch ASAP
            openExternalUrl("market://details?id=" + offer.getTargetBundleId());
        } catch (ActivityNotFoundException anfe) {
            // Failing that, open in the web browser and let how ever handle it handle it
            openExternalUrl("http://play.google.com/store/apps/details?id=" + offer.getTargetBundleId());
        }

        if (analyticsPoster != null) {
            // FIXME, what should default index be?
            Integer index = activationData.containsKey("index") ? (Integer) activationData.get("index") : Integer.valueOf(0);

            analyticsPoster.logAppstoreOpenEventForOffer(offer, index);
        }
    }

    private void openAmazonOffer(Offer offer, HashMap<String, Object> activationData) {
        try {
            // First attempt to deep-link direct to Amazon app to launch ASAP
            openExternalUrl("amzn://apps/android?p=" + offer.getTargetBundleId());
        } catch (ActivityNotFoundException anfe) {
            // Failing that, open in the web browser and let how ever handle it handle it
            openExternalUrl("http://www.amazon.com/gp/mas/dl/android?p=" + offer.getTargetBundleId());
        }

        if (analyticsPoster != null) {
            // FIXME, what should default index be?
            Integer index = activationData.containsKey("index") ? (Integer) activationData.get("index") : Integer.valueOf(0);

            analyticsPoster.logAppstoreOpenEventForOffer(offer, index);
        }
    }

    private void openExternalUrl(String url) {
        OffersLog.d("Offers", "Opening external URL: " + url);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private void openHrefOffer(Offer offer, HashMap<String, Object> activationData) {
        String url = offer.getHref();

        if (url == null || url.isEmpty()) {
            throw new IllegalArgumentException("Invalid url specified for openURL");
        }

        // Allow URLs to have a different protocol prefix replaced
        String targetUrl = url.replaceAll("crystal-http", "http");

        // The "offers-http" prefix is mapped to http as well
        targetUrl = targetUrl.replaceAll("offers-http", "http");

        openExternalUrl(targetUrl);

        if (analyticsPoster != null) {
            // FIXME, what should default index be?
            Integer index = activationData.containsKey("index") ? (Integer) activationData.get("index") : Integer.valueOf(0);

            analyticsPoster.logWebpageOpenEventForOffer(offer, index);
        }
    }

    /*
     * Activate the given offer, taken from the offer list
     *
     * @param activationData Extra activation info, such as the index of the offer
     */
    public void activateOffer(Offer offer, HashMap<String, Object> activationData) {
        try {
            switch (offer.getOfferType()) {
                case OFFER_TYPE_GOOGLEPLAY:
                    openGooglePlayOffer(offer, activationData);
                    break;
                case OFFER_TYPE_AMAZON:
                    openAmazonOffer(offer, activationData);
                    break;
                case OFFER_TYPE_HREF:
                    openHrefOffer(offer, activationData);
                    break;
                default:
                    break;
            }
        } catch (Throwable t) {
            OffersLog.e("OfferActivationHandlerImpl", "Failed to activate offer - " + offer);
            OffersLog.e("OfferActivationHandlerImpl", "Error: " + t.getLocalizedMessage());
        }
    }

    /*
     * Method to ask a container if a non-custom dialog is required for an offer when it is activated.
     * Depending on the type of offer, we may need to show certain modal dialogs
     * before activating the offer and linking off-screen. This method sepcifies these cases and returns
     * the appropriate type of dialog to use.
     *
     @ return A 'DialogType' enum indicating the type of non-custom dialog needed for certain offer types
     */
    public DialogType isDialogRequiredForOffer(Offer offer) {
        // Look for HTTP offers and see if we need to display a 'open URL' dialog
        // First, need to make sure it is an HREF offer...
        if (offer.getOfferType() == Offer.OfferType.OFFER_TYPE_HREF && offer.getHref() != null) {
            // ...then look at the HREF url is HTTP, HTTPS or a variation on that theme
            if (offer.getHref().startsWith("crystal-http") || offer.getHref().startsWith("offers-http") || offer.getHref().startsWith("http")) {
                return DialogType.DIALOG_TYPE_OPEN_URL;
            }
        }

        return DialogType.DIALOG_TYPE_NOT_REQUIRED;
    }

    @Override
    public void setAnalyticsPoster(AnalyticsPoster analyticsPoster) {
        this.analyticsPoster = analyticsPoster;
    }
}

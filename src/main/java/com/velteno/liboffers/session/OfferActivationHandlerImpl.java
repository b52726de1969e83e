/*
 * Opens an offer's destination by firing an ACTION_VIEW intent from the injected root context,
 * with the target chosen by the offer's type. activateOffer sends each offer to an opener for its
 * type. The store openers try an app-scheme URL first and fall back to a web URL when no activity
 * handles it, then log an app-store-open event. The href opener rewrites its custom prefixes
 * before opening and logs a webpage-open event. Events are logged only after setAnalyticsPoster
 * has supplied a poster.
 */
package com.velteno.liboffers.session;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.telemetry.AnalyticsPoster;
import com.velteno.liboffers.utils.OffersLog;

import java.util.HashMap;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

/**
 * Class to activate Offers
 */
@EBean
public class OfferActivationHandlerImpl implements OfferActivationHandler {

    /**
     * Null until setAnalyticsPoster is called; while it is null, each opener skips logging.
     */
    private AnalyticsPoster analyticsPoster;
    @RootContext
    Context context;

    private void openGooglePlayOffer(Offer offer, HashMap<String, Object> indexPayload) {

        // Open the store page in the market app if installed, otherwise in the browser
        try {
            // If no installed app handles the market scheme, startActivity throws
            // ActivityNotFoundException, and the web URL below is opened instead.
            openExternalUrl("market://details?id=" + offer.getTargetBundleId());
        } catch (ActivityNotFoundException e) {

            openExternalUrl("http://play.google.com/store/apps/details?id=" +
                offer.getTargetBundleId());
        }
        if (null != analyticsPoster) {
            analyticsPoster.logAppstoreOpenEventForOffer(offer, indexPayload);
        }
    }

    private void openExternalUrl(String url) {
        OffersLog.d("Offers", "Opening external URL: " + url);
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        // The root context need not be an Activity, and starting an activity from any other
        // context needs a new task.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The ActivityNotFoundException thrown here when nothing handles the URL is what the store
        // openers catch to fall back.
        context.startActivity(i);
    }


    private void openAmazonOffer(Offer offer, HashMap<String, Object> indexPayload) {

        // Open the store page in the Amazon app if installed, otherwise in the browser
        try {

            openExternalUrl("amzn://apps/android?p=" + offer.getTargetBundleId());
        } catch (ActivityNotFoundException e) {
            openExternalUrl(
                "http://www.amazon.com/gp/mas/dl/android?p=" + offer.getTargetBundleId());
        }
        if (null != analyticsPoster) {
            analyticsPoster.logAppstoreOpenEventForOffer(offer, indexPayload);
        }
    }

    private void openHrefOffer(Offer offer, HashMap<String, Object> payload){

        String url = offer.getHref();

        // activateOffer catches this exception and logs it, so nothing opens for such an offer.
        if (null == url || url.isEmpty()){
            throw new IllegalArgumentException("Invalid url specified for openURL");
        }

        url = url.replaceAll("crystal-http", "http");
        url = url.replaceAll("offers-http", "http");

        openExternalUrl(url);

        if (null != analyticsPoster) {

            // Only the index is forwarded, and it defaults to 0 when absent. A non-Integer value
            // throws ClassCastException after the URL has already opened.
            Integer index =  0 ;
            if (payload.containsKey("index"))
            {
                index = (Integer) payload.get("index");
            }

            HashMap<String, Object> indexPayload = new HashMap<String, Object>();
            indexPayload.put("index", index);

            analyticsPoster.logWebpageOpenEventForOffer(offer, indexPayload);
        }
    }

    @Override
    public void activateOffer(Offer offer, HashMap<String, Object> payload) {

        // Any Throwable is logged rather than propagated, including the NullPointerException from
        // switching on a null offer type.
        try {
            Offer.OfferType offerType =  offer.getOfferType();
            switch (offerType){

                case OFFER_TYPE_GOOGLEPLAY:
                    openGooglePlayOffer(offer, payload);
                break;

                case OFFER_TYPE_AMAZON:
                    openAmazonOffer(offer, payload);
                break;

                case OFFER_TYPE_HREF:
                    openHrefOffer(offer, payload);
                break;

                // Any other offer type opens nothing and logs nothing.
                default:
                break;

            }
        } catch (Throwable e)
        {
            OffersLog.e("OfferActivationHandlerImpl","Failed to activate offer - " + offer + " with error: " + e);

        }



    }

    @Override
    public DialogType isDialogRequiredForOffer(Offer offer) {

        if (offer.getOfferType() == Offer.OfferType.OFFER_TYPE_HREF && offer.getHref() != null){

            // "https" also matches the "http" prefix.
            if (offer.getHref().startsWith("crystal-http") ||
                            offer.getHref().startsWith("offers-http") ||
                            offer.getHref().startsWith("http"))
            {
                return DialogType.DIALOG_TYPE_OPEN_URL;

            }
        }

        // If not handled above, we have no special dialog required.
        return DialogType.DIALOG_TYPE_NOT_REQUIRED;
    }

    @Override
    public void setAnalyticsPoster(AnalyticsPoster analytics) {
        analyticsPoster = analytics;
    }
}

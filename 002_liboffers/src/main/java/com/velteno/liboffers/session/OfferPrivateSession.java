package com.velteno.liboffers.session;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.OfferSessionListener;
import com.velteno.liboffers.http.Cache;
import com.velteno.liboffers.http.OfferDownloadController;
import com.velteno.liboffers.http.OfferDownloadControllerImpl;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;
import com.velteno.liboffers.partnerapi.OfferGuiSession;
import com.velteno.liboffers.partnerapi.OfferGuiTelemetryHandler;
import com.velteno.liboffers.telemetry.AnalyticsPostController;
import com.velteno.liboffers.utils.AnnotationUtils;
import com.velteno.liboffers.utils.AnnotationsClosedown;
import com.velteno.liboffers.utils.OffersLog;
import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.Bean;
import com.googlecode.androidannotations.annotations.EBean;
import com.googlecode.androidannotations.annotations.UiThread;
import com.googlecode.androidannotations.api.Scope;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;

/*
 * Private interface for the Offers Session Singleton that is exposed (via it's delegate interface) to the Offers GUI object,
 * allowing it to todo whatever is needed, internaly to the session more easily than if this API was publicly exposed.
 */
@EBean(scope = Scope.Singleton)
public class OfferPrivateSession implements OfferDownloadController.OfferDownloadControllerListener, OfferGuiSession, OfferGUIControllerDelegate, AnnotationsClosedown {

    @Bean(OfferDownloadControllerImpl.class)
    OfferDownloadController downloadController;

    @Bean(OfferActivationHandlerImpl.class)
    OfferActivationHandler activationHandler;

    @Bean
    Cache cache;

    @Bean
    AnalyticsPostController analyticsPostController;

    private Context context;

    private OfferGUIController guiController;
    private OfferSessionListener sessionListener;

    // Internal state / status values
    private List<Offer> offers;
    private List<String> displayedOfferIds;
    private String theme;
    private Offer pendingOffer;
    private HashMap<String, Object> pendingActivationData;
    private Activity activity;

    private Timer activationTimer;

    // Background Layer receiver
    private BackgroundLayerReceiver backgroundReceiver = null;

    private class BackgroundLayerReceiver extends BroadcastReceiver {

        private OfferPrivateSession owner;
        private Context context;

        public BackgroundLayerReceiver(OfferPrivateSession owner, Context context) {
            this.owner = owner;
            this.context = context;

            LocalBroadcastManager.getInstance(context).registerReceiver(this, new IntentFilter("offerBackgroundLayerActive"));
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("offerBackgroundLayerActive")) {
                owner.offerBackgroundChanged(intent);
            }
        }

        public void unregister() {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);

            owner = null;
        }
    }

    public OfferPrivateSession(Context ctx) {
        super();

        pendingOffer = null;
        pendingActivationData = null;
        activity = null;
        activationTimer = null;

        context = ctx;
    }

    public void offerBackgroundChanged(Intent intent) {
        Boolean active = intent.getBooleanExtra("active", false);

        if (active == true) {
            sessionListener.offersReleased();
        } else {
            sessionListener.offersClosed();
        }
    }

    public void init(OfferSessionListener listener, String theme, OfferSession.StoreType storeType) {
        offers = new ArrayList<Offer>(10);
        displayedOfferIds = new ArrayList<String>(10);
        this.theme = theme;

        sessionListener = listener;
        guiController = new OfferGUIController(this);

        // Setup broadcast layer receiver
        backgroundReceiver = new BackgroundLayerReceiver(this, context);

        // First kill of any expired cache items
        cache.clearCacheOfAllItemsExpiringBefore(new Date());

        // Start downloading the content of the offers
        String server = null;
        try {
            server = URLDecoder.decode("http%3A%2F%2Foffers-server.example", "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (server == null || server.length() == 0) {
            // If an invalid server is specified, use the default
            server = "http://offers-server.example";
        }

        downloadController.startDownload(server, storeType, this);

        OffersLog.publicAPI("Offers", "*** [Offers] v2.3 build 417 (release) ***");
    }

    /*
     * Close / deactivate the entire offers session. Useful to call to facilitate orderly shutdown if the session needs to be
     * stopped on demand (such as when a user logs out, or the UA no longer needs to show offers)
     */
    public void closeSession() {
        // Deactivate the GUI if its active
        deactivateUI();

        // Clear out various properties
        offers.clear();
        offers = null;
        displayedOfferIds.clear();
        displayedOfferIds = null;
        theme = null;
        sessionListener = null;
        guiController = null;

        backgroundReceiver.unregister();
        backgroundReceiver = null;
    }

    /*
     * Activates the Offers GUI over the given activity, unless it is already active or pending activation.
     */
    public void activateUIOverActivity(Activity activity, OfferSession.OffersCorner offersCornerType, OfferSession.OffersFrameInterval frameInterval) {
        if (activity == null) {
            throw new IllegalArgumentException("Invalid activity specified");
        }

        this.activity = activity;

        // First check if the UI is already active
        if (isUIActive() == true) {
            OffersLog.d("Offers", "UI already active");
            return;
        }

        // Check if the UI is pending already ready to activate
        if (activationTimer != null) {
            OffersLog.d("Offers", "UI activation timer already active");
            return;
        }

        HashMap<String, Object> data = new HashMap<String, Object>(2);
        data.put("activity", activity);
        data.put("corner", offersCornerType);
        data.put("frameinterval", frameInterval);

        showUiIfPossible(data);
    }

    private void showUiIfPossible(HashMap<String, Object> data) {
        if (isUiSupported() == false) {
            skipUiActivation(data);
        } else {
            showUiFromData(data);
        }
    }

    private boolean isUiSupported() {
        return true;
    }

    // Skip over activation of the UI
    private void skipUiActivation(HashMap<String, Object> data) {
    }

    private void clearPendingActivation() {
    }

    private void showUiFromData(HashMap<String, Object> data) {
        Activity activity = (Activity)data.get("activity");
        OfferSession.OffersCorner corner = (OfferSession.OffersCorner)data.get("corner");
        OfferSession.OffersFrameInterval frameInterval = (OfferSession.OffersFrameInterval)data.get("frameinterval");

        OfferConfig config = downloadController.getCurrentOfferConfig();
        OfferGuiTelemetryHandler telemetryHandler = analyticsPostController.getOfferGuiTelemetryHandler();

        guiController.setFrameInterval(frameInterval);

        guiController.activateUIOverActivity(activity, config, theme, corner, this, telemetryHandler);
    }

    public void deactivateUI() {
        activity = null;
        clearPendingActivation();

        // First check if the UI is not active
        if (!isUIActive()) {
            OffersLog.d("Offers", "UI already inactive");
            return;
        }

        guiController.deactivateUI(false);
    }

    /*
     * Simple flag that indicates if the UI is currently active and visible or not
     *
     * @return `true` if the UI is currently on screen, `false` otherwise
     */
    public boolean isUIActive() {
        if (activationTimer != null) {
            return true;
        }

        return guiController.isUIActive();
    }

    public void onSaveInstanceState(Activity activity, Bundle outState) {
        OffersLog.d("Offers", "onSaveInstanceState");
        guiController.onSaveInstanceState(activity, outState);
    }

    public void onRestoreInstanceState(Activity activity, Bundle savedInstanceState) {
        OffersLog.d("Offers", "onRestoreInstanceState");

        // If UI was active, forward onwards the 'restore instance state' operation as
        // the GUI controller expects it when it becomes active
        if (!savedInstanceState.containsKey("offerUIWasActive")) {
            return;
        }

        OffersLog.d("Offers", "UI was active.  Restoring....");
        guiController.onRestoreInstanceState(activity, savedInstanceState);
    }

    public void onConfigurationChanged(Activity activity, Configuration newConfig) {
        OffersLog.d("Offers", "onConfigurationChanged");
        guiController.onConfigurationChanged(activity, newConfig);
    }

    public void onPause() {
        guiController.onPause();
    }

    public void onResume() {
        guiController.onResume();
    }

    public boolean offerDataAvailable() {
        return offers.size() > 0;
    }

    public int remainingNewOffersToDisplay() {
        if (offers == null || offers.size() <= 0) {
            return 0;
        }

        int nonDisplayedOffers = 0;

        for (Offer offer : offers) {
            boolean found = false;

            for (String displayedId : displayedOfferIds) {
                if (displayedId.equals(offer.getId())) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                nonDisplayedOffers++;
            }
        }

        return nonDisplayedOffers;
    }

    public void addOfferToDisplayedList(String offerId) {
        if (offerId == null || offerId.isEmpty()) {
            throw new IllegalArgumentException("Invalid offer Id specified when adding offer to the displayed list");
        }

        displayedOfferIds.add(offerId);
    }

    public boolean hasOfferBeenDisplayed(String offerId) {
        if (offerId == null || offerId.isEmpty()) {
            throw new IllegalArgumentException("Invalid offerId supplied");
        }

        return displayedOfferIds.contains(offerId);
    }

    // Return the offers that have not been displayed from the complete list
    private List<Offer> offersNotDisplayed(List<String> displayedOffers) {
        if (displayedOffers == null) {
            throw new IllegalArgumentException("Null displayedOffers");
        }

        List<Offer> filteredOffers = new ArrayList<Offer>(offers);

        if (displayedOffers.size() == 0) {
            return filteredOffers;
        }

        Iterator<Offer> iter = filteredOffers.iterator();
        while (iter.hasNext()) {
            String offerId = iter.next().getId().toString();

            if (displayedOffers.contains(offerId)) {
                iter.remove();
            }
        }

        return filteredOffers;
    }

    public Offer nextOfferDataFromListUsingFilter(ArrayList<String> displayedOffers) {
        List<Offer> filteredOffers = offersNotDisplayed(displayedOffers);

        if (filteredOffers.size() > 0) {
            return filteredOffers.get(0);
        }

        return null;
    }

    public boolean areOffersWithCountReadyInOrder(Integer count, ArrayList<String> displayedOffers) {
        if (count == 0) {
            return false;
        }

        List<Offer> filteredOffers = offersNotDisplayed(displayedOffers);

        if (filteredOffers.size() >= count) {
            return true;
        }

        return false;
    }

    public OfferConfig getOfferConfig() {
        if (downloadController != null) {
            return downloadController.getCurrentOfferConfig();
        }

        return null;
    }

    /*
     * OfferDownloadControllerListener implementation
     */

    // Called when the download mechanism fails to download the offer config
    public void OfferDownloadControllerFailed(String error) {
    }

    // Called when the config is downloaded
    public void OfferDataUpdatedWithConfig(OfferConfig config) {
        try {
            if (config != null) {
                // Tell the telemetry handler about the config for this session
                if (analyticsPostController != null) {
                    analyticsPostController.offerConfigUpdated(config);

                    // Post a new session open event
                    analyticsPostController.getAnalyticsPoster().logSessionStartEvent();

                    // Now the analytics controller is in place, set it up on the activation handler  as well
                    activationHandler.setAnalyticsPoster(analyticsPostController.getAnalyticsPoster());
                }
            }

            this.guiController.offerDataUpdatedWithConfig(config);
        } catch (Throwable e) {
            OffersLog.w("Offers", "Exception occurred in OfferDataUpdatedWithConfig: " + e);
            e.printStackTrace();
        }
    }

    // Called when an individual offer has been downloaded from the network / cache as appropriate
    public void OfferDownloaded(Offer offer) {
        if (offers != null) {
            offers.add(offer);
        }
    }

    @Background
    void displayActivationDialog(OfferActivationHandler.DialogType dialogType, Offer offer, HashMap<String, Object> activationData) {
        doDisplayActivationDialog(activity, dialogType, offer, activationData);
    }

    @UiThread
    void doDisplayActivationDialog(final Activity localActivity, OfferActivationHandler.DialogType dialogType, final Offer offer, final HashMap<String, Object> activationData) {
        if (offer == null) {
            throw new IllegalArgumentException("No offer to display after dialog");
        }

        if (activity == null) {
            throw new IllegalStateException("No activity saved for dialog");
        }

        if (dialogType != OfferActivationHandler.DialogType.DIALOG_TYPE_OPEN_URL) {
            throw new IllegalArgumentException("Only URL dialog type supported");
        }

        // Save off the offer object, so we can present it shortly
        pendingOffer = offer;

        // Save the offer activation data
        pendingActivationData = activationData;

        // Display the native alert dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(localActivity);

        if (dialogType == OfferActivationHandler.DialogType.DIALOG_TYPE_OPEN_URL) {
            builder.setCancelable(true)
                    .setTitle("Open Web Page")
                    .setMessage("You are about to leave the game to view an offer in the web browser. Would you like to proceed?")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            activationHandler.activateOffer(pendingOffer, pendingActivationData);
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                        }
                    });
        }

        AlertDialog alert = builder.create();

        OffersLog.d("Offers", "Showing activation dialog");

        alert.show();
    }

    /*
     * Method that causes the offer domain (provided by the offers session) to activate a given offer
     *
     * @param index The index number of the offer that should be activated
     */
    public void activateOfferWithIndex(Offer offer, Integer index) throws IllegalArgumentException {
        if (index == null || index < 0) {
            throw new IllegalArgumentException("Invalid index specified for offer");
        }

        HashMap<String, Object> activationData = new HashMap<String, Object>(1);
        activationData.put("index", index);

        OffersLog.d("Offers", "Offer activated with [type " + offer.getType() + "][idx " + index.toString() + "]");

        OfferActivationHandler.DialogType dialogType = activationHandler.isDialogRequiredForOffer(offer);

        if (dialogType != OfferActivationHandler.DialogType.DIALOG_TYPE_NOT_REQUIRED) {
            displayActivationDialog(dialogType, offer, activationData);
        } else {
            activationHandler.activateOffer(offer, activationData);
        }
    }

    /*
     * Implementation of the 'AnnotationsClosedown' interface
     */
    public void annotationsClosedown() {
        AnnotationUtils.releaseStaticPropertiesForAnnotatedObject(this, OfferPrivateSession_.class);
    }

    // OfferGUIControllerDelegate methods
    public void guiControllerWillTakeOverScreen() {
        sessionListener.pauseDrawing();
    }

    public void guiControllerWillResignScreen() {
        sessionListener.restartDrawing();
    }

}

/*
 * Owns at most one OfferGui at a time; a non-null gui field is what isUIActive reports.
 * activateUIOverActivity creates and starts the GUI, and deactivateUI or the deactivateUIComplete
 * callback drops it. Frame interval and update method are kept here whether or not a GUI exists.
 * Lifecycle and config calls reach the GUI only while it exists. Offer queries and activations
 * from the GUI are passed straight to the OfferGuiSession given at construction.
 */
package com.velteno.liboffers.session;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.gui.OfferGuiImpl;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;
import com.velteno.liboffers.partnerapi.OfferGui;
import com.velteno.liboffers.partnerapi.OfferGuiDeactivateListener;
import com.velteno.liboffers.partnerapi.OfferGuiSession;
import com.velteno.liboffers.partnerapi.OfferGuiTelemetryHandler;
import com.velteno.liboffers.utils.OffersLog;

import java.util.ArrayList;

public class OfferGUIController implements OfferGuiDeactivateListener, OfferGuiSession {
    /*
     * Provides an interface for controlling the GUI aspects of the Offers system
     */
    private OfferGuiSession sessionHandler;
    private OfferGUIControllerDelegate delegate;
    private OfferGui gui;
    private OfferConfig config;
    /**
     * Passed to startDrawingOverActivity when a GUI is created, so a value set while no GUI exists
     * still takes effect on the next activation.
     */
    private OfferSession.OffersFrameInterval currentFrameInterval;
    /**
     * Unlike the frame interval, this is not handed to a newly created GUI; it only reaches an
     * existing GUI through setUpdateMethod.
     */
    private OfferSession.OffersUpdateMethod currentUpdateMethod;

    public OfferGUIController(OfferGuiSession sessionHandler) {
        this.sessionHandler = sessionHandler;
        this.currentFrameInterval = OfferSession.OffersFrameInterval.OFFERS_FRAME_INTERVAL_LOW;
        this.currentUpdateMethod = OfferSession.OffersUpdateMethod.TIMER;
    }

    /**
     * The GUI itself calls back into this controller, both as its OfferGuiSession and as its
     * deactivate listener.
     */
    public void activateUIOverActivity(Activity activity, OfferConfig offerConfig, String theme, OfferSession.OffersCorner offersCorner, OfferGUIControllerDelegate delegate, OfferGuiTelemetryHandler telemetryHandler) {
        this.delegate = delegate;
        this.config = offerConfig;
        // A second call while a GUI exists keeps that GUI but still replaces the delegate and
        // config above.
        if (gui == null) {
            try {
                // The GUI gets the application context, while drawing happens over the given
                // activity.
                gui = new OfferGuiImpl(activity.getApplicationContext());
                gui.initialise(offerConfig, theme, this, telemetryHandler);
                gui.startDrawingOverActivity(activity, offersCorner, currentFrameInterval);
            } catch (Throwable t) {
                OffersLog.e("OfferGUIController", "Failed to create Offers GUI");
                t.printStackTrace();
                gui = null;
                this.delegate = null;
                config = null;
            }
        }
    }

    public void deactivateUI(boolean immediately) {
        if (immediately) {
            deactivateUIComplete();
        } else {
            // Relies on gui being non-null; OfferPrivateSession checks isUIActive before calling
            // with false. The GUI later calls deactivateUIComplete on this listener, and until
            // then isUIActive stays true.
            gui.deactivateUiWithListener(this);
        }
    }

    // OfferGuiDeactivateListener implementation
    public void deactivateUIComplete() {
        OffersLog.d("OfferGUIController", "GUI deactivation transition complete");
        // Clearing the reference is what ends the active state; there is no other flag.
        gui = null;
    }

    public boolean isUIActive() {
        return gui != null;
    }

    // Methods relating to the update detail of the GUI
    public OfferSession.OffersFrameInterval frameInterval() {
        return currentFrameInterval;
    }

    public void setFrameInterval(OfferSession.OffersFrameInterval frameInterval) {
        if (gui != null) {
            gui.setFrameInterval(frameInterval);
        }
        // Stored after forwarding, and also when no GUI exists, so frameInterval always returns
        // the last value set.
        this.currentFrameInterval = frameInterval;
    }

    public OfferSession.OffersUpdateMethod updateMethod() {
        return currentUpdateMethod;
    }

    public void setUpdateMethod(OfferSession.OffersUpdateMethod updateMethod) {
        if (gui != null) {
            gui.setUpdateMethod(updateMethod);
        }
        this.currentUpdateMethod = updateMethod;
    }

    // Passthrough methods
    public void offerDataUpdatedWithConfig(OfferConfig offerConfig) {
        if (gui != null) {
            gui.offerDataUpdatedWithConfig(offerConfig);
        }
    }

    // Methods relating to the lifecycle of the parent activity
    public void onConfigurationChanged(Activity activity, Configuration newConfig) {
        OffersLog.d("Offers", "onConfigurationChanged");
        if (gui != null) {
            gui.onConfigurationChanged(activity, newConfig);
        }
    }

    public void onRestoreInstanceState(Activity activity, Bundle savedInstanceState) {
    }

    public void onSaveInstanceState(Activity activity, Bundle outState) {
        OffersLog.d("Offers", "onSaveInstanceState");

        // Only writes the key when a GUI exists, so an absent key means the UI was inactive;
        // OfferPrivateSession.onRestoreInstanceState tests for exactly this key.
        if (gui != null) {
            // Save state about the ui being active or not, and ask the GUI to store state info
            outState.putBoolean("offerUIWasActive", true);
            gui.onSaveInstanceState(activity, outState);
        }
    }

    public void onPause() {
        if (gui != null) {
            gui.onPause();
        }
    }

    public void onResume() {
        if (gui != null) {
            gui.onResume();
        }
    }

    /**
     * These pass-throughs check nothing themselves, so null or invalid input is handled by the
     * session handler's own checks.
     */
    public boolean offerDataAvailable() {
        return sessionHandler.offerDataAvailable();
    }

    public int remainingNewOffersToDisplay() {
        return sessionHandler.remainingNewOffersToDisplay();
    }

    // Checks if the offer has previously been displayed
    public boolean hasOfferBeenDisplayed(String offerId) {
        return sessionHandler.hasOfferBeenDisplayed(offerId);
    }

    public Offer nextOfferDataFromListUsingFilter(ArrayList<String> displayedOffers) {
        return sessionHandler.nextOfferDataFromListUsingFilter(displayedOffers);
    }

    public boolean areOffersWithCountReadyInOrder(Integer count, ArrayList<String> displayedOffers) {
        return sessionHandler.areOffersWithCountReadyInOrder(count, displayedOffers);
    }

    public OfferConfig getOfferConfig() {
        return sessionHandler.getOfferConfig();
    }

    public void activateOfferWithIndex(Offer offer, Integer offerIndex) {
        sessionHandler.activateOfferWithIndex(offer, offerIndex);
    }
}

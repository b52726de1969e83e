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

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Class to control creation and destruction of OfferGUI
 * OfferGUIController controls the OfferGUI which renders above the given activity.
 * OfferGUIController encapsulates a series of actions that a developer could do,
 * e.g. call one of a series of lifecycle methods.
 */

public class OfferGUIController implements OfferGuiSession, OfferGuiDeactivateListener {

    /**
     * Held weakly so this controller never keeps the session alive. Once it is collected, every
     * forwarding method returns a neutral value: false, 0 or null.
     */
    private final WeakReference<OfferGuiSession> session;
    /**
     * Starts as an empty reference, so get() returns null before the first activation instead of
     * the field itself being null.
     */
    private WeakReference<OfferOverlayOwner> delegateRef = new WeakReference<OfferOverlayOwner>(null);
    private OfferGui gui;
    private OfferSession.OffersFrameInterval currentFrameInterval;
    private OfferSession.OffersUpdateMethod currentUpdateMethod;

    /**
     * Public constructor creates an OfferGUIController supporting the supplied session.
     *
     * @param sess - The session to which the UI controller belongs.
     */
    public OfferGUIController(OfferGuiSession sess) {
        session = new WeakReference<OfferGuiSession>(sess);
        // These defaults apply until the setters are called. The frame interval is handed to each
        // newly created GUI.
        currentFrameInterval = OfferSession.OffersFrameInterval.OFFERS_FRAME_INTERVAL_LOW;
        currentUpdateMethod = OfferSession.OffersUpdateMethod.TIMER;
    }

    /**
     * Forward the activation of the given offer to the session.
     *
     * @param offer - The offer being activated.
     */
    @Override
    public void activateOfferWithData(Offer offer, HashMap<String, Object> payload) {
        OfferGuiSession sess = session.get();
        if (sess != null) {
            sess.activateOfferWithData(offer, payload);
        }
    }

    /**
     * Activates the UI.
     *
     * @param rootActivity   - The root activity which will own all the UI that gets spawned
     * @param conf           - The configuration to render into the GUI
     * @param UUID           - The app UUID passed on to the GUI
     * @param displayCorner  - Where to display the icon
     * @param uiDelegate     - The owner of the overlay, held weakly
     * @param telemetryHandler - Optional component to log GUI analytics to
     *
     */
    public void activateUIOverActivity(
            Activity rootActivity,
            OfferConfig conf,
            String UUID,
            OfferSession.OffersCorner displayCorner,
            OfferOverlayOwner uiDelegate,
            OfferGuiTelemetryHandler telemetryHandler)
    {
        // Update the weak ref to point to what was supplied.
        delegateRef = new WeakReference<OfferOverlayOwner>(uiDelegate);

        // Only one GUI exists at a time. A call while one is active just replaces the delegate;
        // the new config, corner and telemetry handler are ignored.
        if (null == gui) {
            try {
                // The GUI is built with the application context; the activity itself is passed
                // only to startDrawingOverActivity.
                gui = new OfferGuiImpl(rootActivity.getApplicationContext());
                // Passes this controller as the session, so requests from the GUI go through the
                // weakly held session.
                gui.initialise(conf, UUID, this, telemetryHandler);
                gui.startDrawingOverActivity(rootActivity, displayCorner, currentFrameInterval);
            } catch (Throwable e) {
                // Any failure in construction, initialise or drawing resets gui to null.
                // isUIActive then reports false, and a later activation tries again.
                OffersLog.e("OfferGUIController", "Failed to create Offers GUI: " + e);
                gui = null;
            }
        }
    }


    /**
     * Ask the session whether the requested number of offers are ready in the given order.
     *
     * @param offerCount - Integer specifying the number of offers being asked for
     * @param orderList - Array of bundleIDs the partner has chosen to order in
     * @return - The session's answer, or false if there is no session.
     */
    @Override
    public boolean areOffersWithCountReadyInOrder(Integer offerCount, ArrayList<String> orderList) {
        OfferGuiSession sess = session.get();
        if (sess != null) {
            return sess.areOffersWithCountReadyInOrder(offerCount, orderList);
        } else{
            return false;
        }
    }

    /**
     * Deactivates the UI.
     *
     * @param animateExit  Whether this OfferGuiView should show the animation
     *                     required when it is closed
     */
    public void deactivateUI(boolean animateExit){
        // Call deactivate on the GUI to take care of this
        if (gui != null) {
            gui.deactivateUiWithListener(this, animateExit);
        }
    }

    /**
     * Deactivate UI complete callback
     * Called once Offer GUI has been deactivated.
     */
    @Override
    public void deactivateUIComplete() {
        OffersLog.d("OfferGUIController","GUI deactivation transition complete");
        // gui is cleared only when the GUI reports that the exit has finished. Until then
        // isUIActive stays true, and activation is ignored during the exit animation.
        gui = null;
    }

    /**
     * Get the frame interval for this OfferGUIController
     *
     * @return  The OffersFrameInterval value
     */
    public OfferSession.OffersFrameInterval frameInterval() {
        return currentFrameInterval;
    }

    @Override
    public OfferConfig getOfferConfig() {

        OfferGuiSession sess = session.get();
        if (sess != null) {
            return sess.getOfferConfig();
        }
        return null;
    }

    /**
     * Check if the given offer has been previously displayed.
     *
     * @param bundleId - The bundle ID for the offer.
     * @return -  Boolean representing whether the offer has been previously displayed.
     */
    @Override
    public boolean hasOfferBeenDisplayed(String bundleId) {
        OfferGuiSession sess = session.get();
        if (sess != null) {
            return sess.hasOfferBeenDisplayed(bundleId);
        }
        return false;
    }

    /**
     * Check whether the UI has been activated
     *
     * @return A boolean specifying whether the UI is active or not
     */
    public boolean isUIActive(){
        return gui != null;
    }

    /**
     * Get the next OfferData for the given list of bundle ids.
     *
     * @param orderList - The order in which the client app wants offers to be shown
     * @return OfferData - data for the next offer.
     */
    @Override
    public Offer nextOfferDataFromListUsingFilter(ArrayList<String> orderList) {

        OfferGuiSession sess = session.get();
        if (sess != null) {
            return sess.nextOfferDataFromListUsingFilter(orderList);
        }
        return null;
    }

    /**
     * Check if offer data is available.
     *
     * @return - Boolean representing whether offer data is available.
     */
    @Override
    public boolean offerDataAvailable() {

        OfferGuiSession sess = session.get();
        if (sess != null) {
            return sess.offerDataAvailable();
        }
        return false;
    }

    /**
     * Pass the Offers config down to the gui,
     * so any valid offers can be displayed in the gui
     */
    public void offerDataUpdatedWithConfig(OfferConfig offerConfig)
    {
        if (gui != null) {
            // Updates are dropped while no GUI exists; a later activation receives the config
            // passed to it instead.
            gui.offerDataUpdatedWithConfig(offerConfig);
        }
    }

    /**
     * Called when offers icon images have changed
     */
    public void offerImageDataUpdated() {

        if (gui != null) {
            gui.offerImageDataUpdated();
        }
    }

    /**
     * Tell the session that the given offer has been released.
     *
     * @param offer - The offer that's being released.
     */
    @Override
    public void offerWasReleasedWithData(Offer offer, HashMap<String, Object> payload) {

        OfferGuiSession sess = session.get();
        if (sess != null) {
            sess.offerWasReleasedWithData(offer, payload);
        }
    }

    /**
     * To be called when dynamic configuration changes occur,
     * e.g. device orientation
     */
    public void onConfigurationChanged(Activity act, Configuration newConfig) {

        OffersLog.d("Offers","onConfigurationChanged");
        if (gui != null) {
            gui.onConfigurationChanged(act, newConfig);
        }
    }

    /**
     * To be called when the Host Activity experiences OnPause
     */
    public void onPause() {
        if (gui != null) {
            gui.onPause();
        }
    }

    /**
     * OnRestoreInstancestate callback
     *
     * @param act         - Activity to restore.
     * @param savedState  - State to which it must be restored.
     */
    public void onRestoreInstanceState(Activity act, Bundle savedState) {
        // No-op
    }

    /**
     * To be called when the Host Activity experiences OnResume
     */
    public void onResume() {
        if (gui != null) {
            gui.onResume();
        }
    }

    /**
     * Save state.
     *
     * @param act         - Activity for which we are guaranteeing state saving.
     * @param saveState   - State to save.
     */
    public void onSaveInstanceState(Activity act, Bundle saveState) {

        OffersLog.d("Offers","onSaveInstanceState");
        if (gui != null) {
            // Written only while a GUI exists; onRestoreInstanceState does not read it.
            saveState.putBoolean("offerUIWasActive", true);
            gui.onSaveInstanceState(act, saveState);
        }
    }

    /**
     * Get the number of new offers left to display.
     *
     * @return int representing the number of remaining offers to display.
     */
    @Override
    public int remainingNewOffersToDisplay() {
        OfferGuiSession sess = session.get();
        int result = 0;
        if (sess != null) {
            result = sess.remainingNewOffersToDisplay();
        }
        return result;
    }

    /**
     * Set the `OffersFrameInterval` value for the GUI
     *
     * @param frameInterval - The value for the frame interval
     */
    public void setFrameInterval(OfferSession.OffersFrameInterval frameInterval) {

        if (gui != null) {
            gui.setFrameInterval(frameInterval);
        }
        // Stored even without a GUI, so the next activateUIOverActivity draws with this interval.
        currentFrameInterval = frameInterval;
    }

    /**
     * Set the `OffersUpdateMethod` value for the GUI
     *
     * @param updateMethod - The value for the update method
     */
    public void setUpdateMethod(OfferSession.OffersUpdateMethod updateMethod) {
        if (gui != null) {
            gui.setUpdateMethod(updateMethod);
        }
        // updateMethod() reports this stored value whether or not a GUI exists.
        currentUpdateMethod = updateMethod;
    }

    /**
     * Get the update method currently set
     *
     * @return  The OffersUpdateMethod value
     */
    public OfferSession.OffersUpdateMethod updateMethod() {
        return currentUpdateMethod;
    }
}

/*
 * Defines the contract that OfferGUIController uses to drive the offers overlay. The controller
 * calls initialise with config, theme, session and telemetry handler, then
 * startDrawingOverActivity. After that it feeds in config updates, frame and update settings, and
 * forwarded activity lifecycle calls. The overlay ends through deactivateUiWithListener.
 */
package com.velteno.liboffers.partnerapi;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.model.OfferConfig;

public interface OfferGui {

    public void initialise(OfferConfig config, String theme, OfferGuiSession sessionHandler, OfferGuiTelemetryHandler telemetryHandler);

    public void offerDataUpdatedWithConfig(OfferConfig config);
    public void offerImageDataUpdated();

    public void startDrawingOverActivity(Activity activity, OfferSession.OffersCorner offersCornerType, OfferSession.OffersFrameInterval frameInterval);

    public void pauseDrawing();

    public void resumeDrawing();

    /**
     * The listener receives deactivateUIComplete when deactivation finishes; OfferGUIController
     * clears its reference to this GUI at that point.
     */
    public void deactivateUiWithListener(OfferGuiDeactivateListener deactivateListener, boolean immediateDeactivation);

    public void removeView();

    // Methods relating to the update detail of the GUI
    public OfferSession.OffersFrameInterval frameInterval();

    public void setFrameInterval(OfferSession.OffersFrameInterval frameInterval);

    public OfferSession.OffersUpdateMethod updateMethod();

    public void setUpdateMethod(OfferSession.OffersUpdateMethod updateMethod);

    public boolean isUIActive();

    // Methods relating to the lifecycle of the parent activity
    public void onSaveInstanceState(Activity activity, Bundle outState);

    public void onRestoreInstanceState(Activity activity, Bundle savedInstanceState);

    public void onConfigurationChanged(Activity activity, Configuration newConfig);

    public void onPause();

    public void onResume();
}

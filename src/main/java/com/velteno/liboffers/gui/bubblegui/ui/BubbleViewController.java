/*
 * Operations of a bubble controller; BubbleViewControllerBroadcastReceiver calls offerReleased for
 * "offerreleased" and offerRemoved for both "activateoffer" and "closeoffer", passing the
 * broadcast intent unchanged.
 */
package com.velteno.liboffers.gui.bubblegui.ui;

import android.content.Intent;

import com.velteno.liboffers.gui.renderer.ViewControllerDelegate;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.partnerapi.OfferGuiTelemetryHandler;

import java.util.HashMap;

/**
 * Runs the bubbles: releases them for offers, keeps the badge and the background layer.
 */
public interface BubbleViewController {
    void setTelemetryHandler(OfferGuiTelemetryHandler handler);

    void setViewControllerDelegate(ViewControllerDelegate delegate);

    void onBubbleViewAdded(BubbleView view);

    void addBubbleViewFromClass(Class<?> viewClass);

    /**
     * initialise and parseProperties both take the same kind of string-keyed property map.
     */
    void initialise(HashMap<String, Object> data);

    void parseProperties(HashMap<String, Object> data);

    void cleanup();

    int numberOfBubblesActive();

    void updateBubbleViewForOffer(Offer offer, HashMap<String, Object> initialisationData);

    void updateBadgeNotification(HashMap<String, Object> initialisationData);

    void removeBadgeNotification();

    void removeBadgeNotificationOnGlThread();

    void offerReleased(Intent intent);

    /**
     * One method serves both popped and closed bubbles; the intent's action tells which.
     */
    void offerRemoved(Intent intent);

    void setBackgroundLayerEnabled(boolean enabled);

    boolean backgroundLayerEnabled();

    int getVisibility();

    void setVisibility(int visibility);
}

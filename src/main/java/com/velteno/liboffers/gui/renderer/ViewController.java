/*
 * Pause, frame-rate and update-mode controls for a view, using the session's OffersFrameInterval
 * and OffersUpdateMethod enums.
 */
package com.velteno.liboffers.gui.renderer;

import com.velteno.liboffers.OfferSession.OffersFrameInterval;
import com.velteno.liboffers.OfferSession.OffersUpdateMethod;

/**
 * Drives a view's frames.
 */
public interface ViewController {
    void onPause();

    void onResume();

    void setPaused(boolean paused);

    boolean isPaused();

    /**
     * The interval counts 60 Hz frames per drawn frame: 1 for HIGH, 2 for LOW.
     */
    OffersFrameInterval frameInterval();

    void setFrameInterval(OffersFrameInterval frameInterval);

    OffersUpdateMethod updateMethod();

    void setUpdateMethod(OffersUpdateMethod updateMethod);
}

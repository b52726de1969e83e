package com.velteno.liboffers;

/**
 * What an offers session tells its owner.
 */
public interface OfferSessionListener {
    void offersReleased();

    void offersClosed();

    void pauseDrawing();

    void restartDrawing();
}

package com.velteno.liboffers.session;

/**
 * Told when the offers GUI takes over the screen and when it gives it back.
 */
public interface OfferOverlayOwner {
    void guiControllerWillTakeOverScreen();

    void guiControllerWillResignScreen();
}

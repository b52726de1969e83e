package com.velteno.liboffers.gui.interaction.gestures;

/**
 * Receives the gestures recognised on the offers view.
 */
public interface GestureEvents {
    void gestureRecognized(GestureRecognizer gestureRecognizer);
}

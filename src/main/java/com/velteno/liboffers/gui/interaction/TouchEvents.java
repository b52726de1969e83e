/*
 * Callback interface for the four touch phases; each gets the raw MotionEvent and the view.
 */
package com.velteno.liboffers.gui.interaction;

import android.view.MotionEvent;
import android.view.View;

/**
 * Receives the touches on the offers view.
 */
public interface TouchEvents {
    void touchesBegan(MotionEvent motionEvent, View view);

    void touchesMoved(MotionEvent motionEvent, View view);

    void touchesEnded(MotionEvent motionEvent, View view);

    void touchesCancelled(MotionEvent motionEvent, View view);
}

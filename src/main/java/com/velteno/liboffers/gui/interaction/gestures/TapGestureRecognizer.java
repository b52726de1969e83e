/*
 * A gesture made of exactly one MotionEvent.
 */
package com.velteno.liboffers.gui.interaction.gestures;

import android.view.MotionEvent;

import java.util.ArrayList;

/**
 * A single tap.
 */
public class TapGestureRecognizer extends GestureRecognizer {
    public TapGestureRecognizer(MotionEvent event) {
        // Capacity 1, since a tap holds a single event.
        events = new ArrayList<>(1);
        events.add(event);
    }
}

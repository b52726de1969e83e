package com.velteno.liboffers.gui.interaction.gestures;

import android.view.MotionEvent;

import java.util.List;

/**
 * A recognised gesture and the touch events it is made of.
 */
public class GestureRecognizer {
    protected List<MotionEvent> events;
}

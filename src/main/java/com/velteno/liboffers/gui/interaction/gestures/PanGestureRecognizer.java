/*
 * Wraps one scroll as a gesture: the start and current motion events, kept in that order in the
 * inherited events list, and the scroll distance as a point.
 */
package com.velteno.liboffers.gui.interaction.gestures;

import android.graphics.PointF;
import android.view.MotionEvent;

import java.util.ArrayList;

public class PanGestureRecognizer extends GestureRecognizer {

    private final PointF delta;

    public PanGestureRecognizer(MotionEvent e1, MotionEvent e2, float deltaX, float deltaY) {
        events = new ArrayList<>(2);
        events.add(e1);
        events.add(e2);

        delta = new PointF(deltaX, deltaY);
    }

    public PointF getDelta() {
        return delta;
    }
}

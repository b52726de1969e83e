/*
 * Holds a bubble idle until introDelayTime of accumulated timestep has passed, then returns the
 * name given to setNextState.
 */
package com.velteno.liboffers.gui.bubblegui.bubblenode.states;

import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;

import java.util.HashMap;

public class BubbleNodeStateIntroDelay extends BubbleNodeStateImpl {

    private String nextState;
    private double introDelayTime;

    private double elapsed;

    public BubbleNodeStateIntroDelay(SceneNode owner_) {
        super(owner_);
    }

    @Override
    public void parseProperties(HashMap<String, Object> properties) {
        // A missing key gives a delay of 0; a present value must be a Double or the cast throws.
        if (properties.containsKey("introDelayTime")) {
            introDelayTime = (Double)properties.get("introDelayTime");
        } else {
            introDelayTime = 0.0;
        }
    }

    @Override
    public void enter() {
        elapsed = 0.0;
    }

    @Override
    public String update(double timestep, double nominalTimestepFactor) {
        elapsed += timestep;

        // With a delay of 0 this moves on at the first update; if setNextState was never called,
        // null is returned and the state stays.
        if (elapsed >= introDelayTime) {
            return nextState;
        }

        return null;
    }

    public void setNextState(String state_) {
        nextState = state_;
    }
}

package com.velteno.liboffers.gui.misc;

import java.util.HashMap;

/**
 * A state of a StateMachine. update returns the id of the next state, or null to stay.
 */
public interface State {
    void enter();

    void exit();

    void parseProperties(HashMap<String, Object> properties);

    String update(double deltaTime, double nominalTimestepFactor);
}

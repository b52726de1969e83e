package com.velteno.liboffers.gui.misc;

import java.util.HashMap;

/**
 * Something a scene node does every frame, such as pulsing its icon.
 */
public interface Behaviour {
    void parseProperties(HashMap<String, Object> properties);

    void update(double timestep, double nominalTimestepFactor, Object node);
}

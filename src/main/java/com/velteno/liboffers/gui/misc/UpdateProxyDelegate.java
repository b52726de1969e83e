package com.velteno.liboffers.gui.misc;

/**
 * Called by UpdateProxy's timer once a frame.
 */
public interface UpdateProxyDelegate {
    void doUpdate();
}

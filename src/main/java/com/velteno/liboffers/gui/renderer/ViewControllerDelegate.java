package com.velteno.liboffers.gui.renderer;

/**
 * Told when a view controller has finished cleaning up.
 */
public interface ViewControllerDelegate {
    void onViewControllerCleanupComplete();
}

package com.velteno.liboffers.gui.ui.scenegraph;

/**
 * Told when a node it asked for has been added to the scene.
 */
public interface ScenegraphDelegate {
    void OnNodeAdded(SceneNode node);
}

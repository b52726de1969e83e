package com.velteno.liboffers.gui.bubblegui.ui;

/**
 * The view the offer bubbles are drawn in.
 */
public interface BubbleView {
}

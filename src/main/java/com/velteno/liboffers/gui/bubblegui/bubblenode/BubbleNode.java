package com.velteno.liboffers.gui.bubblegui.bubblenode;

import android.content.Intent;
import android.graphics.PointF;

/**
 * An offer bubble: what its broadcasts do to it, and its icon.
 */
public interface BubbleNode {
    void activateOffer(Intent intent);

    void closeOffer(Intent intent);

    void removeNode(Intent intent);

    void offerReleased(Intent intent);

    void offerImagesUpdated(Intent intent);

    float targetSpeed();

    void setIconOffset(PointF offset);

    PointF getIconScale();

    void setIconScale(PointF scale);

    float iconScaleFactor();
}

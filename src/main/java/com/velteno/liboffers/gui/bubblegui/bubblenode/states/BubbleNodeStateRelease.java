package com.velteno.liboffers.gui.bubblegui.bubblenode.states;

import android.content.Intent;
import android.graphics.PointF;
import android.support.v4.content.LocalBroadcastManager;

import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;
import com.velteno.liboffers.utils.DeviceUtils;

/**
 * Broadcasts a "cornerTap" release on enter. The first update moves the node one step along its
 * velocity and returns "floating", so this state lasts a single frame.
 */
public class BubbleNodeStateRelease
    extends
    BubbleNodeStateImpl
{

  public BubbleNodeStateRelease(SceneNode owner)
  {
    super(owner);
  }

  @Override
  public void enter()
  {
    // Broadcast a release event
    SceneNode r = this.ownerNode();
    if (r != null)
    {
      Intent intent = new Intent("offerreleased");
      intent.putExtra("ownerhashcode", r.hashCode());
      intent.putExtra("releaseType", "cornerTap");
      LocalBroadcastManager.getInstance(r.getContext()).sendBroadcast(intent);
    }
  }

  @Override
  public String update(double elapsedTime, double nominalFactor)
  {
    SceneNode r = this.ownerNode();
    if (r == null)
    {
      return null;
    }

    // Calculate the new position based on the last position and velocity
    PointF pos = r.position();
    PointF dir = r.velocity();

    // Calculate the scalefactor using the nominal screen size
    PointF scaleFactor = DeviceUtils.nominalScreenSizeScaleFactorsComparedToiOS(r.getContext());

    float posX = pos.x + dir.x * (float)(elapsedTime) * scaleFactor.x;
    float posY = pos.y + dir.y * (float)(elapsedTime) * scaleFactor.y;

    // Update the node to move where it should

    r.setPosition(new PointF(posX, posY));


    // Move immediately onto floating
    return "floating";
  }

}

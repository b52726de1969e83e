/*
 * Gives a released bubble its release speed on entry and broadcasts "offerreleased" with the
 * owner's hash code and release type. Each update then moves the bubble along its velocity and
 * returns "floating" once its centre lies inside the screen, or null until then.
 */
package com.velteno.liboffers.gui.bubblegui.bubblenode.states;

import android.content.Intent;
import android.graphics.PointF;
import android.graphics.RectF;
import android.support.v4.content.LocalBroadcastManager;

import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;
import com.velteno.liboffers.utils.DeviceUtils;

import java.util.HashMap;

public class BubbleNodeStateReleaseWithVelocity extends BubbleNodeStateImpl {

    private float releaseSpeed;

    /** "auto" or "cornerTap": how the bubble came to be released. */
    private final String releaseType;

    public BubbleNodeStateReleaseWithVelocity(SceneNode owner_, String releaseType_) {
        super(owner_);
        releaseType = releaseType_;
    }

    public void parseProperties(HashMap<String, Object> properties_) {
        // releaseSpeed stays 0 when the key is absent; a present value must be a Float or the cast
        // throws.
        if (properties_.containsKey("releaseSpeed")) {
            releaseSpeed = (Float)properties_.get("releaseSpeed");
        }
    }

    public void enter() {
        // Set the release speed
        owner().setSpeed(releaseSpeed);

        // Create intent
        Intent intent = new Intent("offerreleased");

        // Add owner node hash code
        intent.putExtra("ownerhashcode", owner().hashCode());
        intent.putExtra("releaseType", releaseType);

        // Send broadcast that the offer was released
        LocalBroadcastManager.getInstance(owner().getContext()).sendBroadcast(intent);
    }

    public String update(double timestep, double nominalTimestepFactor) {
        PointF p = owner().position();
        PointF v = owner().velocity();

        float x = p.x + (v.x * (float)timestep);
        float y = p.y + (v.y * (float)timestep);

        owner().setPosition(new PointF(x, y));

        RectF sb = DeviceUtils.screenbounds(owner().getContext());
        // The test is strict and uses only the centre, measured against 0 and the bounds' width
        // and height, not the radius; a centre exactly on an edge keeps the node moving.
        if (x > 0.0f && x < sb.width() && y > 0.0f && y < sb.height()) {
            return "floating";
        }

        return null;
    }
}

/*
 * Plays the pop of an activated bubble. Entering creates a one-shot emitter at the bubble's
 * current position, rotation and scale, and broadcasts "activateoffer" with the owner's hash code.
 * Exiting broadcasts "offerActivationTransactionEnd", which lets floating bubbles accept
 * activation taps again. parseProperties must run before enter, because it builds the emitter
 * properties that createEmitter completes, and update always returns null, so this state never
 * picks a successor itself.
 */
package com.velteno.liboffers.gui.bubblegui.bubblenode.states;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;

import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;
import com.velteno.liboffers.gui.ui.scenegraph.Scenegraph;
import com.velteno.liboffers.gui.ui.scenenodes.emitternode.EmitterNode;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.utils.DeviceUtils;

import java.util.HashMap;

public class BubbleNodeStatePop extends BubbleNodeStateImpl {
    private Offer offer;

    private String emitterClassName;
    private HashMap<String, Object> emitterProperties;

    public BubbleNodeStatePop(SceneNode owner_) {
        super(owner_);
    }

    /**
     * Throws IllegalStateException when emitterClassName is missing or empty; the splash image is
     * passed on only when it is a String.
     */
    public void parseProperties(HashMap<String, Object> properties_) {
        // Create properties for the emitter node
        emitterProperties = new HashMap<String, Object>(2);

        // Create the properties for the object to be emitted
        HashMap<String, Object> objectProperties = new HashMap<String, Object>(2);

        // Get the emitter class name
        emitterClassName = (String)properties_.get("emitterClassName");

        // Make sure it isn't null or empty
        if (emitterClassName == null || emitterClassName.length() == 0) {
            throw new IllegalStateException("Unable to obtain emitter class");
        }

        Object img = properties_.get("popSplashImage");
        if (img != null && img instanceof String) {
            objectProperties.put("image", img);
        }

        objectProperties.put("identifier", "POP");
        objectProperties.put("duration", 0.35f);
        objectProperties.put("speed", 0.0f);

        // Scale follows the device's content scale factor; e.g. a factor of 2 gives 200 on each
        // axis.
        float c = DeviceUtils.contentScaleFactor(owner().getContext());
        objectProperties.put("scaleX", 100.0f * c);
        objectProperties.put("scaleY", 100.0f * c);
        objectProperties.put("targetAlphaMult", 0.0f);
        objectProperties.put("scaleFactor", 1.03f);

        // Get parent container
        if(properties_.containsKey("parentview"))
        {
            // The cast throws ClassCastException if the stored value is not a ViewGroup.
            objectProperties.put("parentview", (ViewGroup)properties_.get("parentview"));
        }

        // Put the properties for the objects to be emitted
        emitterProperties.put("objectProperties", objectProperties);

        // Add the emitter properties
        emitterProperties.put("duration", 2.0f);
        // A rate of 1000 per second, with at most one object active and one in total, emits a
        // single splash within the emitter's duration of 2.
        emitterProperties.put("numberOfObjectsToEmitPerSecond", 1000.0f);
        emitterProperties.put("maximumNumberOfObjectsActive", 1);
        emitterProperties.put("maximumNumberOfObjectsToEmit", 1);

        // The radius is read at parse time, so a later radius change does not alter the emitter
        // diameter.
        float diameter = owner().radius() * 2.0f;
        emitterProperties.put("diameter", diameter);
        emitterProperties.put("type", EmitterNode.EmitterType.ET_POINT);
    }

    public void enter() {
        prepareState();
        createEmitter();
        sendActivateBroadcast();
    }

    private void prepareState() {
    }

    /**
     * Position, rotation and scale are read on entry, so the splash appears where the bubble was
     * when it popped; the same map is updated in place on each entry.
     */
    private void createEmitter() {
        emitterProperties.put("position", owner().position());
        emitterProperties.put("rotation", owner().rotation());
        emitterProperties.put("scale", owner().scale());

        Scenegraph.getInstance().createNode(emitterClassName, true, emitterProperties, owner().getContext());
    }

    private void sendActivateBroadcast() {
        Intent intent = new Intent("activateoffer");
        intent.putExtra("ownerhashcode", owner().hashCode());
        LocalBroadcastManager.getInstance(owner().getContext()).sendBroadcast(intent);
    }

    private void sendTransactionEnd() {
        Intent intent = new Intent("offerActivationTransactionEnd");
        intent.putExtra("ownerhashcode", owner().hashCode());
        LocalBroadcastManager.getInstance(owner().getContext()).sendBroadcast(intent);
    }

    public String update(double timestep, double nominalTimestepFactor) {
        return null;
    }

    /**
     * Closes the transaction opened by the floating state's tap, so other bubbles stay blocked
     * from activating until this state is left.
     */
    public void exit() {
        sendTransactionEnd();
    }

    public void setOffer(Offer offer_) {
        offer = offer_;
    }
}

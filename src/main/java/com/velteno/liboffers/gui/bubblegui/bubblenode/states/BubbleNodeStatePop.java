/*
 * Pops a bubble by creating a one-shot emitter node where the bubble sits and announcing the
 * activation. parseProperties builds the emitter's settings and must run before enter, since
 * createEmitter adds position, rotation and scale to the map it allocates. enter creates the
 * emitter and then broadcasts "activateoffer" with the owner's hash. update never asks for another
 * state, and exit broadcasts the end of the activation transaction.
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

public class BubbleNodeStatePop
    extends
    BubbleNodeStateImpl
{
  private Offer offer;
  private String emitterClassName;
  private HashMap<String, Object> emitterProperties;

  public BubbleNodeStatePop(SceneNode owner)
  {
    super(owner);
  }

  @Override
  public void parseProperties(HashMap<String, Object> properties)
  {
    // State properties
    emitterProperties = new HashMap<String, Object>(2);

    HashMap<String, Object> objectProperties = new HashMap<String, Object>(2);

    // [emitterClassName] instance of java.lang.String
    emitterClassName = (String)properties.get("emitterClassName");
    // A null or empty class name throws, so no emitter default exists.
    if (emitterClassName == null || emitterClassName.length() == 0)
    {
      // Force a crash if no emitter (this is a core property)
      throw new IllegalStateException("Unable to obtain emitter class");
    }

    // [popSplashImage] instance of java.lang.String
    Object value = properties.get("popSplashImage");
    // A popSplashImage that is not a String is ignored and leaves no "image" key.
    if (value != null)
    {
      if (value instanceof String)
      {
        objectProperties.put("image", value);
      }
    }

    SceneNode r = this.ownerNode();
    // Stays 1 without an owner; with a factor of 2, scaleX and scaleY come to 200.
    float contentScaleFactor = 1.0f;
    if (r != null)
    {
      contentScaleFactor = DeviceUtils
              .contentScaleFactor(r.getContext());
    }

    objectProperties.put("identifier", "POP");
    objectProperties.put("duration", 0.35f);
    objectProperties.put("speed", 0.00f);
    objectProperties.put("scaleX", 100.00f * contentScaleFactor);
    objectProperties.put("scaleY", 100.00f * contentScaleFactor);
    objectProperties.put("targetAlphaMult", 0.00f);
    objectProperties.put("scaleFactor", 1.03f);
    // The cast fails with ClassCastException if the value is not a ViewGroup.
    if (properties.containsKey("parentview"))
    {
      ViewGroup parent = (ViewGroup)properties.get("parentview");
      objectProperties.put("parentview", parent);
    }

    // Now add the object properties to the emitter properties
    emitterProperties.put("objectProperties", objectProperties);
    // Together with the two limits below, the emitter releases at most one object.
    emitterProperties.put("duration", 2.00f);
    emitterProperties.put("numberOfObjectsToEmitPerSecond", 1000.00f);
    emitterProperties.put("maximumNumberOfObjectsActive", 1);
    emitterProperties.put("maximumNumberOfObjectsToEmit", 1);
    // Fallback radius of 1 when there is no owner, giving a diameter of 2.
    float bounds = 1;
    if (r != null)
    {
      bounds = r.radius();
    }

    emitterProperties.put("diameter", (2 * bounds));

    // [type] instance of EmitterNode.EmitterType
    emitterProperties.put("type", EmitterNode.EmitterType.ET_POINT);
  }

  @Override
  public void enter()
  {

    clearState();


    // The emitter is created before the activation broadcast is sent.
    createEmitter();


    // Broadcast the activate event
    sendActivateBroadcast();
  }

  private void clearState()
  {

  }

  private void createEmitter()
  {
    // Get the current bubble parent
    SceneNode r = this.ownerNode();
    if (r != null)
    {
      // Set the emitter properties to match the bubble position
      emitterProperties.put("position", r.position());
      emitterProperties.put("rotation", r.rotation());
      emitterProperties.put("scale", r.scale());

      // Create the scene node
      Scenegraph.getInstance().createNode(emitterClassName, true, emitterProperties, r.getContext());
    }
  }

  private void sendActivateBroadcast()
  {
    // Broadcast that the offer has been activated
    SceneNode r = this.ownerNode();
    if (r != null)
    {
      Intent intent = new Intent("activateoffer");
      // The hash lets listeners tell which bubble was activated.
      intent.putExtra("ownerhashcode", r.hashCode());
      LocalBroadcastManager.getInstance(r.getContext()).sendBroadcast(intent);
    }
  }

  private void sendTransactionEnd()
  {
    // Broadcast that the transaction has ended
    SceneNode r = this.ownerNode();
    if (r != null)
    {
      Intent intent = new Intent("offerActivationTransactionEnd");
      intent.putExtra("ownerhashcode", r.hashCode());
      LocalBroadcastManager.getInstance(r.getContext()).sendBroadcast(intent);
    }
  }

  /**
   * Always null, so the node stays in this state until a change comes from elsewhere.
   */
  @Override
  public String update(double elapsedTime, double nominalTimestepFactor)
  {
    // The next state defaults to nil
    return null;
  }

  /**
   * Floating states set canActivate back to true on any end broadcast, so other bubbles can be
   * tapped again.
   */
  @Override
  public void exit()
  {
    // Send a transaction ended event
    sendTransactionEnd();
  }

  public void setOffer(Offer offer)
  {
    this.offer = offer;
  }
}

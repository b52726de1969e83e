package com.velteno.liboffers.gui.bubblegui.bubblenode.behaviours;

import com.velteno.liboffers.gui.bubblegui.bubblenode.behaviours.states.IconPulseStateIdle;
import com.velteno.liboffers.gui.bubblegui.bubblenode.behaviours.states.IconPulseStateScale;
import com.velteno.liboffers.gui.misc.Behaviour;
import com.velteno.liboffers.gui.misc.StateMachine;
import com.velteno.liboffers.utils.OffersLog;

import java.util.HashMap;

/**
 * Triggers an effect to draw the player's attention in to a particular offer through
 * the use of an orb that pulsates over the offer bubble.
 */
public class BubbleNodeBehaviourIconPulse implements Behaviour {

    //------------------------------------------------------------------------
    // Private Member Variables
    //------------------------------------------------------------------------

    /**
     * The state machine that maintains the current state of the behaviour.
     */
    private final StateMachine stateMachine;

    /**
     * Indicates whether or not the pulse update method should do anything.
     */
    private boolean pulseEnabled;

    //------------------------------------------------------------------------
    // Public Interface
    //------------------------------------------------------------------------

    /**
     * Constructer
     *
     * @param pulseActivationTimeout Defines the amount of time that the associated node must pass
     *                               into the specified activation state before the effects are
     *                               activated.
     * @param node                   The node to associate with the behaviour.
     */
    public BubbleNodeBehaviourIconPulse(double pulseActivationTimeout, Object node) {
        // Both states receive the node here. The node passed to update() is not used.
        super();

        // Create an empty state machine.
        stateMachine = new StateMachine();

        // Create the two states that the pulse effect handles.
        stateMachine.addState(new IconPulseStateIdle(pulseActivationTimeout, node), "idle");
        // The names given here are the keys that setState() selects by. The behaviour starts in
        // "idle".
        stateMachine.addState(new IconPulseStateScale(node), "pulse");

        // Set the idle state as the default state.
        stateMachine.setState("idle");

        // Set the default value for the pulse enabled value.
        pulseEnabled = false;
    }

    //------------------------------------------------------------------------
    // Behaviour Implementation
    //------------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public void parseProperties(HashMap<String, Object> properties) {
        // Set the value of the pulse enabled flag.
        if (properties.containsKey("cornerPulseIconEnabled")) {
            // When present, the key must hold a non-null Boolean, because unboxing null throws.
            // Without the key the flag stays false and the pulse never runs.
            pulseEnabled = (Boolean)properties.get("cornerPulseIconEnabled");
        } else {
            OffersLog.w("Offers", "WARNING: No pulse icon option found in initialisation data - using default value");
        }

        // Pass the properties on to the state machine.
        stateMachine.parseProperties(properties);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void update(double timestep, double nominalTimestepFactor, Object node) {
        // Only update when the pulse icon is enabled.
        if (pulseEnabled) {
            // While the pulse is disabled the state machine receives no time at all, so it stays
            // in whatever state it is in.
            stateMachine.updateState(timestep, nominalTimestepFactor);
        }
    }
}

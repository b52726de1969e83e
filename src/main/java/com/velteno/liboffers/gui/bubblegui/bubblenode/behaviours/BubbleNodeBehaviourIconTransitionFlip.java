package com.velteno.liboffers.gui.bubblegui.bubblenode.behaviours;

import com.velteno.liboffers.gui.bubblegui.bubblenode.behaviours.states.IconTransitionFlipStateFlip;
import com.velteno.liboffers.gui.bubblegui.bubblenode.behaviours.states.IconTransitionFlipStateIdle;
import com.velteno.liboffers.gui.misc.Behaviour;
import com.velteno.liboffers.gui.misc.StateMachine;

import java.util.HashMap;

/**
 * Triggers an effect that transitions between two different icons using a flipping
 * effect.
 */
public class BubbleNodeBehaviourIconTransitionFlip implements Behaviour {

    //------------------------------------------------------------------------
    // Private Member Variables
    //------------------------------------------------------------------------

    /**
     * The state machine that maintains the current state of the behaviour.
     */
    private final StateMachine stateMachine;

    //------------------------------------------------------------------------
    // Public Interface
    //------------------------------------------------------------------------

    /**
     * Constructer
     *
     * @param idleTimeout Defines the amount of time that the associated node must pass into
     *                    the idle state before the effects are activated.
     * @param node        The node to associate with the behaviour.
     */
    public BubbleNodeBehaviourIconTransitionFlip(double idleTimeout, Object node) {
        // The node is bound to the states here. update() ignores its node argument.
        super();

        // Create an empty state machine.
        stateMachine = new StateMachine();

        // Create the two states that the flip effect handles.
        stateMachine.addState(new IconTransitionFlipStateIdle(idleTimeout, node), "idle");
        // The state names are the keys that setState() uses, and only "idle" is selected here.
        stateMachine.addState(new IconTransitionFlipStateFlip(node), "flip");

        // Set the idle state as the default state.
        stateMachine.setState("idle");
    }

    //------------------------------------------------------------------------
    // Behaviour Implementation
    //------------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public void parseProperties(HashMap<String, Object> properties) {
        // There are no properties needed for this behaviour.
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void update(double timestep, double nominalTimestepFactor, Object node) {
        // Every update advances the state machine, with no enable flag and no check on the node.
        stateMachine.updateState(timestep, nominalTimestepFactor);
    }
}

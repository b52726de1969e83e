package com.velteno.liboffers.gui.bubblegui.bubblenode.behaviours;

import com.velteno.liboffers.gui.bubblegui.bubblenode.behaviours.states.IconTransitionScaleStateIdle;
import com.velteno.liboffers.gui.bubblegui.bubblenode.behaviours.states.IconTransitionScaleStateScale;
import com.velteno.liboffers.gui.misc.Behaviour;
import com.velteno.liboffers.gui.misc.StateMachine;

import java.util.HashMap;

/**
 * Triggers an effect that transitions between two different icons using a scale
 * effect.
 */
public class BubbleNodeBehaviourIconTransitionScale implements Behaviour {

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
    public BubbleNodeBehaviourIconTransitionScale(double idleTimeout, Object node) {
        // The node is bound to the states here. update() ignores its node argument.
        super();

        // Create an empty state machine.
        stateMachine = new StateMachine();

        // Create the two states that the scale effect handles.
        stateMachine.addState(new IconTransitionScaleStateIdle(idleTimeout, node), "idle");
        // The second state is registered as "transition", not "scale". Only "idle" is selected
        // here.
        stateMachine.addState(new IconTransitionScaleStateScale(node), "transition");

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

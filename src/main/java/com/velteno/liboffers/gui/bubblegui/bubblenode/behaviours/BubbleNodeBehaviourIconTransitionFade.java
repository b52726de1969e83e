package com.velteno.liboffers.gui.bubblegui.bubblenode.behaviours;

import com.velteno.liboffers.gui.bubblegui.bubblenode.behaviours.states.IconTransitionFadeStateFade;
import com.velteno.liboffers.gui.bubblegui.bubblenode.behaviours.states.IconTransitionFadeStateIdle;
import com.velteno.liboffers.gui.misc.Behaviour;
import com.velteno.liboffers.gui.misc.StateMachine;

import java.util.HashMap;

/**
 * Triggers an effect that transitions between two different icons using a fading
 * effect.
 */
public class BubbleNodeBehaviourIconTransitionFade implements Behaviour {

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
     * @param idleTimeout    Defines the amount of time that the associated node must pass into
     *                       the idle state before the effects are activated.
     * @param node           The node to associate with the behaviour.
     * @param transitionType Defines the fade type to be used when transitioning between icons.
     */
    public BubbleNodeBehaviourIconTransitionFade(double idleTimeout, Object node,
                                                 IconTransitionFadeStateFade.FadeType transitionType) {
        // The node is bound to the states here. update() ignores its node argument.
        super();

        // Create an empty state machine.
        stateMachine = new StateMachine();

        // Create the two states that the fade effect handles.
        stateMachine.addState(new IconTransitionFadeStateIdle(idleTimeout, node), "idle");
        // The state names are the keys that setState() uses, and only "idle" is selected here.
        stateMachine.addState(new IconTransitionFadeStateFade(node, transitionType), "fade");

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
        // Every update advances the state machine. Unlike the pulse behaviour, there is no enable
        // flag.
        stateMachine.updateState(timestep, nominalTimestepFactor);
    }
}

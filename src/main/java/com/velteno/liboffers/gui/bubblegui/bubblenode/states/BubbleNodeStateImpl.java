package com.velteno.liboffers.gui.bubblegui.bubblenode.states;

import com.velteno.liboffers.gui.misc.State;
import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;

import java.util.HashMap;

/**
 * Base class for {@link BubbleNode} state implementations.
 */
public class BubbleNodeStateImpl implements State {

    /**
     * The bubble node owner.
     */
    private SceneNode owner;

    /**
     * Constructor.
     *
     * @param owner_ The node owner
     */
    protected BubbleNodeStateImpl(SceneNode owner_) {
        super();
        owner = owner_;
    }

    /**
     * Returns the node which owns this state.
     *
     * @return The state owner.
     */
    protected SceneNode owner() {
        // Fixed at construction; subclasses reach the node only through this.
        return owner;
    }

    /** The same node, under the name that this version's states use. */
    protected SceneNode getOwner() {
        return owner;
    }

    protected SceneNode ownerNode() {
        return owner;
    }

    @Override
    public void parseProperties(HashMap<String, Object> properties) {
    }

    @Override
    public void enter() {
    }

    @Override
    public void exit() {
    }

    @Override
    public String update(double timestep, double nominalTimestepFactor) {
        // Null means stay in the current state; any other value names the state to switch to.
        return null;
    }

}

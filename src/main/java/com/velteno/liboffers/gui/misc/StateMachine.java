/*
 * Keeps named states and passes touch and gesture callbacks, property parsing and per-step updates
 * on to them. Only the state whose id is current receives touches, gestures and updates. setState
 * exits the old state and enters the new one, and updateState switches states when the current
 * state's update returns an id. With no current id, the forwarding methods do nothing.
 */
package com.velteno.liboffers.gui.misc;

import android.view.MotionEvent;
import android.view.View;

import com.velteno.liboffers.gui.interaction.TouchEvents;
import com.velteno.liboffers.gui.interaction.gestures.GestureEvents;
import com.velteno.liboffers.gui.interaction.gestures.GestureRecognizer;

import java.util.HashMap;

public class StateMachine implements TouchEvents, GestureEvents {

    private String currentStateId;
    /**
     * Keyed by id, so adding a state under an existing id replaces it. get(null) returns null, and
     * the forwarding methods rely on that when no state is current.
     */
    private final HashMap<String, State> states = new HashMap<>(2);

    public void addState(State state, String stateId) {
        // A null state, or a null or empty id, is ignored without any error.
        if ((state != null) && (stateId != null) && (stateId.length() > 0)) {
            states.put(stateId, state);
        }
    }

    /**
     * This method is called by an object if it has just
     * recognised an interacting gesture from the user.
     *
     * @param gestureRecognizer The type of gesture recognised
     */
    @Override
    public void gestureRecognized(GestureRecognizer gestureRecognizer) {
        final State state = states.get(currentStateId);

        if ((state != null) && (state instanceof GestureEvents)) {
            final GestureEvents gestureEvents = (GestureEvents) state;
            gestureEvents.gestureRecognized(gestureRecognizer);
        }
    }

    public void parseProperties(HashMap<String, Object> properties) {
        // Every registered state parses the properties, current or not, in no set order.
        for (State state : states.values()) {
            state.parseProperties(properties);
        }
    }

    public void removeAllStates() {
        states.clear();
        currentStateId = null;
    }

    public void removeStateWithId(String stateId) {
        states.remove(stateId);

        // The removed current state is only dropped; unlike shutdown, its exit is not called.
        if (stateId.equals(currentStateId)) {
            currentStateId = null;
        }
    }

    public void setState(String stateId) {
        State state = states.get(stateId);

        // An unknown id changes nothing: no exit, no enter. Passing the current id exits and then
        // re-enters that same state.
        if (state != null) {
            if (currentStateId != null) {
                states.get(currentStateId).exit();
            }

            state.enter();

            currentStateId = stateId;
        }
    }

    public void shutdown() {
        State state = states.get(currentStateId);
        if (state != null) {
            state.exit();
        }

        // States stay registered, so a later setState can start the machine again.
        currentStateId = null;
    }

    /**
     * Called whenever a touch has started.
     */
    @Override
    public void touchesBegan(MotionEvent motionEvent, View view) {
        final State state = states.get(currentStateId);

        if ((state != null) && (state instanceof TouchEvents)) {

            final TouchEvents touchEvents = (TouchEvents) state;
            touchEvents.touchesBegan(motionEvent, view);
        }
    }

    /**
     * Called whenever a touch has been cancelled.
     */
    @Override
    public void touchesCancelled(MotionEvent motionEvent, View view) {
        final State state = states.get(currentStateId);

        if ((state != null) && (state instanceof TouchEvents)) {

            final TouchEvents touchEvents = (TouchEvents) state;
            touchEvents.touchesCancelled(motionEvent, view);
        }
    }

    /**
     * Called whenever a touch has finished.
     */
    @Override
    public void touchesEnded(MotionEvent motionEvent, View view) {
        final State state = states.get(currentStateId);

        if ((state != null) && (state instanceof TouchEvents)) {

            final TouchEvents touchEvents = (TouchEvents) state;
            touchEvents.touchesEnded(motionEvent, view);
        }
    }

    /**
     * Called whenever a touch has moved.
     */
    @Override
    public void touchesMoved(MotionEvent motionEvent, View view) {
        final State state = states.get(currentStateId);

        if ((state != null) && (state instanceof TouchEvents)) {

            final TouchEvents touchEvents = (TouchEvents) state;
            touchEvents.touchesMoved(motionEvent, view);
        }
    }

    public void updateState(double dt, double nominalTimestepFactor) {
        if (currentStateId != null) {
            // update returns the next state's id, or null to stay. For example, "b" leads to
            // setState("b"), which exits the current state and enters b. An id that is not
            // registered is ignored.
            final String stateId = states.get(currentStateId).update(dt, nominalTimestepFactor);

            if (stateId != null) {
                setState(stateId);
            }
        }
    }
}

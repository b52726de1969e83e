/*
 * Keeps named State objects and tracks one active state by its key, calling exit on the old state
 * and enter on the new one at each switch. updateState lets the active state name its successor.
 * Touch and gesture callbacks go only to the active state, and only when it implements the
 * matching interface. After shutdown, or after the active state is removed, nothing gets updates
 * or events until setState runs again.
 */
package com.velteno.liboffers.gui.misc;

import android.view.MotionEvent;
import android.view.View;

import com.velteno.liboffers.gui.interaction.TouchEvents;
import com.velteno.liboffers.gui.interaction.gestures.GestureEvents;
import com.velteno.liboffers.gui.interaction.gestures.GestureRecognizer;

import java.util.HashMap;

public class StateMachine implements TouchEvents, GestureEvents {
	
	/**
	 * Key of the active state in states, or null when none is active; setState only stores keys
	 * that are registered at that moment.
	 */
	private String currentState;
	private HashMap<String, State> states;
	
	
	public StateMachine() {
		this.states = new HashMap<String, State>(2);
	}
	
	/**
	 * Null states and null or empty identifiers are ignored; a state already stored under the same
	 * identifier is replaced.
	 */
	public void addState(State state, String identifier) {
		if (state != null && identifier != null && identifier.length() > 0) {
			this.states.put(identifier, state);
		}
	}
	
	public void removeStateWithId(String stateId) {
		this.states.remove(stateId);
		// Clearing the active key here does not call exit on the removed state.
		if (stateId.equals(this.currentState)) {
			this.currentState = null;
		}
	}
	
	public void removeAllStates() {
		this.states.clear();
		this.currentState = null;
	}
	
	/**
	 * Unknown keys leave the machine unchanged; passing the key that is already active exits and
	 * then re-enters that same state.
	 */
	public void setState(String newState) {
		State state = this.states.get(newState);
		if (state != null) {
			if (this.currentState != null) {
				this.states.get(this.currentState).exit();
			}
			state.enter();
			this.currentState = newState;
		}
	}
	
	public void updateState(double timestep, double nominalTimestepFactor) {
		String newState = null;
		if (this.currentState != null) {
			// The active state returns the key to switch to, or null to stay where it is.
			newState = this.states.get(this.currentState).update(timestep, nominalTimestepFactor);
		}
		if (newState != null) {
			this.setState(newState);
		}
	}
	
	public void shutdown() {
		if (this.currentState != null) {
			this.states.get(this.currentState).exit();
		}
		this.currentState = null;
	}
	
	// interface GestureEvents
	public void gestureRecognized(GestureRecognizer gesture) {
		State state = this.states.get(this.currentState);
		if ((state != null) && (state instanceof GestureEvents)) {
			((GestureEvents)state).gestureRecognized(gesture);
		}
	}
	
	// interface TouchEvents
	public void touchesBegan(MotionEvent event, View view) {
		State state = this.states.get(this.currentState);
		if ((state != null) && (state instanceof TouchEvents)) {
			((TouchEvents)state).touchesBegan(event, view);
		}
	}

	public void touchesMoved(MotionEvent event, View view) {
		State state = this.states.get(this.currentState);
		if ((state != null) && (state instanceof TouchEvents)) {
			((TouchEvents)state).touchesMoved(event, view);
		}
	}

	public void touchesCancelled(MotionEvent event, View view) {
		State state = this.states.get(this.currentState);
		if ((state != null) && (state instanceof TouchEvents)) {
			((TouchEvents)state).touchesCancelled(event, view);
		}
	}

	public void touchesEnded(MotionEvent event, View view) {
		State state = this.states.get(this.currentState);
		if ((state != null) && (state instanceof TouchEvents)) {
			((TouchEvents)state).touchesEnded(event, view);
		}
	}

	
}

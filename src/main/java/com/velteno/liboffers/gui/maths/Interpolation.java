package com.velteno.liboffers.gui.maths;

public class Interpolation {

	private Interpolation() {

	}

	/**
	 * Simple linear interpolation.
	 * 
	 * @param start Interpolation start value
	 * @param end Interpolation end value
	 * @param deltaTime The time (0-1)
	 */
	public static float lerp(float start, float end, float deltaTime) {
		// At deltaTime 0 this returns start exactly, and at 1 it returns end exactly.
		return ((1 - deltaTime) * start + deltaTime * end);
	}

	/**
	 * Quick linear interpolation.
	 */
	public static float qlerp(float start, float end, float deltaTime) {
		// Algebraically the same as lerp with one multiply fewer, but at deltaTime 1 rounding may
		// miss end slightly.
		return ((end - start) * deltaTime + start);
	}
	
}

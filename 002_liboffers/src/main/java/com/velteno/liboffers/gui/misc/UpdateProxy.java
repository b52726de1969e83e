/*
 * Drives periodic updates of a delegate. In TIMER mode a java.util.Timer calls update on its own
 * background thread, which forwards to the delegate's doUpdate; in LINKED_TO_DRAW mode no timer is
 * created. Construction starts updating at once. startUpdating first stops a running timer, so a
 * second one is not left ticking beside it.
 */
package com.velteno.liboffers.gui.misc;

import com.velteno.liboffers.OfferSession.OffersFrameInterval;
import com.velteno.liboffers.OfferSession.OffersUpdateMethod;
import com.velteno.liboffers.utils.OffersLog;

import java.util.Timer;
import java.util.TimerTask;

public class UpdateProxy {
	
	private static String logTag = "UpdateProxy";
	private static boolean loggingEnabled = false;
	
	private UpdateProxyDelegate delegate;
	private OffersUpdateMethod updateMode;
	private Timer timer = null;
	private Thread thread = null;
	private double timestep;
	
	
	public UpdateProxy(UpdateProxyDelegate delegate, OffersUpdateMethod updateMode, OffersFrameInterval frameInterval) {
		this.delegate = delegate;
		this.updateMode = updateMode;
		this.startUpdating(frameInterval);
	}

	public void shutdown() {
		this.stopUpdating();
	}

	// Timer
	void createStandardTimer(OffersFrameInterval frameInterval) {	
		OffersLog.d(logTag, "createStandardTimer: " + frameInterval, loggingEnabled);
		// create the standard timer that ticks at the selected frame interval
		this.timestep = (1.0 / 60.0) * frameInterval.getValue();
		this.timer = new Timer("offersgui");
		TimerTask timerTask = new TimerTask() {

			public void run() {
				update();
			}
			
		};
		// The period is timestep in whole milliseconds, with the first run at once: an interval
		// value of 2 gives 1/30 s, which the cast turns into 33 ms.
		this.timer.schedule(timerTask, 0, (long) (this.timestep * 1000));	// 0 = no initial delay, timestep in ms	
	}
	
	public void destroyStandardTimer() {
		OffersLog.d(logTag, "destroyStandardTimer", loggingEnabled);
		this.timer.cancel();
		this.timer = null;
	}
	
	// Thread
	public void createThread(OffersFrameInterval frameInterval) {
		
	}
	
	public void destroyThread() {
		
	}
	
	// Common
	public void startUpdating(OffersFrameInterval frameInterval) {
		OffersLog.d(logTag, "startUpdating: " + frameInterval, loggingEnabled);
		// Any existing timer is torn down before a new one is scheduled.
		if (this.timer != null || this.thread != null) {
			this.stopUpdating();
		}
		switch (this.updateMode) {
		case TIMER:
			this.createStandardTimer(frameInterval);
			break;
		case LINKED_TO_DRAW:
			break;
		}
	}
	
	public void stopUpdating() {
		OffersLog.d(logTag, "stopUpdating", loggingEnabled);
		switch (this.updateMode) {
		case TIMER:
			this.destroyStandardTimer();
			break;
		case LINKED_TO_DRAW:
			break;
		}
	}
	
	public void update() {
		this.delegate.doUpdate();
	}
	
	public void threadUpdate() {	// Thread mode
		
	}
	
	public OffersUpdateMethod updateMethod() {
		return this.updateMode;
	}
	
	/**
	 * Only stores the mode; startUpdating and stopUpdating switch on it, so it takes effect at
	 * their next call.
	 */
	public void setUpdateMethod(OffersUpdateMethod updateMethod) {
		this.updateMode = updateMethod;
	}

}

package com.velteno.liboffers.gui.renderer.imageview;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.FrameLayout;

import com.velteno.liboffers.OfferSession.OffersFrameInterval;
import com.velteno.liboffers.OfferSession.OffersUpdateMethod;
import com.velteno.liboffers.gui.misc.UpdateProxy;
import com.velteno.liboffers.gui.misc.UpdateProxyDelegate;
import com.velteno.liboffers.gui.renderer.ViewController;
import com.velteno.liboffers.gui.ui.scenegraph.Scenegraph;
import com.velteno.liboffers.utils.DeviceUtils;
import com.velteno.liboffers.utils.OffersLog;

import java.util.Date;

/**
 * Drives scenegraph updates either from the UpdateProxy timer or from onDraw, depending on the
 * update method.
 */
public class ImageViewControllerImpl extends FrameLayout implements ViewController, UpdateProxyDelegate {
	
	private OffersUpdateMethod updateMethod;
	private OffersFrameInterval frameInterval;
	private double timestep;
	private boolean paused;
	private Date currentFrameTime;
	private Date previousFrameTime;
	private UpdateProxy updateProxy;
	
	
	public ImageViewControllerImpl(Context context) {
		super(context);
		
		// Children are not clipped, so sprites placed partly outside this view stay visible.
		this.setClipChildren(false); // FIXME - default in Android is true - need this in order to see elements offscreen
		
		this.paused = false;
		this.setClickable(true);
		// A layout skips onDraw unless told it draws, and onDraw drives LINKED_TO_DRAW updates.
		this.setWillNotDraw(false);
		// The proxy does not exist yet, so the stop and restart calls inside these setters do
		// nothing; the proxy then starts with the settings they chose.
		this.setFrameInterval(OffersFrameInterval.OFFERS_FRAME_INTERVAL_LOW);
		this.setUpdateMethod(OffersUpdateMethod.TIMER);
		// Seeds the frame clock so that the first performUpdate has a previous time to measure
		// against.
		this.advanceFrameClock();
		
		this.updateProxy = new UpdateProxy(this, this.updateMethod, this.frameInterval);
	}
	
	@Override
	public void cleanup() {
		this.updateProxy.shutdown();
		// Afterwards the stop and restart calls do nothing because of their null checks.
		this.updateProxy = null;
	}

	@Override
	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	@Override
	public boolean isPaused() {
		return this.paused;
	}

	@Override
	public void onPause() {
		// TODO - implement
	}

	@Override
	public void onResume() {
		// TODO - implement
	}

	@Override
	public OffersFrameInterval frameInterval() {
		return this.frameInterval;
	}

	@Override
	public void setFrameInterval(OffersFrameInterval frameInterval) {
		// Warn the user if they have tried choosing a frame interval while the update method is linked to the draw phase
		if( updateMethod == OffersUpdateMethod.LINKED_TO_DRAW) {
			// Drawing sets the pace in this mode, so the interval is forced to LOW.
			frameInterval = OffersFrameInterval.OFFERS_FRAME_INTERVAL_LOW;
			OffersLog.d("OffersImageViewController", "Limiting the frame interval to LOW because the update method is currently set to be linked to the draw phase");
		}	
		
		if (frameInterval != this.frameInterval) {
			this.frameInterval = frameInterval;
			// Seconds per frame, value / 60; e.g. a value of 2 gives 0.0333 s.
			this.timestep = 1.0/(60.0/frameInterval.getValue());
			// Stop, then restart, so the proxy's timer picks up the new period.
			this.stopUpdating();
			this.restartUpdating();
		}
	}

	@Override
	public OffersUpdateMethod updateMethod() {
		return this.updateMethod;
	}

	@Override
	public void setUpdateMethod(OffersUpdateMethod updateMethod) {
		// Older versions of Android are limited to updating in the draw phase
		if( !DeviceUtils.isRunningOnDeviceWithMinimumAPILevel(11) ) {
			updateMethod = OffersUpdateMethod.LINKED_TO_DRAW;
			OffersLog.d("OffersImageViewController", "Limiting the update method to be linked to the draw phase due to an older version of Android being detected");
		}
		
		// Changing update mechanism
		if( this.updateMethod != updateMethod ) {
			// The proxy is stopped under its old mode, so the old timer is cancelled before the
			// new mode starts.
			this.stopUpdating();
			if( this.updateProxy != null ) {
				this.updateProxy.setUpdateMethod(updateMethod);
			}
			this.restartUpdating();
			this.updateMethod = updateMethod;
		}
	}
	
	void restartUpdating() {
		this.advanceFrameClock();
		if( this.updateProxy != null ) {
			this.updateProxy.startUpdating(this.frameInterval);
		}
	}
	
	void stopUpdating() {
		if( this.updateProxy != null ) {
			this.updateProxy.stopUpdating();
		}
	}
	
	void advanceFrameClock() {
		this.previousFrameTime = this.currentFrameTime;
		this.currentFrameTime = new Date();
	}
	
	void logIfSlowUpdate() {
		// Measured gap between the two latest clock ticks, converted from ms to seconds.
		double timestep = ((double) (this.currentFrameTime.getTime() - this.previousFrameTime.getTime()))/ 1000;
		double expectedTimestep = 1.0/(60.0/frameInterval.getValue());
		// Warns at ten times the expected step; e.g. a value of 2 gives 0.0333 s expected and a
		// 0.333 s threshold.
		double expectedTimestepThreshold = expectedTimestep * 10;
		
		if( timestep >= expectedTimestepThreshold ) {
			OffersLog.publicAPI("Offers", "WARNING: Update longer than expected. [Timestep = " + timestep + ", Expected = " + expectedTimestep + ", Threshold = " + expectedTimestepThreshold + ", FrameInterval = " + frameInterval + "]");
		}
	}
	
	double getTimestep() {
		return this.timestep;
	}

	/**
	 * invalidate at the end requests another draw every time, keeping LINKED_TO_DRAW updates going
	 * continuously.
	 */
	@Override
	public void onDraw(Canvas canvas) {
		
		// Only update during the draw phase when the update method is linked to the draw phase
		if( this.updateMethod() == OffersUpdateMethod.LINKED_TO_DRAW ) {
			// From API level 11 the update is posted as a runnable instead of running directly
			if( DeviceUtils.isRunningOnDeviceWithMinimumAPILevel(11) ) {
				this.post(new Runnable() {

					@Override
					public void run() {
						performUpdate();
					}
					
				});
			} else {
				this.performUpdate();
			}
		}
		
		super.onDraw(canvas);
		
		// Redraw
		this.invalidate();
	}

	/**
	 * Called from the timer thread; posting moves the update onto the UI thread, where view
	 * changes must happen.
	 */
	@Override
	public void doUpdate() {
		// Update the UI on the GUI thread at the selected frame interval
		this.post(new Runnable() {

			@Override
			public void run() {
				performUpdate();
			}
			
		});
	}
	
	void performUpdate() {
		// The clock advances even while paused, so resuming does not report one long slow update.
		this.advanceFrameClock();
		this.logIfSlowUpdate();
		
		if (this.isPaused() == false) {
			this.updateScenegraph();
		}
	}
	
	void updateScenegraph() {
		double timestep = this.getTimestep();
		// Factor relative to a 1/30 s step; e.g. 0.0333 s gives ≈1.0 and 1/60 s gives ≈0.5.
		double nominalTimestepFactor = timestep / 0.0333333333;
		// A failing scenegraph update is logged and does not propagate out of the posted runnable;
		// the hook below still runs.
		try {
			Scenegraph.getInstance().update(timestep, nominalTimestepFactor);	// Update scenegraph
		} catch (Throwable t) {
			OffersLog.e("OffersImageViewController", "Failed to update scenegraph");
			t.printStackTrace();
		}
		this.update(timestep, nominalTimestepFactor);	// Run any hooked-in code
	}
	
	/**
	 * Hook for subclasses; it does nothing by default.
	 */
	protected void update(double timestep, double nominalTimestepFactor) {
	}

}

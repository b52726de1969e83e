package com.velteno.liboffers.gui.renderer.opengl;

import android.content.Context;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.velteno.liboffers.OfferSession.OffersFrameInterval;
import com.velteno.liboffers.OfferSession.OffersUpdateMethod;
import com.velteno.liboffers.gui.misc.UpdateProxy;
import com.velteno.liboffers.gui.misc.UpdateProxyDelegate;
import com.velteno.liboffers.gui.renderer.ViewController;
import com.velteno.liboffers.utils.OffersLog;

import java.lang.reflect.Constructor;
import java.util.Date;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Frame layout that hosts one OpenGLView. It drives rendering through an UpdateProxy and receives
 * the view's delegate callbacks.
 */
@SuppressWarnings("deprecation")
public class OpenGLViewController extends FrameLayout
implements UpdateProxyDelegate, ViewController, OpenGLViewDelegate
{
	// View managed by this view controller
	private OpenGLView view;
	
	/* Update management */
	private UpdateProxy updateProxy;
	private OffersFrameInterval frameInterval;
	private OffersUpdateMethod updateMethod;

	private Date previousUpdateTime;
	private Date lastUpdateTime;
			
	private double frameTimestep;
	
	private boolean	paused;

	/**
	 * @param context Context this view is running in
	 * 
	 * Create the view
	 */
	public OpenGLViewController(Context context) {
		super(context);
		initialise();
	}
	
	public OpenGLViewController(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialise();
	}
	
	protected void initialise() {
		OffersLog.d("OffersOpenGLViewController", "initialise");
		
		// Set defaults for update parameters
		setFrameInterval(OffersFrameInterval.OFFERS_FRAME_INTERVAL_LOW);
		// setFrameInterval runs first, while updateMethod is still null, so LOW is not forced
		// then. Both setters run before updateProxy exists, so their start and stop calls only
		// mark the time.
		setUpdateMethod(OffersUpdateMethod.TIMER);
				
		// Make sure (default) paused is false
		paused = false;
		
		// Built from the values the two setters just assigned.
		updateProxy = new UpdateProxy(this, updateMethod, frameInterval);
						
		setClickable(true);
		
		// By now the time has been marked several times, so checkUpdateTiming never sees a null
		// previousUpdateTime.
		markUpdateTime();
	}
	
	/**
	 * viewClass must be an OpenGLView subclass with a public constructor taking a Context. Any
	 * failure, including the cast, is rethrown as IllegalStateException.
	 */
	public void addOpenGLViewFromClass(Class<?> viewClass) {
		OffersLog.d("OffersOpenGLViewController", "addOpenGLViewFromClass: " + viewClass);
		if (viewClass == null) {
			throw new IllegalArgumentException("Invalid view class specified for OpenGLViewController");
		}
		else {
			try
			{
				//Get the class constructor accepting a context
				Constructor<?> con= viewClass.getConstructor(Context.class);
				//Create the view
				OpenGLView view = (OpenGLView) con.newInstance(getContext());
				
				//Add the view as a child of the view controller
				addView(view);

				//Take action on the newly added view
				onOpenGLViewAdded(view);
			}
			catch (Throwable th)
			{
				th.printStackTrace();
				throw new IllegalStateException("Failed to create OpenGL view");
			}
		}
	}
	
	/**
	 * The field is set before updateRenderMode, which does nothing without a view.
	 */
	public void onOpenGLViewAdded(OpenGLView view) {
		OffersLog.d("OffersOpenGLViewController", "onOpenGLViewAdded: " + view);
		//Register ourselves as the view delegate
		view.setDelegate(this);

		//Set the view on the controller
		setOpenGLView(view);
		
		//Update the view to handle any render mode changes
		updateRenderMode();
	}

	// Destroy and release resources.
	protected void doCleanup() {
		shutdown();
	}

	
	public void shutdown() {
		//Unregister us as the view delegate
		if (view != null)
			view.setDelegate(null);

		// With the proxy gone, later start and stop calls only mark the time.
		if (updateProxy != null) {
			updateProxy.shutdown();
			updateProxy = null;
		}
	}
	
	/*** Overlay view management ***/
	
	public OpenGLView getOpenGLView() {
		return view;
	}
	
	public void setOpenGLView(OpenGLView openGLView) {
		view = openGLView;
	}

	//Controls whether View and Layer management functionality is paused or not
	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	public boolean isPaused() {
		return paused;
	}
	
	@Override
	public void doUpdate()
	{
		// Prod the view to get it to render
		if (view != null)
		{
			// Under TIMER the view renders only when dirty, so each tick has to request a frame.
			view.requestRender();
		}
	}
	
	/**
	 * Reached through the view's delegate callbacks. The gap since the previous call is measured
	 * before updating.
	 */
	public void doUIUpdate() {
		//Mark the update time
		markUpdateTime();
		
		//Make sure update timing is as expected
		checkUpdateTiming();
		
		//Update the view if it's not paused
		if(!paused) { 
			OffersLog.d("OffersOpenGLViewController", "Update start", false);
			update();
			OffersLog.d("OffersOpenGLViewController", "Update end", false);	
		}	
	}
	
	public void doUIDraw() {
		OffersLog.d("OffersOpenGLViewController", "Render start", false);
		render();
		OffersLog.d("OffersOpenGLViewController", "Render end", false);			
	}
	
	//Should be overridden in subclasses if there is anything to update outside of the view (e.g. layers).
	public void update() {
	}
	
	//Should be overridden in subclasses if there is anything to render outside of the view (e.g. layers).
	public void render() {
		//Draw the view
		view.display();
	}
	
	public void openGLViewDrawInRect(OpenGLView openGLView, Rect bounds) { 
		//Nothing to draw by default
	}

	public OffersFrameInterval frameInterval() { 
		return frameInterval; 
	}
	
	public void setFrameInterval(OffersFrameInterval frameInterval) { 
		// While updates are linked to the draw phase, any requested interval is replaced with LOW.
		if (updateMethod == OffersUpdateMethod.LINKED_TO_DRAW) {
			// Force to low while updates are linked to the draw phase
			frameInterval = OffersFrameInterval.OFFERS_FRAME_INTERVAL_LOW;

			OffersLog.d("OffersOpenGLViewController", "Limiting the frame interval to LOW because the update method is currently set to be linked to the draw phase");
		}
		
		// Asking for the current interval again restarts nothing.
		if (frameInterval != this.frameInterval) {
			this.frameInterval = frameInterval;
			// A value of 2 gives 1 / (60 / 2) = 1/30 s, about 0.033 s.
			frameTimestep = 1.0 / (60.0 / frameInterval.getValue());

			stopUpdating();
			startUpdating();
		}
	}
	
	public OffersUpdateMethod updateMethod() { 
		return updateMethod; 
	}
	
	public void setUpdateMethod(OffersUpdateMethod updateMethod) { 
		// startUpdating runs while the field still holds the old method. The proxy has already
		// been given the new one.
		if (this.updateMethod != updateMethod) {
			stopUpdating();

			if (updateProxy != null)
				updateProxy.setUpdateMethod(updateMethod);			

			startUpdating();

			this.updateMethod = updateMethod;
		}

		//Update the view to handle any render mode changes
		updateRenderMode();		
	}

	void updateRenderMode() {
		// TIMER renders on request from doUpdate. Every other method renders continuously.
		if(updateMethod == OffersUpdateMethod.TIMER)
		{
			if (view != null)
				view.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		} else
		{
			if (view != null)
				view.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
		}			
	}
	
	void startUpdating() {
		markUpdateTime();

		if (updateProxy != null) {
			updateProxy.startUpdating(frameInterval);
		}
	}

	void stopUpdating() {
		if (updateProxy != null) {
			updateProxy.stopUpdating();
		}
	}

	void markUpdateTime() {
		//Store the previous update time
		previousUpdateTime = lastUpdateTime;
		//Store the current update time
		lastUpdateTime = new Date();
	}
	
	void checkUpdateTiming() {
		// Seconds between the last two markUpdateTime calls.
		double timeSinceLastUpdate = ((double)(lastUpdateTime.getTime() - previousUpdateTime.getTime()) / 1000.0);

		double expectedTimeBetweenUpdates = 1.0 / (60.0 / frameInterval.getValue());
		// Warns at ten times the expected gap. For example, a value of 1 gives 1/60 s expected and
		// a threshold of about 0.167 s.
		double maximumAcceptableTime = expectedTimeBetweenUpdates * 10.0;

		//If a long enough has passed between updates, log a warning to the console
		if(timeSinceLastUpdate >= maximumAcceptableTime) {
			OffersLog.publicAPI("Offers", "WARNING: Update longer than expected. [Timestep = " + timeSinceLastUpdate + ", Expected = " + expectedTimeBetweenUpdates + ", Threshold = " + maximumAcceptableTime + ", FrameInterval = " + frameInterval + "]");
		}
	}

	public double timeSinceLastUpdate() { 
		// Returns the nominal step derived from the frame interval, not the measured gap.
		return frameTimestep; 
	}
		
	/**
	 * Requires an OpenGL view to have been added. The decision is left to that view.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		
		//Check if the OpenGL view should intercept the event
	    boolean handled = getOpenGLView().onInterceptTouchEvent(ev);
	    
	    OffersLog.d("OffersOpenGLViewController", "onInterceptTouchEvent returning " + handled, false);
		
	    return handled;
	}
		
	@Override
	public boolean onTouchEvent(MotionEvent ev) {			
			//Send all other events to OpenGL
			boolean handled = getOpenGLView().onTouchEvent(ev);
						
			OffersLog.d("OffersOpenGLViewController", "onTouchEvent returning " + handled, false);
			
			return handled;
	}
	
	/** OpenGLViewDelegate implementations **/
	public void onSurfaceChanged(GL10 glUnused, int width, int height)
	{
		OffersLog.d("OffersOpenGLViewController","onSurfaceChanged - " + width + ", " + height);
	}

	public void onSurfaceCreated(GL10 glUnused, EGLConfig config) {
		OffersLog.d("OffersOpenGLViewController", "onSurfaceCreated");
	}
	
	/**
	 * Requires an OpenGL view. GLSurfaceView needs onPause and onResume passed on from its host.
	 */
	public void onPause()
	{
		OffersLog.d("OffersOpenGLViewController", "onPause");
		//We must notify the child view that it is going to be paused
		getOpenGLView().onPause();
	}
	
	public void onResume()
	{
		OffersLog.d("OffersOpenGLViewController", "onResume");
		//We must notify the child view that it is about to receive focus again
		getOpenGLView().onResume();
	}
}

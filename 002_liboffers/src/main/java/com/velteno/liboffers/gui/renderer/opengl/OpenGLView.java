/*
 * Hosts an OpenGL ES 2.0 surface that renders on demand over other views with a transparent
 * background, and eases a clear colour toward a target colour. It passes itself to the
 * OpenGLRendererAdapter it installs as renderer and, as an OpenGLRendererDelegate, forwards
 * surface, UI update and draw callbacks to an optional OpenGLViewDelegate. On a surface change,
 * setupView checks that a context is current, records the bounds, and sets the viewport, blending
 * and clear colour. Each updateWithTimestep moves the current background colour toward the target
 * and flags a change, and display then pushes that colour to glClearColor before asking the
 * delegate to draw.
 */
package com.velteno.liboffers.gui.renderer.opengl;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.velteno.liboffers.utils.OffersLog;

import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

public class OpenGLView extends GLSurfaceView implements OpenGLRendererDelegate
{
	/**
	 * Receives forwarded callbacks; every forwarding method checks it for null, so with no
	 * delegate those calls do nothing.
	 */
	private OpenGLViewDelegate delegate = null;
	
	private OpenGLContextFactory contextFactory;
	private OpenGLRendererAdapter renderer;

	private Rect bounds;
	private PointF center;
	
	private EGLContext previousContext; 
	private EGLContext pendingContext;
	/**
	 * Context found current on the render thread by the last setupView; it is only checked against
	 * EGL_NO_CONTEXT.
	 */
	private EGLContext currentContext;
	
	/**
	 * ARGB colour the animated background eases toward; the colour actually applied is
	 * currentBackgroundColour.
	 */
	private int targetBackgroundColour;
	
	//Animated background colour
	private int currentBackgroundColour;
	/**
	 * Gates the animation: when false, target changes flag nothing, updateWithTimestep leaves the
	 * current colour alone and display skips reapplying it.
	 */
	protected boolean backgroundLayerEnabled;
	/**
	 * Only stored and returned here, for callers and subclasses.
	 */
	protected boolean backgroundLayerActive;
	/**
	 * True when the clear colour must be reapplied; each updateWithTimestep with the layer enabled
	 * overwrites it with whether that step moved the colour.
	 */
	private boolean backgroundColourChanged;	
	
	IntBuffer bufferOne;
	IntBuffer bufferTwo;
	IntBuffer bufferThree;
	IntBuffer bufferFour;

	public OpenGLView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initialise();
	}

	//For creating the views at runtime
	public OpenGLView(Context context)
	{
		super(context);
		initialise();
	}

	protected void initialise()
	{
		OffersLog.d("OffersOpenGLView", "initialise");

		//Render layout appearance in graphical layout editor without loading OpenGL
		if (isInEditMode()){
			return;
		}

		//Initialise animated background view colour properties
		targetBackgroundColour = Color.TRANSPARENT;
		currentBackgroundColour = Color.TRANSPARENT;
		backgroundColourChanged = false;
		backgroundLayerEnabled = false;

		bufferOne = IntBuffer.allocate(1);
		bufferTwo = IntBuffer.allocate(1);
		bufferThree = IntBuffer.allocate(1);
		bufferFour = IntBuffer.allocate(1);

		contextFactory = new OpenGLContextFactory();
		// GLSurfaceView requires the context factory, client version and config chooser to be set
		// before setRenderer, which starts the render thread.
		setEGLContextFactory(contextFactory);
		setEGLContextClientVersion(2);

		//No stencil buffer 
		setEGLConfigChooser(8, 8, 8, 8, 16, 0);

		//Transparent background
		getHolder().setFormat(PixelFormat.TRANSPARENT); 

		//Allow transparency
		setZOrderOnTop(true);

		renderer = new OpenGLRendererAdapter(this);
		// setRenderMode below goes to the render thread created by this call, so it has to come
		// after it.
		setRenderer(renderer);

		//Manually control rendering
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
	}
	
	/**
	 * Clearing the adapter's delegate stops it calling back into this view; renderer and
	 * contextFactory are null afterwards.
	 */
	public void cleanup() {
		OffersLog.d("OffersOpenGLView", "cleanup");
	
		//Destroy the contexts
		previousContext = null;
		pendingContext = null;
		
		renderer.setDelegate(null);
		renderer = null;
		contextFactory = null;
	}
	
	/**
	 * The target is always stored, but while the layer is disabled no change is flagged and no
	 * interpolation runs toward it.
	 */
	public void setTargetBackgroundColour(int backgroundColour) {
		targetBackgroundColour = backgroundColour;
		
		if(backgroundLayerEnabled) {
			backgroundColourChanged = true;
		}
	}
	
	public int targetBackgroundColour() {
		return targetBackgroundColour;
	}
	
	public void setBackgroundLayerEnabled(boolean active) {
		backgroundLayerEnabled = active;
	}
	
	public boolean isBackgroundLayerEnabled() {
		return backgroundLayerEnabled;
	}
	
	public boolean isBackgroundLayerActive() {
		return backgroundLayerActive;
	}
	
	public void setBackgroundLayerActive(boolean active) {
		backgroundLayerActive = active;
	}
	
	public boolean hasBackgroundColourChanged() {
		return backgroundColourChanged;
	}
	
	public void setBackgroundColourChanged(boolean flag) {
		backgroundColourChanged = flag;
	}
	
	public void setDelegate(OpenGLViewDelegate delegate) {
		OffersLog.d("OffersOpenGLView", "setting OpenGLView delegate: " + delegate);
		this.delegate = delegate;
	}

	/**
	 * Null until the first setupView.
	 */
	public Rect getBounds() {
		return bounds;
	}
	
	//Override this in subclasses to intercept touch events
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		//Return false by default
		return false;
	}

	/**
	 * Must run on the render thread with a GL context current, as onSurfaceChanged does with a
	 * rect covering the whole surface; otherwise it throws IllegalStateException before touching
	 * any GL state.
	 */
	public void setupView(Rect viewBounds) {
		OffersLog.d("OffersOpenGLView", "setupView");

		//Retrieve the current EGL context		
		currentContext = currentEglContext();

		if (currentContext.equals(EGL10.EGL_NO_CONTEXT)) {
			throw new IllegalStateException("Render thread OpenGL context is invalid");
		}

		int width;
		int height;

		bounds = viewBounds;

		width = bounds.width();
		height = bounds.height();
		// Midpoint of the bounds; for example, a 1080 by 1920 surface gives (540, 960).
		center = new PointF(width * 0.5f, height * 0.5f);

		OffersLog.d("OffersOpenGLView", "Setting viewport size (" + 0 + "," + 0 + "," + width + "," + height);

		//Set the viewport
		GLES20.glViewport(0, 0, width, height);

		//Setup GL
		GLES20.glEnable(GLES20.GL_BLEND);
		// Uses the current colour, not the target, so a surface change keeps the animation where
		// it was.
		applyBackgroundColour();

		//Cache available OpenGL ES extensions
		OpenGLExtensions.cacheOpenGLESExtensions();
	}

	/**
	 * If a target is set while the current colour already matches it, the setter raises the flag
	 * and this call clears it again, since nothing moved.
	 */
	public void updateWithTimestep(double timeStep, double nominalTimestepFactor) {

		if(backgroundLayerEnabled) {
			backgroundColourChanged = interpolateBackgroundColour(timeStep, nominalTimestepFactor);
		}
	}

	/**
	 * Moves each channel 20% of the remaining gap per step, scaled by nominalTimestepFactor. For
	 * example, current 0, target 255 and factor 1 give 51, then 92 on the next step.
	 */
	private boolean interpolateBackgroundColour(double timeStep, double nominalTimestepFactor) {
		//Set this to true if we need to update the background layer colour
		boolean newBackgroundColour = false;
		
		// Channels are normalised to the 0 to 1 range so that the threshold and the blend factor
		// work in unit terms.
		float targetRed = (float) Color.red(targetBackgroundColour)/255f;
		float targetGreen = (float) Color.green(targetBackgroundColour)/255f;
		float targetBlue = (float) Color.blue(targetBackgroundColour)/255f;
		float targetAlpha = (float) Color.alpha(targetBackgroundColour)/255f;

		float currentRed = (float) Color.red(currentBackgroundColour)/255f;
		float currentGreen = (float) Color.green(currentBackgroundColour)/255f;
		float currentBlue = (float) Color.blue(currentBackgroundColour)/255f;
		float currentAlpha = (float) Color.alpha(currentBackgroundColour)/255f;

		// Below one channel step (1/255, about 0.0039), so a channel that differs by a single unit
		// still counts as unfinished.
		float blendThresh = 0.001f;

		float deltaRed = targetRed - currentRed;
		float deltaGreen = targetGreen - currentGreen;
		float deltaBlue = targetBlue - currentBlue;
		float deltaAlpha = targetAlpha - currentAlpha;

		if(Math.abs(deltaAlpha) > blendThresh || 
		   Math.abs(deltaRed) > blendThresh ||
		   Math.abs(deltaGreen) > blendThresh ||
		   Math.abs(deltaBlue) > blendThresh) {

			//Nominal timestep factor * fixed blend multiplier
			float timeFactor = 0.2f * (float)nominalTimestepFactor;

			//New colour channel values
			float alpha = (currentAlpha + deltaAlpha * timeFactor);
			float red = (currentRed + deltaRed * timeFactor);
			float green = (currentGreen + deltaGreen * timeFactor);
			float blue = (currentBlue + deltaBlue * timeFactor);

			// Rising channels round up and falling channels round down, so 0.36 * 255 = 91.8 becomes 92 when rising.
			currentBackgroundColour = Color.argb(stepChannel(alpha, deltaAlpha), stepChannel(red, deltaRed), stepChannel(green, deltaGreen), stepChannel(blue, deltaBlue));
			
			newBackgroundColour = true;
		}
		else {
			newBackgroundColour = false;
		}
		
		return newBackgroundColour;
	}
	
	/**
	 * Rounding away from the old value guarantees progress: 254 rising to 255 blends to 254.2,
	 * which rounds up to 255, and 1 falling to 0 gives 0.8, which truncates to 0. With plain
	 * truncation, 254 would stay at 254 and the change flag would stay set. The result is capped
	 * at 255.
	 */
	private static int stepChannel(float value, float delta) {
		int channel = (int)(value*255f);
		if (delta > 0f && channel < value*255f) {
			channel++;
		}
		return Math.min(channel, 255);
	}
	
	/**
	 * Sets the clear colour before the delegate draws, so any clear it issues uses this frame's
	 * blended colour.
	 */
	public void display() {
		//Apply the background colour before rendering subviews
		if(backgroundLayerEnabled && backgroundColourChanged) {
			applyBackgroundColour();
		}
		
		if (delegate != null) {
			delegate.openGLViewDrawInRect(OpenGLView.this, bounds);
		}
	}
	
	/**
	 * Only changes the GL clear-colour state; it has no visible effect until a glClear runs, and
	 * this class does not issue one.
	 */
	void applyBackgroundColour() {
		float red = (float) Color.red(currentBackgroundColour)/255f; 
		float green = (float) Color.green(currentBackgroundColour)/255f;
		float blue = (float) Color.blue(currentBackgroundColour)/255f;
		float alpha = (float) Color.alpha(currentBackgroundColour)/255f;

		GLES20.glClearColor(red, green, blue, alpha);
	}

	//Context binding always succeeds

	public boolean bindContext() {
		// Both binding methods do no EGL work and report success.
		return true;
	}

	public boolean unbindContext() {
		return true;
	}

	/**
	 * Reads the context current on the calling thread, which is EGL_NO_CONTEXT on a thread without
	 * one.
	 */
	private EGLContext currentEglContext()
	{ return ((EGL10) EGLContext.getEGL()).eglGetCurrentContext(); }

	@Override
	public void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		OffersLog.d("OffersOpenGLView", "onAttachedToWindow");
	}

	@Override
	public void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		OffersLog.d("OffersOpenGLView", "onDetachedFromWindow");
	}

	//OpenGLRendererDelegate methods (forwarded to delegate)
	@Override
	public void openGLViewDrawInRect(OpenGLView view, Rect rect)
	{
		if (delegate != null)
			delegate.openGLViewDrawInRect(view, rect);		
	}

	@Override
	public void doUIUpdate() {
		if (delegate != null)
			delegate.doUIUpdate();	
	}
	
	@Override
	public void doUIDraw() {
		if (delegate != null)
			delegate.doUIDraw();	
	}
	
	@Override
	public void onSurfaceChanged(GL10 glUnused, int width, int height)
	{
		OffersLog.d("OffersOpenGLView", "onSurfaceChanged - " + width + ", " + height);
		
		// The viewport, bounds and clear colour are set before the delegate hears about the new
		// size.
		setupView(new Rect(0,0,width,height));
		if (delegate != null)
			delegate.onSurfaceChanged(glUnused, width, height);		
	}

	@Override
	public void onSurfaceCreated(GL10 glUnused, EGLConfig config)
	{
		OffersLog.d("OffersOpenGLView", "onSurfaceCreated");
		// No GL state is configured here; that happens in onSurfaceChanged.
		if (delegate != null)
			delegate.onSurfaceCreated(glUnused, config);		
	}
}

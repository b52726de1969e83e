/*
 * Shows one image as an ImageView child of a given view group, placed by absolute coordinates. The
 * image comes either straight from a Bitmap or from decoding a named asset in the active theme's
 * images folder. Position, size and rotation are kept in fields, and the position and size setters
 * push the resulting rectangle to the view through applyFrame. Alpha and scale use the view's own
 * properties on API 11 and up.
 */
package com.velteno.liboffers.gui.renderer.imageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.velteno.liboffers.gui.renderer.Sprite;
import com.velteno.liboffers.gui.theme.Theme;
import com.velteno.liboffers.gui.theme.ThemeManager;
import com.velteno.liboffers.utils.DeviceUtils;
import com.velteno.liboffers.utils.OffersLog;

import java.io.IOException;
import java.io.InputStream;

public class SpriteImageViewImpl extends ImageView implements Sprite {
	
	private Point position;
	private Point rotation;
	private String identifier;
	private int width;
	private int height;
	
	
	/**
	 * Leaves identifier, image and parent unset so a subclass can check its own arguments and
	 * attach itself.
	 */
	protected SpriteImageViewImpl(Context context) {	// keep for subclass
		super(context);
		this.position = new Point(0,0);
		this.rotation = new Point(0,0);
	}
	
	/**
	 * Every argument is checked before any field is set, so a bad call throws without touching the
	 * parent view.
	 */
	public SpriteImageViewImpl(Context context, String identifier, Bitmap image, ViewGroup parentView) throws IllegalArgumentException {
		super(context);
		if (identifier == null || identifier.isEmpty()) {
			throw new IllegalArgumentException("Invalid identifier specified for Sprite");
		}
		if (image == null) {
			throw new IllegalArgumentException("Invalid image specified for Sprite");
		}
		if (parentView == null) {
			throw new IllegalArgumentException("Invalid view group specified for Sprite");
		}
		this.identifier = identifier;
		this.position = new Point(0,0);
		this.setBackgroundColor(Color.TRANSPARENT);
		this.setImageBitmap(image);
		// The view starts with zero size and is shifted far up and left by negative margins;
		// applyFrame later gives it its real bounds.
		FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(0, 0, Gravity.NO_GRAVITY);
		flp.setMargins(-1000, -1000, 0, 0);	// TODO - avoid this hack
		parentView.addView(this, flp);
	}
	
	public SpriteImageViewImpl(Context context, String identifier, String spriteName, ViewGroup parentView) throws IllegalArgumentException {
		super(context);
		if (identifier == null || identifier.isEmpty()) {
			throw new IllegalArgumentException("Invalid identifier specified for Sprite");
		}
		if (spriteName == null || spriteName.isEmpty()) {
			throw new IllegalArgumentException("Invalid asset specified for Sprite");
		}
		if (parentView == null) {
			throw new IllegalArgumentException("Invalid view group specified for Sprite");
		}
		
		this.identifier = identifier;
		this.position = new Point(0,0);
		this.setBackgroundColor(Color.TRANSPARENT);
		Bitmap image = null;
		
		Theme activeTheme = ThemeManager.getInstance().activeTheme();
		InputStream is = null;
		// A NullPointerException or IOException from opening or decoding is logged and leaves the
		// sprite without an image, but it is still added to the parent.
		try {
			is = activeTheme.openAsset(spriteName, this.getContext(), "images");
			try {
				image = BitmapFactory.decodeStream(is);
			} finally {
				try {
					// Closed in finally so the stream is released even when decoding throws; a
					// failure to close is ignored.
					is.close();
				} catch (IOException e) {
				}
			}
			
		} catch (NullPointerException npe) {
		    // TODO - error handling
			OffersLog.e("OffersSprite", "Failed to create sprite " + spriteName);
			OffersLog.e("OffersSprite", npe.getLocalizedMessage());
		} catch (IOException e) {
	    	// TODO - error handling
			OffersLog.e("OffersSprite", "Failed to create sprite " + spriteName);
			OffersLog.e("OffersSprite", e.getLocalizedMessage());
	    }
	    
		if (image != null) {
			this.setImageBitmap(image);
		}
		// Unlike the Bitmap constructor, this one keeps the parent's default layout parameters.
		parentView.addView(this);
	}
	
	/**
	 * Detaches the view from its current parent, if it has one.
	 */
	public void shutdown() {
		ViewGroup vgroup = (ViewGroup) this.getParent();
		if (vgroup != null) {
			vgroup.removeView(this);
		}
	}
	
	public void setPosition(PointF position) {
		// Coordinates are truncated toward zero, so 3.9 becomes 3 and -3.9 becomes -3.
		this.position = new Point((int)position.x, (int)position.y);
		this.applyFrame();
	}
	
	/**
	 * The rectangle's right and bottom are stored as width and height, not as edges: a frame of
	 * (10, 20, 50, 30) gives bounds from 10,20 to 60,50.
	 */
	public void setFrame(RectF frame) {
		this.position = new Point((int)frame.left, (int)frame.top);
		this.width = (int)frame.right;
		this.height = (int)frame.bottom;
		this.applyFrame();
	}
	
	public void setMatrix(float[] matrix) {	// not supported
	}
	
	@Override
	public void updateAlpha(float alpha) {
		// Before API 11 a view has no alpha property, so the drawable's 0 to 255 alpha is set
		// instead; 0.5 becomes 127.
		if( DeviceUtils.isRunningOnDeviceWithMinimumAPILevel(11) ) {
			this.setAlpha(alpha);
		} else {
			// Older versions fall back to the drawable's alpha
			if( this.getDrawable() != null ) {
				this.getDrawable().setAlpha((int) (alpha * 255));
			}
		}
	}
	
	public String getIdentifier() {
		return this.identifier;
	}
	
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
	}
	
	public void setScale(float width, float height) {
		// Below API 11, where setScaleX and setScaleY do not exist, scaling is ignored.
		if( DeviceUtils.isRunningOnDeviceWithMinimumAPILevel(11) ) {
			super.setScaleX(width);
			super.setScaleY(height);
		}
	}
	
	public void setWidth(int width) {
		this.width = width;
		this.applyFrame();
	}
	
	public void setHeight(int height) {
		this.height = height;
		this.applyFrame();
	}
	
	public void setRotation(PointF rotation) {
		this.rotation = new Point((int)rotation.x, (int)rotation.y);
		this.applyFrame();
	}
	
	public void drawWithProjectionMatrix(float[] matrix) {	// not supported
	}
	
	/**
	 * Sets the view's bounds directly, from position to position plus the stored width and height.
	 */
	void applyFrame() {
		super.setFrame(this.position.x, this.position.y, this.position.x + this.width, this.position.y + this.height);
	}
	
}

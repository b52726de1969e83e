package com.velteno.liboffers.gui.renderer;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.HashMap;

/**
 * Renderer-independent sprite operations; the identifier is the name the sprite was created with.
 */
public interface Sprite {
	
	public void shutdown();
	
	public void setPosition(PointF position);
	
	public void setFrame(RectF frame);
	
	public void setMatrix(float[] matrix);
	
	/**
	 * Alpha ranges from 0 to 1.
	 */
	void setAlphaMultiplier(float alpha);
	float getAlphaMultiplier();
	
	String getIdentifier();
	
	public void setScale(float width, float height);
	public void setWidth(int width);
	public void setHeight(int height);
	public void setRotation(PointF rotation);
	/**
	 * force draws the sprite even where it would be skipped, as for hit detection.
	 */
	public void drawWithProjectionMatrix(float[] matrix, boolean force);
	/**
	 * Rebuild the GL objects after the GL context was recreated, from the sprite's own image or
	 * from the given one.
	 */
	public void recreate();
	public void recreate(Bitmap bitmap, HashMap<String, Object> shaderData, boolean recycleBitmap);
	public void setEnableCustomBlending(boolean enable);
	public void setBlendFactorSource(int blendFactor);
	public void setBlendFactorDestination(int blendFactor);
	
}

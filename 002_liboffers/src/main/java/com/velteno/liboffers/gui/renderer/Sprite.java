package com.velteno.liboffers.gui.renderer;

import android.graphics.PointF;
import android.graphics.RectF;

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
	void updateAlpha(float alpha);
	
	String getIdentifier();
	
	public void setScale(float width, float height);
	public void setWidth(int width);
	public void setHeight(int height);
	public void setRotation(PointF rotation);
	public void drawWithProjectionMatrix(float[] matrix);
	
}

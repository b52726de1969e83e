/*
 * Shows a badge image with a line of text as an Android view in one corner of the screen, driven
 * by a scene graph through the SceneNode calls. initialise adds the view to the supplied parent,
 * sizes it from the device content scale, places it at the chosen corner and builds a badge image
 * sprite and a text sprite. processMessage replaces the text sprite or starts a dismissal and sets
 * new easing targets. Each update call lays out the sprites and then eases alpha, scale and
 * position toward those targets, removing the node from the scene graph once a dismissal fade has
 * finished.
 */
package com.velteno.liboffers.gui.bubblegui.badgenode.imageview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.gui.renderer.Sprite;
import com.velteno.liboffers.gui.renderer.imageview.SpriteImageViewImpl;
import com.velteno.liboffers.gui.renderer.imageview.SpriteTextImageViewImpl;
import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;
import com.velteno.liboffers.gui.ui.scenegraph.Scenegraph;
import com.velteno.liboffers.utils.DeviceUtils;
import com.velteno.liboffers.utils.OffersLog;

import java.util.HashMap;

//
// BadgeNode is a UI badge with dynamic text
//
public class BadgeNodeImageViewImpl extends FrameLayout implements SceneNode {
	private Sprite badgeSprite;
	private Sprite textSprite;
	private String text;
	private OfferSession.OffersCorner corner;
	/**
	 * Set only by the "shutdown" message; once alpha has reached its target, update removes the
	 * node from the scene graph.
	 */
	private boolean dismissing;
	
	// location
	private PointF position;
	private PointF scale;
	private float padding;
	
	// dynamic text
	private Point badgeSize;
	/**
	 * Top-left of the text frame inside the view, computed once in initialise and not changed as
	 * the badge scale eases.
	 */
	private PointF textOffset;
	private Typeface typeface;
	private float textFontSize;
	private int textColor;
	private int textStrokeWidth;
	
	// alpha
	private float alphaMultiplier;
	
	// easing
	private float targetAlpha;
	/**
	 * Easing targets; update moves alpha, scale and position a fraction of the remaining distance
	 * toward these on every call.
	 */
	private PointF targetScale;
	private PointF targetPosition;
	
	public BadgeNodeImageViewImpl(Context context) {
		super(context);
		setBackgroundColor(0x00000000);
		position = new PointF();
		scale = new PointF();
		badgeSize = new Point();
		textOffset = new PointF();
	}
	
	/**
	 * SceneNode
	 */
	
	public void initialise(HashMap<String, Object> initialisationData) {
		OffersLog.d("OffersBadgeNode", "Badge Node Initialisation Data: " + initialisationData);
		
		// add to parent view, but move offscreen
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(0, 0, 0);
		// A zero-size view with margins of -1000 stays out of sight until setPosition gives it
		// real bounds.
		params.setMargins(-1000, -1000, 0, 0);
		((ViewGroup)initialisationData.get("parentview")).addView(this, params);
		
		// default properties
		dismissing = false;
		text = (String)initialisationData.get("text");
		corner = OfferSession.OffersCorner.OFFERS_CORNER_BOTTOM_RIGHT;
		if (initialisationData.containsKey("corner")) {
			corner = (OfferSession.OffersCorner)initialisationData.get("corner");
		}
		float scaleFactor = DeviceUtils.contentScaleFactor(getContext());
		// With a content scale factor of 2, the badge starts as a 64 by 64 square and padding is
		// 16.
		float baseScale = 32.f*scaleFactor;
		scale = new PointF(baseScale, baseScale);
		// targetScale is the same object as scale, so the scale differences in update stay zero
		// until an "update" message assigns a new target.
		targetScale = scale;
		// Must come after scale is assigned, because cornerPosition reads scale as the badge size.
		setPosition(cornerPosition(corner));
		targetPosition = position;
		padding = 8*scaleFactor;
		
		// text properties
		badgeSize = new Point(32, 32); // assumed size of the badge for text placement
		// With scale 64 and a 32 by 32 text area, the offset is (64-32)/2 = 16 on each axis, which
		// centres the text; with a scale factor of 1 it is 0.
		float textOffsetX = (scale.x-badgeSize.x)/2.f; // centered in width
		float textOffsetY = (scale.y-badgeSize.y)/2.f; // centered in height
		textOffset = new PointF(textOffsetX, textOffsetY);
		typeface = Typeface.DEFAULT_BOLD;
		textColor = 0xFFFFFFFF;
		textStrokeWidth = 0;
		
		// badge sprite
		badgeSprite = new SpriteImageViewImpl(getContext(), "badge", "badge.png", this);
		
		// text sprite
		textFontSize = 34.f;
		textSprite = new SpriteTextImageViewImpl(getContext(), text, text,
										 this, badgeSize, Paint.Align.CENTER,
										 typeface, textFontSize, textColor, textStrokeWidth);
		
		// alpha fade in
		alphaMultiplier = 0.f;
		targetAlpha = 1.f;
		
		// layout sprites
		layoutSprites();
	}
	public void shutdown() {
		if (badgeSprite != null) {
			badgeSprite.shutdown();
			badgeSprite = null;
		}
		if (textSprite != null) {
			textSprite.shutdown();
			textSprite = null;
		}
		// Detaches the view from the parent it was added to in initialise, if it is still
		// attached.
		ViewGroup parentView = (ViewGroup)getParent();
		if (parentView != null) {
			parentView.removeView(this);
		}
	}
	public void offerReleased(Intent eventIntent) {
		removeFromScene();
	}
	public void processMessage(HashMap<String, Object> message) {
		OffersLog.d("OffersBadgeNode", "Badge Node received message: " + message);
		
		// handle message identifier
		String identifier = (String)message.get("identifier");
		// Identifiers other than "update" and "shutdown" are ignored.
		if (identifier.equals("update")) {
			// update text
			String newText = (String)message.get("text");
			// A message without text leaves the current text sprite and targets unchanged.
			if (newText == null) {
				return;
			}
			// remove and re-create text sprite
			textSprite.shutdown();
			textSprite = null;
			
			// create new text sprite with text
			text = newText;
			textSprite = new SpriteTextImageViewImpl(getContext(), text, text,
											 this, badgeSize, Paint.Align.CENTER,
											 typeface, textFontSize, textColor,textStrokeWidth);
			
			// future scale and position
			float desiredWidth = 8*(text.length() + 1); // 8 pixels per letter
			targetScale = new PointF(desiredWidth, 16);
			// The new target is a new object, so position no longer aliases it. It is placed using
			// the new target scale, since cornerPosition reads scale as the badge size.
			PointF currentScale = scale;
			scale = targetScale;
			targetPosition = cornerPosition(corner);
			// scale is restored so that update eases from the current size toward the new target.
			scale = currentScale;
		} else if (identifier.equals("shutdown")) {
			// dismiss the badge
			targetAlpha = 0.f;
			dismissing = true;
		}
	}
	public void update(double timeStep, double timeStepFactor) {
		
		// update scene node
		//
		
		// sprite layout
		layoutSprites();
		
		// alpha
		//
		float alphaDifference = targetAlpha - alphaMultiplier;
		if (Math.abs(alphaDifference) > 0.001f) {
			// Alpha moves 40% of the gap per unit timeStepFactor: fading in from 0 with a factor
			// of 1 gives 0.4, 0.64, 0.784, and the result is clamped to 0..1.
			float alphaIncrement = 0.4f*alphaDifference*(float)timeStepFactor;
			float newAlpha = alphaMultiplier+alphaIncrement;
			setAlphaMultiplier(Math.min(Math.max(newAlpha, 0.f), 1.f));
		} else if (dismissing == true) {
			// done fading out
			removeFromScene();
		}
		
		// scale
		//
		PointF newScale = scale;
		float scaleDifferenceX = targetScale.x - scale.x;
		if (Math.abs(scaleDifferenceX) > 0.001f) {
			float scaleIncrementX = 0.7f*scaleDifferenceX*(float)timeStepFactor;
			float newX = scale.x+scaleIncrementX;
			// Clamping to the target stops growth from overshooting, but makes shrinking snap:
			// from 64 toward 32, newX = 64-0.7*32 = 41.6, and min(41.6, 32) gives 32 at once.
			newScale.x = Math.min(Math.max(newX, 0), targetScale.x);
		}
		float scaleDifferenceY = targetScale.y - scale.y;
		if (Math.abs(scaleDifferenceY) > 0.001f) {
			float scaleIncrementY = 0.7f*scaleDifferenceY*(float)timeStepFactor;
			float newY = scale.y+scaleIncrementY;
			newScale.y = Math.min(Math.max(newY, 0), targetScale.y);
		}
		setScale(newScale);
		
		// position
		//
		PointF newPosition = position;
		float positionDifferenceX = targetPosition.x - position.x;
		if (Math.abs(positionDifferenceX) > 0.001f) {
			float positionIncrementX = 0.7f*positionDifferenceX*(float)timeStepFactor;
			// Position is not clamped: with a factor of 1, a gap of 100 closes to 30, then 9, then
			// 2.7.
			newPosition.x = position.x+positionIncrementX;
		}
		float positionDifferenceY = targetPosition.y - position.y;
		if (Math.abs(positionDifferenceY) > 0.001f) {
			float positionIncrementY = 0.7f*positionDifferenceY*(float)timeStepFactor;
			newPosition.y = position.y+positionIncrementY;
		}
		setPosition(newPosition);
	}
	
	public void draw(float[] projMatrix) {
		return; // drawing is handled by the ImageViews, not the scene node
	}
	
	public boolean hitTest(PointF touchPointInNodesCoordinateSpace) {
		return false; // badge is not interactive
	}
	public boolean hitTest(PointF pivot, float radius) {
		return false; // badge is not interactive
	}
	
	//
	// properties
	//
	public void setPosition(PointF position) {
		this.position = position;
		// radius() is 0, so x and y are the position truncated to int; the right and bottom edges
		// add the current scale.
		int x = (int)(position.x-radius());
		int y = (int)(position.y-radius());
		// setLeft, setTop, setRight and setBottom exist on View from API level 11.
		if (DeviceUtils.isRunningOnDeviceWithMinimumAPILevel(11)) {
			// API level 11+, setLeft and setRight work fine
			setLeft(x);
			setTop(y);
			setRight(x+(int)scale.x);
			setBottom(y+(int)scale.y);
		} else {
			// pre 11, position is set through the layout params' margins
			ViewGroup.LayoutParams layoutParams = getLayoutParams();
			if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
				((ViewGroup.MarginLayoutParams)layoutParams).setMargins(x,
																		y,
																		x+(int)scale.x,
																		y+(int)scale.y);
			}
			setLayoutParams(layoutParams);
			requestLayout();
		}
	}
	public PointF position() { return position; }
	public void setSpeed(float speed) { }
	public float speed() { return 0.f; }
	public void setDirection(PointF direction) { }
	public PointF direction() { return null; }
	public PointF velocity() { return null; }
	public void setScale(PointF scale) { this.scale = scale; }
	public PointF scale() { return scale; }
	public void setRotation(PointF rotation) { }
	public PointF rotation() { return null;}
	public float radius() { return 0.f; }
	
	public void setCollisionEnabled(boolean collisionEnabled) { }
	public boolean collisionEnabled() { return false; }
	public void setAllowCollisionChanges(boolean allowCollisionChanges) { }
	public boolean allowCollisionChanges() { return false; }
	
	public void setAlphaMultiplier(float alphaMultiplier) {
		this.alphaMultiplier = alphaMultiplier;
		if (badgeSprite != null) {
			badgeSprite.updateAlpha(alphaMultiplier);
		}
		if (textSprite != null) {
			textSprite.updateAlpha(alphaMultiplier);
		}
	}
	public float alphaMultiplier() { return alphaMultiplier; }
	
	//
	// lifecycle
	//
	public void removeFromScene() {
		Scenegraph scenegraph = Scenegraph.getInstance();
		scenegraph.removeNode(this);
	}
	
	//
	// layout
	//
	void layoutSprites() {
		if (badgeSprite != null) {
			// Stretches the badge image over the whole view in view-local coordinates, truncated
			// to whole pixels.
			RectF spriteFrame = new RectF(0,0,(int)scale.x,(int)scale.y);
			badgeSprite.setFrame(spriteFrame);
		}
		if (textSprite != null) {
			// RectF takes right and bottom edges, so badgeSize is added to the offset to get the
			// far corner.
			RectF spriteFrame = new RectF(textOffset.x, textOffset.y,
										  textOffset.x+badgeSize.x, textOffset.y+badgeSize.y);
			textSprite.setFrame(spriteFrame);
		}
	}
	private PointF cornerPosition(OfferSession.OffersCorner corner) {
		PointF badgeSizePoint = scale;
		float cornerPadding = 0.f;
		// On a 1080 by 1920 screen with scale 64, the bottom-right corner gives (1016, 1856),
		// since y grows downward in view coordinates.
		RectF appFrame = DeviceUtils.screenbounds(getContext());
		
		// calculate initial position based on corner position
		//
		PointF cornerPosition;
		switch(corner) {
			case OFFERS_CORNER_TOP_LEFT:
				cornerPosition = new PointF(cornerPadding,
											cornerPadding);
				break;
			case OFFERS_CORNER_TOP_RIGHT:
				cornerPosition = new PointF(appFrame.width()-badgeSizePoint.x-cornerPadding,
											cornerPadding);
				break;
			case OFFERS_CORNER_BOTTOM_LEFT:
				cornerPosition = new PointF(cornerPadding,
											appFrame.height()-badgeSizePoint.y-cornerPadding);
				break;
			case OFFERS_CORNER_BOTTOM_RIGHT:
			default:
				cornerPosition = new PointF(appFrame.width()-badgeSizePoint.x-cornerPadding,
											appFrame.height()-badgeSizePoint.y-cornerPadding);
				break;
		}
		
		// return corner position
		return cornerPosition;
	}
}

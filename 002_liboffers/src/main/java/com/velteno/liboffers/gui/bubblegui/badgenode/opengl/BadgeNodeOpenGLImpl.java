/*
 * Draws a badge image with a line of text through OpenGL ES 2.0 as a scene graph node. initialise
 * picks a corner and size from the device content scale and builds a badge sprite and a text
 * sprite. processMessage replaces the text sprite or starts a dismissal and sets new easing
 * targets. Each update rebuilds the sprites' model matrices and then eases alpha, scale and
 * position toward the targets; draw renders both sprites with the projection matrix the scene
 * graph supplies.
 */
package com.velteno.liboffers.gui.bubblegui.badgenode.opengl;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.gui.renderer.Sprite;
import com.velteno.liboffers.gui.renderer.opengl.SpriteOpenGLImpl;
import com.velteno.liboffers.gui.renderer.opengl.SpriteTextOpenGLImpl;
import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;
import com.velteno.liboffers.gui.ui.scenegraph.Scenegraph;
import com.velteno.liboffers.utils.DeviceUtils;
import com.velteno.liboffers.utils.OffersLog;

import java.util.HashMap;

//
// BadgeNode is a UI badge with dynamic text
//
public class BadgeNodeOpenGLImpl implements SceneNode {
	private Context context;
	private Sprite badgeSprite;
	private Sprite textSprite;
	private String text;
	private OfferSession.OffersCorner corner;
	private boolean dismissing;
	
	// location
	private PointF position;
	private PointF scale;
	
	// dynamic text
	private Point badgeSize;
	private PointF textOffset;
	private Typeface typeface;
	private float textFontSize;
	private int textColor;
	private int textStrokeWidth;
	/**
	 * Uniform scale for the text sprite, set once in initialise and independent of the badge's
	 * eased scale.
	 */
	private float textScale;
	
	// alpha
	private float alphaMultiplier;
	
	// easing
	private float targetAlpha;
	private PointF targetScale;
	private PointF targetPosition;
	
	public BadgeNodeOpenGLImpl(Context context) {
		this.context = context;
		position = new PointF();
		scale = new PointF();
		badgeSize = new Point();
		textOffset = new PointF();
	}
	
	/**
	 * SceneNode
	 */
	
	public void initialise(HashMap<String, Object> initialisationData) {
		OffersLog.d("OffersBadgeNode", "Badge Node Initialisation Data: " + initialisationData, false);
		
		// default properties
		dismissing = false;
		text = (String)initialisationData.get("text");
		corner = OfferSession.OffersCorner.OFFERS_CORNER_BOTTOM_RIGHT;
		if (initialisationData.containsKey("corner")) {
			corner = (OfferSession.OffersCorner)initialisationData.get("corner");
		}
		float scaleFactor = DeviceUtils.contentScaleFactor(context);
		// With a content scale factor of 2, the badge starts at 32 by 32.
		float baseScale = 16.f*scaleFactor;
		scale = new PointF(baseScale, baseScale);
		// Aliased like targetPosition below: the easing sees no difference until an "update"
		// message assigns new target objects.
		targetScale = scale;
		setPosition(cornerPosition(corner));
		targetPosition = position;
		
		// text properties
		textScale = 8*scaleFactor;
		// The text is placed at the badge position, raised by one unit on y.
		textOffset = new PointF(0.f, 1.f); // 1 pixel vertical offset
		badgeSize = new Point(32, 32); // assumed size of the badge for text placement
		typeface = Typeface.DEFAULT_BOLD;
		textColor = 0xFFFFFFFF;
		textStrokeWidth = 0;
		
		// badge sprite
		badgeSprite = new SpriteOpenGLImpl(getContext(), "badge", "badge.png");
		
		// text sprite
		textFontSize = 34.f;
		textSprite = new SpriteTextOpenGLImpl(getContext(), text, text,
											  badgeSize, Paint.Align.CENTER,
											  typeface, textFontSize, textColor, textStrokeWidth);
		
		// alpha fade in
		alphaMultiplier = 0.f;
		targetAlpha = 1.f;
		
		// 3D matrices
		updateMatrices();
	}
	/**
	 * Only releases the sprites; removing the node is left to removeFromScene.
	 */
	public void shutdown() {
		if (badgeSprite != null) {
			badgeSprite.shutdown();
			badgeSprite = null;
		}
		if (textSprite != null) {
			textSprite.shutdown();
			textSprite = null;
		}
	}
	public void offerReleased(Intent eventIntent) {
		removeFromScene();
	}
	public void processMessage(HashMap<String, Object> message) {
		OffersLog.d("OffersBadgeNode", "Badge Node received message: " + message);
		
		// handle message identifier
		String identifier = (String)message.get("identifier");
		if (identifier.equals("update")) {
			// update text
			String newText = (String)message.get("text");
			if (newText == null) {
				return;
			}
			// remove and re-create text sprite
			textSprite.shutdown();
			textSprite = null;
			
			// create new text sprite with text
			text = newText;
			textSprite = new SpriteTextOpenGLImpl(getContext(), text, text,
											  badgeSize, Paint.Align.CENTER,
											  typeface, textFontSize, textColor, textStrokeWidth);
			
			// future scale and position
			float scaleFactor = DeviceUtils.contentScaleFactor(context);
			float desiredWidth = 8*(text.length() + 1)*scaleFactor; // 8 pixels per letter, times the scale factor
			// "ABC" gives 8 * 4 = 32 by 16, each multiplied by the scale factor.
			targetScale = new PointF(desiredWidth, 16*scaleFactor);
			// cornerPosition uses a fixed badge size, so this target does not depend on the new
			// text width.
			targetPosition = cornerPosition(corner);
		} else if (identifier.equals("shutdown")) {
			// dismiss the badge
			targetAlpha = 0.f;
			dismissing = true;
		}
	}
	public void update(double timeStep, double timeStepFactor) {
		//
		// update scene node
		//
		
		// 3D matrices
		updateMatrices();
		
		// alpha
		//
		float alphaDifference = targetAlpha - alphaMultiplier;
		if (Math.abs(alphaDifference) > 0.001f) {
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
		// Blends each sprite by its own alpha, so the fading set through setAlphaMultiplier shows;
		// the text is drawn second, over the badge.
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		badgeSprite.drawWithProjectionMatrix(projMatrix);
		textSprite.drawWithProjectionMatrix(projMatrix);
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
	public void setPosition(PointF position) { this.position = position; }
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
	void updateMatrices() {
		// badge drawn at full size
		float[] matrix = new float[16];
		Matrix.setIdentityM(matrix, 0);
		// Translate then scale: the sprite geometry is scaled to the badge size and then moved to
		// the badge position.
		Matrix.translateM(matrix, 0, position.x, position.y, 0.f);
		Matrix.scaleM(matrix, 0, scale.x, scale.y, 1.f);
		badgeSprite.setMatrix(matrix);
		
		// text drawn small and offset
		Matrix.setIdentityM(matrix, 0);
		
		// The text follows the badge position plus textOffset.
		float textPositionX = position.x + textOffset.x;
		float textPositionY = position.y + textOffset.y;
		Matrix.translateM(matrix, 0, textPositionX, textPositionY, 0.f);
		// With a scale factor of 2, the text is scaled by 16 on both axes, whatever the badge's
		// current width.
		Matrix.scaleM(matrix, 0, textScale, textScale, 1.f);
		textSprite.setMatrix(matrix);
	}
	private PointF cornerPosition(OfferSession.OffersCorner corner) {
		float scaleFactor = DeviceUtils.contentScaleFactor(context);
		// A fixed 16 by 15 size, multiplied by the scale factor, is used for placement instead of
		// the current scale.
		PointF badgeSizePoint = new PointF(16*scaleFactor, 15*scaleFactor);
		float cornerPadding = 0.f;
		RectF appFrame = DeviceUtils.screenbounds(getContext());
		
		// calculate initial position based on corner position
		//
		PointF cornerPosition;
		// y grows upward here: bottom corners use the badge height as y, and top corners use the
		// screen height minus it. With a scale factor of 2 on a 1080 by 1920 screen, bottom-right
		// is (1048, 30) and top-left is (32, 1890).
		switch(corner) {
			case OFFERS_CORNER_TOP_LEFT:
				cornerPosition = new PointF(badgeSizePoint.x+cornerPadding,
											appFrame.height()-badgeSizePoint.y-cornerPadding);
				break;
			case OFFERS_CORNER_TOP_RIGHT:
				cornerPosition = new PointF(appFrame.width()-badgeSizePoint.x-cornerPadding,
											appFrame.height()-badgeSizePoint.y-cornerPadding);
				break;
			case OFFERS_CORNER_BOTTOM_LEFT:
				cornerPosition = new PointF(badgeSizePoint.x+cornerPadding,
											badgeSizePoint.y+cornerPadding);
				break;
			case OFFERS_CORNER_BOTTOM_RIGHT:
			default:
				cornerPosition = new PointF(appFrame.width()-badgeSizePoint.x-cornerPadding,
											badgeSizePoint.y+cornerPadding);
				break;
		}
		
		// return corner position
		return cornerPosition;
	}
	
	//
	// other
	//
	public Context getContext() { return context; }
}

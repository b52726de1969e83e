package com.velteno.liboffers.gui.ui.scenegraph;

import android.content.Context;
import android.graphics.PointF;

import java.util.HashMap;

// SceneNode
// Interface to all 2D and 3D scene nodes

public interface SceneNode 
{
	// Lifecycle
	void initialise(HashMap<String, Object> data);
	/**
	 * Scenegraph calls this when a node leaves the graph, when a pending add is discarded, and
	 * when initialise throws.
	 */
	void shutdown(); // When the scene node is removed from the graph

	/**
	 * Process a message
	 */
	void processMessage(HashMap<String, Object> message);

	// Update this object
	void update(double dt, double nominalTimestepFactor);
	
	/**
	 * Draw this object with the given projection matrix
	 * @param projectionMatrix
	 * @param forHitDetection true when drawn for hit detection rather than for display
	 */
	void draw(float[] projectionMatrix, boolean forHitDetection);

	/**
	 * Rebuild the GL assets (sprites, textures) after the GL context was recreated.
	 */
	void recreateAssets();
	
	/**
	 * Hit test utilising point collision between the scene node and the given point.
	 * <p/>
	 * The test itself is completed against this.position()
	 * @param point
	 * @return true if point and this node collide.
	 */
	boolean hitTest(PointF point);
	
	/**
	 * Hit test utilising circular collision between the scene node and the
	 * point/radius provided as a parameter.
	 * @return true if this scene node collides with the given point.
	 */
	boolean hitTest(PointF point, float radius);
	
	// 2D Transformations
	void setPosition(PointF position);
	/**
	 * nodeCollision uses this as the centre of a circle with radius radius().
	 */
	PointF position();

	void setSpeed(float speed);
	float speed();

	void setDirection(PointF direction);
	PointF direction();

	PointF velocity();

	void setScale(PointF scale);
	PointF scale();

	void setRotation(PointF rotation);
	PointF rotation();

	// Collision
	/**
	 * Return the radius of the scene node if it can be considered as a circle,
	 * and used with collision algorithms.
	 * @return radius of the scene node
	 */
	float radius();
	
	/**
	 * nodeCollision only tests other nodes that have this enabled. pointCollision ignores it.
	 */
	void setCollisionEnabled(boolean collision);
	boolean collisionEnabled();

	void setAllowCollisionChanges(boolean allowChanges);
	boolean allowCollisionChanges();

	// Animation
	void setAlphaMultiplier(float alphaMultiplier);
	/**
	 * Stored per node. Nothing in the graph itself reads or applies it.
	 */
	float alphaMultiplier();
	
	// Obtain the context associated with this node
	Context getContext();
}

package com.velteno.liboffers.gui.ui.scenegraph;

import android.content.Context;
import android.graphics.PointF;

import com.velteno.liboffers.utils.OffersLog;

import java.util.ArrayList;
import java.util.HashMap;

// Scenegraph
// Provides a 2D or 3D space filled with renderable objects
public class Scenegraph
{
	/**
	 * Created lazily by getInstance and dropped by releaseInstance, which shuts it down first.
	 */
	private static Scenegraph sharedInstance = null;
	public static final boolean ENABLE_SCENENODE_LOG = false;
	/**
	 * This is the order for update, draw and hit testing, starting at index 0.
	 */
	private ArrayList<SceneNode> nodes;
	/**
	 * Each entry is a map with the keys "class", "top" and optionally "data", "context" and
	 * "delegate". Entries are built into nodes at the next update.
	 */
	private ArrayList<HashMap<String, Object>> nodesToCreate;
	/**
	 * Adds and removals are queued and applied in createPendingNodes, so nodes is not changed
	 * while update or draw iterates it.
	 */
	private ArrayList<SceneNode> nodesToAdd;
	private ArrayList<SceneNode> nodesToRemove;
	/**
	 * Delivered at the start of the next update, before that update's pending nodes join.
	 */
	private ArrayList<HashMap<String, Object>> pendingMessages;

	/* Accessor for shared instance
	 * @return instance of scenegraph
	 */
	public static Scenegraph getInstance()
	{
		if (sharedInstance == null)
		{
			sharedInstance = new Scenegraph();
		}
		
		return sharedInstance;
	}

	/* Release shared instance of scene graph
	 *
	 */
	public static void releaseInstance()
	{
		if (sharedInstance != null)
		{
			sharedInstance.shutdown();
			sharedInstance = null;
		}
	}

	public static boolean hasSharedInstance()
	{
		return sharedInstance != null;
	}

	/* Constructor
	 *
	 */
	Scenegraph()
	{
		OffersLog.d("OffersScenegraph", "Constructor", false);

		// Create list of nodes
		this.nodes = new ArrayList<SceneNode>();

		// Create lists for nodes that in different states
		this.nodesToCreate = new ArrayList<HashMap<String, Object>>();
		this.nodesToAdd = new ArrayList<SceneNode>();
		this.nodesToRemove = new ArrayList<SceneNode>();

		// Create message list
		this.pendingMessages = new ArrayList<HashMap<String, Object>>();
	}

	/**
	 * Shutdown this Scenegraph
	 */
	public void shutdown()
	{
		OffersLog.d("OffersScenegraph", "Scenegraph shutdown", false);

		// Remove all pending nodes
		this.removeAllNodesToBeRemoved();
		// Queued removals are shut down and taken out first. Then queued adds are shut down and
		// dropped, and queued creations are discarded without ever being constructed.
		this.removeAllNodesToBeAdded();
		this.removeAllNodesToBeCreated();

		// Remove all nodes
		this.shutdownSceneNodes();
	}

	/**
	 * Create a new node to add to the scene
	 * <p/>
	 * @param className
	 * @param shouldLayoutChildren true to add the node at the end of the node list, false to add it at the front.
	 * @param data
	 */
	public void createNode(String className, Boolean shouldLayoutChildren, HashMap<String, Object> data)
	{
		// shouldLayoutChildren must be non-null because it is unboxed when the node is placed.
		// true appends the node, false inserts it at index 0.
		this.createNode(className, shouldLayoutChildren, data, null, null);
	}

	/**
	 * Create a new node to add to the scene
	 * <p/>
	 * @param className
	 * @param shouldLayoutChildren true to add the node at the end of the node list, false to add it at the front.
	 * @param data
	 * @param context Pass through a context to use in the creation of the node.
	 */
	public void createNode(String className, Boolean shouldLayoutChildren, HashMap<String, Object> data, Context context)
	{
		this.createNode(className, shouldLayoutChildren, data, context, null);
	}

	/* Create a node instance to be added to the scene graph
	 * @param className name of class to instantiate
	 * @param shouldLayoutChildren true to add the node at the end of the node list, false to add it at the front
	 * @param data dictionary of data to be passed to the node
	 * @param context context to use in the creation of the node
	 * @param delegate callback for node added event
	 */
	public void createNode(String className, Boolean shouldLayoutChildren, HashMap<String, Object> data, Context context, ScenegraphDelegate delegate)
	{
		OffersLog.d("OffersScenegraph", "createNode", false);

		// Create scene node info
		HashMap<String, Object> node = new HashMap<String, Object>(3);

		// Set class name
		node.put("class", className);

		// Set layout boolean
		node.put("top", shouldLayoutChildren);

		// Set data
		if (data != null)
		{
			node.put("data", data);
		}

		// Set context
		if (context != null)
		{
			node.put("context", context);
		}

		// Set delegate
		if (delegate != null)
		{
			node.put("delegate", delegate);
		}

		// Add node to node add list
		nodesToCreate.add(node);
	}

	/**
	 * Add a pre-created node to the scene graph.
	 * <p/>
	 * @param node The node to add to the graph
	 * @throws IllegalArgumentException
	 */
	public void addNode(SceneNode node)
	{
		if(node == null)
		{
			throw new IllegalArgumentException("Trying to add invalid node to scenegraph");
		}
		OffersLog.d("OffersScenegraph", "addNode", false);
		if (node != null)
		{
			// The node joins at the end of the list on the next update. The graph never calls
			// initialise on nodes added this way.
			this.nodesToAdd.add(node);
		}
	}

	/**
	 * Remove a node from the scene graph.
	 * <p/>
	 * @param node
	 * @throws IllegalArgumentException
	 */
	public void removeNode(SceneNode node)
	{
		if(node == null)
		{
			throw new IllegalArgumentException("Trying to remove invalid node from scenegraph");
		}

		OffersLog.d("OffersScenegraph", "removeNode", false);
		if (node != null)
		{
			// Removal is deferred, so the node keeps being updated and drawn until the next
			// update.
			nodesToRemove.add(node);
		}
	}

	public void removeAllNodesOfType(Class type)
	{
		for (SceneNode node : this.nodes)
		{
			// Exact class match only, so subclasses of type are not included.
			if (node.getClass() == type)
			{
				this.nodesToRemove.add(node);
			}
		}
	}

	void shutdownSceneNodes()
	{
		for (SceneNode node : this.nodes)
		{
			node.shutdown();
		}
		this.nodes.clear();
	}

	public Integer numberOfNodesInScene()
	{
		return this.nodes.size();
	}

	/**
	 * Counts nodes in the scene plus queued adds, but not queued creations.
	 */
	public Integer numberOfNodesInSceneOfType(Class type)
	{
		Integer number = 0;

		for (SceneNode node : this.nodes)
		{
			if (node.getClass() == type)
			{
				number++;
			}
		}

		for (SceneNode node : this.nodesToAdd)
		{
			if (node.getClass() == type)
			{
				number++;
			}
		}

		return number;
	}

	public void removeAllNodesToBeCreated()
	{
		this.nodesToCreate.clear();
	}

	public Integer numberOfNodesToBeCreated()
	{
		return this.nodesToCreate.size();
	}

	public Integer numberOfNodesToBeCreatedOfType(Class type)
	{
		Integer number = 0;
		Class classType = null;

		for (HashMap<String, Object> node : this.nodesToCreate)
		{
			// Resolve the class from the stored class name rather than creating an instance
			String className = (String) node.get("class");
			if ((className != null) && (className.length() > 0))
			{
				try
				{
					// Resolves the class without constructing an instance.
					classType = Class.forName(className);
					if (classType == type)
					{
						// Matched type
						number++;
					}
				}
				catch (ClassNotFoundException e)
				{
					OffersLog.e("OffersScenegraph", "Class not found when counting nodes to be created");
				}
			}
		}

		return number;
	}

	public void removeAllNodesToBeAdded()
	{
		// Shutdown all nodes before removal
		for (SceneNode node : this.nodesToAdd)
		{
			// Queued nodes are shut down even though they never joined the graph.
			node.shutdown();
		}

		// Remove all nodes to be added
		this.nodesToAdd.clear();
	}

	public Integer numberOfNodesToBeAddedToScene()
	{
		return this.nodesToAdd.size();
	}

	public Integer numberOfNodesToBeAddedToSceneOfType(Class type)
	{
		Integer number = 0;

		for (SceneNode node : this.nodesToAdd)
		{
			if (node.getClass() == type)
			{
				number++;
			}
		}

		return number;
	}

	public void removeAllNodesToBeRemoved()
	{
		// Remove all nodes from scene graph
		for (SceneNode node : this.nodesToRemove)
		{
			OffersLog.d("OffersScenegraph", "Removing scene node from graph: " + node, false);

			// Shutdown node..
			node.shutdown();

			// Remove from graph
			this.nodes.remove(node);
		}

		// Remove all nodes to be removed
		this.nodesToRemove.clear();
	}

	public Integer numberOfNodesToBeRemovedFromScene()
	{
		return this.nodesToRemove.size();
	}

	/**
	 * Queue a message for the given class; it is passed to the scene nodes on the next update.
	 * @param type
	 * @param message
	 */
	public void sendMessageToNodesOfType(Class type, HashMap<String, Object> message)
	{
		HashMap<String, Object> KV = new HashMap<String, Object>(2);
		// Only the name's presence is checked at dispatch. Every node receives the message and
		// decides for itself whether to handle it.
		KV.put("class", type.getName());
		KV.put("message", message);

		this.pendingMessages.add(KV);
	}

	/**
	 * Called by the scenegraph itself when it updates.
	 * Propagates messages to the scene nodes.
	 */
	void dispatchMessages()
	{
		// processMessage must not call sendMessageToNodesOfType, because adding to pendingMessages
		// during this loop throws ConcurrentModificationException.
		for (HashMap<String, Object> node : this.pendingMessages)
		{
			String className = (String)node.get("class");
			if ((className != null) && (className.length() > 0))
			{
				HashMap<String, Object> message = (HashMap<String, Object>) node.get("message");
				if (message != null)
				{
					// Propagate the message to *all* nodes in the scenegraph. The node will determine if it should process it.
					for (SceneNode checkNode : this.nodes)
					{
						checkNode.processMessage(message);
					}
				}
			}
		}

		// Remove all messages
		this.pendingMessages.clear();
	}

	/* Update
	 * @param timestep time step.
	 * @param nominalTimestepFactor nominal time step factor.
	 */
	public void update(final double timestep, final double nominalTimestepFactor)
	{
		// Process any pending messages
		try
		{
			this.dispatchMessages();
		}
		catch (Throwable e)
		{
			OffersLog.e("OffersScenegraph", "Failed to process messages");
			e.printStackTrace();
		}

		// Apply pending graph changes
		try
		{
			// Each phase has its own try, so a failure in messaging or graph changes does not stop
			// nodes from updating.
			this.createPendingNodes();
		}
		catch (Throwable e)
		{
			OffersLog.e("OffersScenegraph", "Failed to update graph state");
			e.printStackTrace();
		}

		// Update all scene graph nodes
		for (SceneNode node : this.nodes)
		{
			// A node that throws is logged and skipped. The remaining nodes still update this
			// frame.
			try
			{
				node.update(timestep, nominalTimestepFactor);
			}
			catch (Throwable e)
			{
				OffersLog.e("OffersScenegraph", "Failed to update node " + node);
				e.printStackTrace();
			}
		}
	}

	void createPendingNodes()
	{
		// Loop through 'create' nodes
		Context context = null;
		for (HashMap<String, Object> node : this.nodesToCreate)
		{
			// Obtain class name
			String className = (String) node.get("class");
			if ((className != null) && (className.length() > 0))
			{
				OffersLog.d("OffersScenegraph", "Creating node of class: " + className, false);

				// Obtain layout info
				Boolean layout = (Boolean) node.get("top");

				// Obtain data
				HashMap<String, Object> data = (HashMap<String, Object>) node.get("data");

				// Obtain context
				context = (Context) node.get("context");

				// Create scene node
				SceneNode newSceneNode = null;

				// Obtain class to instantiate
				Class className_ = null;
				try
				{
					className_ = Class.forName(className);

					if (className_ != null)
					{
						try
						{
							OffersLog.d("OffersScenegraph", "Constructing scene node", false);

							if(context != null)
							{
								// Construct using provided context ...
								newSceneNode = (SceneNode)className_.getConstructor(Context.class).newInstance(context);
							}
							else
							{
								// ... or using reflection without context
								newSceneNode = (SceneNode)className_.getConstructor().newInstance();
							}

							// Initialise scene node
							if (newSceneNode != null)
							{
								try
								{
									OffersLog.d("OffersScenegraph", "Initialising scene node", false);
									newSceneNode.initialise(data);
								}
								catch (Throwable e)
								{
									OffersLog.e("OffersScenegraph", "Exception occured when trying to initialise node");
									e.printStackTrace();

									// Shutdown node to reduce the possibility of a memory leak due to the node being half allocated / initialised
									newSceneNode.shutdown();

									// Re-throw the exception
									throw e;
								}

							}

							// Add to scene graph
							OffersLog.d("OffersScenegraph", "Adding scene node to graph: " + newSceneNode, false);
							if (layout)
							{
								this.nodes.add(newSceneNode);
							}
							else
							{
								this.nodes.add(0, newSceneNode);
							}

							// Notify delegate that we've added a scene node
							if (node.containsKey("delegate"))
							{
								ScenegraphDelegate delegate = (ScenegraphDelegate) node.get("delegate");
								// The node is already in the list at this point. If the delegate
								// throws, that is logged and the node stays added.
								delegate.OnNodeAdded(newSceneNode);
							}
						}
						catch (java.lang.NoSuchMethodException e)
						{
							OffersLog.e("OffersScenegraph", "No such method when trying to add node");
						}
						catch (InstantiationException e)
						{
							OffersLog.e("OffersScenegraph", "Instantiation exception when trying to add node");
						}
						catch (java.lang.Throwable e)
						{
							OffersLog.e("OffersScenegraph", "Exception when trying to add node");
							e.printStackTrace();
						}
					}
				}
				catch (ClassNotFoundException e)
				{
					OffersLog.e("OffersScenegraph", "Class not found when trying to add node");
				}
			}
		}

		// Remove all nodes to be created
		this.nodesToCreate.clear();

		// Add all nodes to be added
		for (SceneNode node : this.nodesToAdd)
		{
			OffersLog.d("OffersScenegraph", "Adding scene node to graph: " + node, false);
			// Queued adds join after this update's creations. Removals are applied last, so a node
			// both added and removed in one update ends up removed and shut down.
			this.nodes.add(node);
		}

		// Remove all nodes to be added
		this.nodesToAdd.clear();

		// Remove all nodes (to be removed)
		this.removeAllNodesToBeRemoved();
	}

	public void drawWithProjectionMatrix(float[] projectionMatrix)
	{
		// TODO: Consider implementing layers for scene graph objects
		for (SceneNode node : this.nodes)
		{
			// Drawn in list order, from index 0 onwards.
			node.draw(projectionMatrix, false);
		}
	}

	/**
	 * After the GL context was recreated every node rebuilds its sprites and textures.
	 */
	public void recreateAssetsForAllNodes()
	{
		for (SceneNode node : this.nodes)
		{
			node.recreateAssets();
		}
	}

	/* Detect if a point is contained by any node within the scene graph.
	 * @param point coordinate to be tested for collision with scene graph
	 * @return scene node that intersects the provided point
	 */
	public SceneNode pointCollision(PointF point)
	{
		// Iterate through the scene graph objects and return the first node hit by the point.
		for (SceneNode node : this.nodes)
		{
			// Returns the first match in list order, without checking collisionEnabled.
			if(node.hitTest(point))
			{
				return node;
			}
		}

		return null;
	}

	/* Detect if any node within the scene graph (with collision enabled), is colliding
	 * with the provided node.
	 * @param testNode scene node to determine collides with another
	 * @return scene node that intersects with test node
	 */
	public SceneNode nodeCollision(SceneNode testNode)
	{
		// Iterate through all objects in the scene graph checking for collisions, and make
		// sure to skip the node that's performing the collision check.
		PointF testNodePosition = testNode.position();
		float testNodeRadius = testNode.radius();

		for (SceneNode node : this.nodes)
		{
			// Compared by identity, so only the test node itself is skipped.
			if (node != testNode)
			{
				if (node.collisionEnabled() && node.hitTest(testNodePosition, testNodeRadius))
				{
					return node;
				}
			}
		}

		return null;
	}
}

package com.velteno.liboffers.gui.ui.scenenodes.emitternode.opengl;

import android.content.Context;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.FloatMath;

import com.velteno.liboffers.gui.renderer.Sprite;
import com.velteno.liboffers.gui.renderer.opengl.SpriteOpenGLImpl;
import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;
import com.velteno.liboffers.gui.ui.scenegraph.Scenegraph;
import com.velteno.liboffers.gui.ui.scenenodes.emitternode.EmitterNode;
import com.velteno.liboffers.utils.OffersLog;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Emitter that draws its own particles through GLES20 in draw. It is not a view, and the Context
 * is kept only for creating sprites.
 */
public class EmitterNodeOpenGLImpl implements SceneNode, EmitterNode {
    
    /**
     * Inner Class to represent a particle in the Emitter
     */
    class Particle 
    {
        private Sprite sprite;                  // The sprite representing the particle
        private PointF position;                // The current position of the particle
        private PointF rotation;                // The current rotation of the particle
        private PointF scale;                   // The current scale of the particle
        private float rotationSpeed;            // The rotation speed of the particle
        private float scaleRate;                // The particle scale rate multiplier (>1.f will grow, <1.f will shrink, 1 means no scaling)
        
        private PointF direction;               // The direction in which the particle is travelling
        private float speed;                    // The speed of the particle
        private float alpha;                    // Current alpha multiplier for the particle
        private float targetAlpha;              // Target alpha multiplier for the particle
        
        private float duration;                 // How long the particle should last before it's culled from the emitter
        private float age;                      // The existing age of the particle
        
        public Particle() 
        {
            // Initialise particle position, scale, direction, and rotation vectors
            position = new PointF(0.f, 0.f);
            rotation = new PointF(0.f, 0.f);
            scale = new PointF(0.f, 0.f);
            direction = new PointF(0.f, 0.f);
        }
        
        /**
         * Each android.opengl.Matrix call multiplies on the right. A vertex is therefore rotated
         * about z first, then scaled, then moved to position, and reordering the calls changes the
         * result. Rotation is held in radians and converted because rotateM takes degrees. sprite
         * must be set before this is called.
         */
        void updateMatrix() 
        {
            // Update sprite properties - Matrices for OpenGL
            float[] matrix = new float[16];
            
            // Start with new identity matrix
            Matrix.setIdentityM(matrix, 0);
            
            // Set position
            Matrix.translateM(matrix, 0, position.x, position.y, 0.f);
            
            // Set Scale
            Matrix.scaleM(matrix, 0, scale.x, scale.y, 1.f);
            
            // Set Rotation
            Matrix.rotateM(matrix, 0, (float)Math.toDegrees(rotation.x), 0.f, 0.f, 1.f);
            
            // Set new matrix
            sprite.setMatrix(matrix);
        }
    };
    
    // Context is used to load any sprites for the emitter node
    private Context context;
    
    // Properties applied to each emitted object
    private HashMap<String, Object> objectProperties;
    
    // The duration in seconds that the emitter should emit particles for
    private float duration;
    
    // Particle emission rate in number of particles per second
    private float emissionRate;
    private int maxObjectsToEmit;
    private int emittedCount;
    private float elapsedTime;
    private int maxObjectsActive;
    
    // Keep track of particle objects
    private ArrayList<Particle> particles;
    
    // The type of emitter area to use
    private EmitterType type;
    
    // EmitterNode properties
    private PointF position;
    private float speed;
    private PointF direction;
    private PointF scale;
    private PointF rotation;
    private float diameter;
    
    // Emission area
    private float radius;
    
    /**
     * Constructor
     * @param context Required to initialise objects that are part of the Emitter (Such as Sprites)
     */
    public EmitterNodeOpenGLImpl(Context context) 
    {
        this.context = context;
    }
    
    /**
     * "duration", "diameter" and "numberOfObjectsToEmitPerSecond" are unboxed, so a missing key
     * throws NullPointerException. A value boxed as another type throws ClassCastException. Both
     * maximum counts default to 100. No parent view is needed here.
     */
    public void initialise(HashMap<String, Object> initialisationData)
    {
        OffersLog.d("OffersEmitterNode", "Emitter Initialisation Data: " + initialisationData, false);
            
        duration = (Float)initialisationData.get("duration");
        position = (PointF)initialisationData.get("position");                    
        rotation = (PointF)initialisationData.get("rotation");                    
        scale = (PointF)initialisationData.get("scale");                    
        diameter = (Float)initialisationData.get("diameter");
        radius = diameter / 2.f;
        elapsedTime = 0.f;
        emittedCount = 0;
        
        maxObjectsToEmit = 100;                    
        if (initialisationData.containsKey("maximumNumberOfObjectsToEmit"))
            maxObjectsToEmit = (Integer)initialisationData.get("maximumNumberOfObjectsToEmit");  
        
        maxObjectsActive = 100;
        if (initialisationData.containsKey("maximumNumberOfObjectsActive"))
            maxObjectsActive = (Integer)initialisationData.get("maximumNumberOfObjectsActive");
        
        emissionRate = (Float)initialisationData.get("numberOfObjectsToEmitPerSecond");
        particles = new ArrayList<Particle>(maxObjectsToEmit);
        type = (EmitterType)initialisationData.get("type");
                    
        particles = new ArrayList<Particle>(maxObjectsToEmit);
        objectProperties = (HashMap<String, Object>)initialisationData.get("objectProperties");
    }
    
    public void shutdown()
    {
        // Shut down all particles
        for (Particle p : particles) {
            p.sprite.shutdown();
            p.sprite = null;
        }
        
        // Remove all particles from the array
        particles.clear();
    }
    
    /**
     * Only "duration" is read. A value above elapsedTime resumes emission, and one at or below it
     * stops emission on the next step.
     */
    public void processMessage(HashMap<String, Object> message)
    {
        if (message.containsKey("duration"))
            duration = (Float)message.get("duration");
    }
    
    /**
     * Moves the emitter and its particles on by timestep seconds. Movement and rotation scale with
     * timestep, while alpha and scale changes scale with nominalTimestepFactor. When the duration
     * has passed and no particles remain, the node removes itself from the Scenegraph.
     */
    public void update(double timestep, double nominalTimestepFactor)
    {
        float rate;
                        
        // Update total duration of this emitter
        elapsedTime += timestep;
        
        // Still have some time left to emit particles?
        if (elapsedTime < duration) {
            
            // This is the average rate since the start, not the rate within this step. A zero
            // first timestep gives 0 / 0 = NaN, which fails the comparison, so nothing is emitted.
            rate = (float)emittedCount / elapsedTime;
            
            // Keep on emitting particles until we've reached emission target rate
            // for this timestep
            while (rate < emissionRate && emittedCount < maxObjectsToEmit &&
                    particles.size() < maxObjectsActive) {
                
                // Emits until the average reaches emissionRate. For example, rate 10, elapsed 0.5
                // and 3 emitted gives 6, so two more are emitted. Every pass increments
                // emittedCount or throws, so the loop ends.
                OffersLog.d("OffersEmitterNode", "Emission total: " + emittedCount, false);
                OffersLog.d("OffersEmitterNode", "Number of objects active: " + particles.size(), false);
                OffersLog.d("OffersEmitterNode", "Emitter emission rate: " + rate, false);            
                
                // Don't emit more than specified
                // Don't emit if we've reached maximum active objects
                emitObject();
                
                rate = (float)emittedCount / elapsedTime;
            }
        }
        
        // Pass through the list of particle objects and update their properties
        ArrayList<Particle> tmpRemovalArray = new ArrayList<Particle>(2);
        for (Particle pobject : particles) {                        
                    
            // Age the particle
            pobject.age += timestep;
                        
            // An expired particle is only queued for removal; it gets no further update on this
            // step.
            if (pobject.age < pobject.duration) {
                // Apply new velocity based on direction
                updateParticle(pobject, timestep, nominalTimestepFactor);
            }
            else {
                // Removal waits until after the loop, because removing from particles while
                // iterating it would throw ConcurrentModificationException.
                tmpRemovalArray.add(pobject);
            }
        }
        
        // Remove and then delete any particles we deemed to be 'unused'
        for (Particle pobject : tmpRemovalArray) {
            
            // Shutdown before deleting
            pobject.sprite.shutdown();
            pobject.sprite = null;
                        
            // Remove right now
            particles.remove(pobject);
        }
        
        // No existing particles and no more time left to emit?
        // Then it's time for this node to self destruct
        if (elapsedTime >= duration && particles.size() == 0) {
            
            // Remove and delete this node
            Scenegraph.getInstance().removeNode(this);
        }                                                                        
    }
    
    /**
     * Builds one particle from objectProperties. "image" and "identifier" must be non-empty and
     * "duration" must be present, otherwise IllegalArgumentException reaches the caller of update.
     * Optional keys default to direction (0, 0), speed 0, scale (1, 1), rotateZ 0, scaleFactor 1
     * and alpha 1. An unmatched type leaves the particle at (0, 0).
     */
    void emitObject() 
    {    
        // Don't create objects if no image name set or identifier not set
        String imageName;
        String identifier;
        SpriteOpenGLImpl sprite;
        Particle p;
        
        // Check the imagename
        imageName = null;
        if (objectProperties.containsKey("image"))
            imageName = (String)objectProperties.get("image");
        
        if (imageName == null || imageName.isEmpty())
            throw new IllegalArgumentException("Invalid imageName for emitted object");
        
        // Check for the identifier of the object
        identifier = null;
        if (objectProperties.containsKey("identifier"))
            identifier = (String)objectProperties.get("identifier");
        
        if (identifier == null || identifier.isEmpty())
            throw new IllegalArgumentException("Invalid identifier for emitted object");
        
        // Create the sprite for the particle first
        sprite = new SpriteOpenGLImpl(getContext(), identifier, imageName); 
        if (sprite != null) {
            
            // Now init particle
            if (!objectProperties.containsKey("duration"))
                throw new IllegalArgumentException("No duration specified for emitter object");
            
            p = new Particle();
            p.sprite = sprite;
            p.duration = (Float)objectProperties.get("duration");
                        
            // Process direction vectors
            float directionX = 0.f;
            float directionY = 0.f;
                        
            if (objectProperties.containsKey("directionX"))
                directionX = (Float)objectProperties.get("directionX");
                        
            if (objectProperties.containsKey("directionY"))
                directionY = (Float)objectProperties.get("directionY");
            
            p.direction = new PointF(directionX, directionY);
            
            // Speed
            if (objectProperties.containsKey("speed"))
                p.speed = (Float)objectProperties.get("speed");
            
            // Scale
            float scaleX = 1.f;
            float scaleY = 1.f;
            
            if (objectProperties.containsKey("scaleX"))
                scaleX = (Float)objectProperties.get("scaleX");
            
            if (objectProperties.containsKey("scaleY"))
                scaleY = (Float)objectProperties.get("scaleY");
            
            p.scale = new PointF(scaleX, scaleY);
            
            // Rotation
            float rotateZ = 0.f;
            
            if (objectProperties.containsKey("rotateZ"))
                rotateZ = (Float)objectProperties.get("rotateZ");
            
            p.rotationSpeed = rotateZ;
            
            // Scale Factor
            float scaleFactor = 1.f;
            if (objectProperties.containsKey("scaleFactor"))
                scaleFactor = (Float)objectProperties.get("scaleFactor");
            
            p.scaleRate = scaleFactor;
            
            // Alpha Multiplier of the particle
            // Default alpha is 1
            float alphaMult = 1.f;
            if (objectProperties.containsKey("alphaMult"))
                alphaMult = (Float)objectProperties.get("alphaMult");
            
            p.alpha = alphaMult;
            
            // Target alpha multiplier the particle fades towards
            // Default target alpha is 1
            float targetAlphaMult = 1.f;
            if (objectProperties.containsKey("targetAlphaMult"))
                targetAlphaMult = (Float)objectProperties.get("targetAlphaMult");
            
            p.targetAlpha = targetAlphaMult;
            
            // Emitter type
            if (type == EmitterType.ET_POINT) {
                
                // All particles start from emitter position
                p.position = position;
                
            } else if (type == EmitterType.ET_AREA) {
                
                // Select random position from within the circular area whose
                // radius is equal to emitter radius
                float angle = (float)(Math.random() * 360.f);
                // Degrees in [0, 360) are converted because FloatMath takes radians.
                angle = (float)Math.toRadians(angle);
                float sinthetra = FloatMath.sin(angle);
                float costhetra = FloatMath.cos(angle);
                // Separate random fractions in [0, 1) keep |areaX| <= radius * |sin| and |areaY|
                // <= radius * |cos|, so the point stays inside the circle, though not uniformly.
                float areaX = sinthetra * ((float)(Math.random() * 100) / 100.f * radius);
                float areaY = costhetra * ((float)(Math.random() * 100) / 100.f * radius);
                float particlePositionX = position.x + areaX;
                float particlePositionY = position.y + areaY;
                p.position = new PointF(particlePositionX, particlePositionY);                            
                
                // Particle rotation + direction disregarded  
                
            } else if (type == EmitterType.ET_PERIMETER) {
                
                // All particles start and maintain their direction from the outer edge of an
                // area that the emitter represents.
                // The particle is pointing outwards from the centre of the emitter area.
                // Select angle for the particle to move on
                float angle = (float)(Math.random() * 360.f);
                angle = (float)Math.toRadians(angle);
                float sinthetra = FloatMath.sin(angle);
                float costhetra = FloatMath.cos(angle);
                
                // Particle is pointing outbound
                p.rotation = new PointF(-angle, 0.f);
                // The angle is measured from +y, and the unit direction makes speed units per
                // second. The rotation is kept in radians, as updateMatrix expects.
                p.direction = new PointF(sinthetra, costhetra);
                float areaX = sinthetra * radius;
                float areaY = costhetra * radius;
                float particlePositionX, particlePositionY;
                
                particlePositionX = position.x + areaX;
                particlePositionY = position.y + areaY;
                
                p.position = new PointF(particlePositionX, particlePositionY);
            }
            
            // Update sprite transformation matrix
            p.updateMatrix();
            
            particles.add(p);
            onEmitted();
            
            // Count the emitted object
            emittedCount++;
        }
    }
    
    void onEmitted() 
    {
        // Nothing for now
    }
    
    /**
     * Applies one step of movement, fade, scale and rotation, and rebuilds the matrix only when
     * position, scale or rotation changed.
     */
    void updateParticle(Particle particle, double timestep, double nominalTimestepFactor) 
    {
        boolean requireMatrixUpdate = false;
        
        // Particles move on velocity whose direction is pre-determined
        // When it was initially created
        if (particle.speed > 0.f) {
            float newPositionX, newPositionY;
            // Only a positive speed moves the particle. Direction (0.6, 0.8), speed 100 and
            // timestep 0.5 move it by (30, 40).
            float velocityDirectionX = (particle.direction.x * particle.speed);
            float velocityDirectionY = (particle.direction.y * particle.speed);
            newPositionX = particle.position.x + velocityDirectionX * (float)timestep;
            newPositionY = particle.position.y + velocityDirectionY * (float)timestep;
            // Assigns a new PointF because point emitters share the emitter's own position object
            // with every particle.
            particle.position = new PointF(newPositionX, newPositionY);
            requireMatrixUpdate = true;
        }
        
        // Update alpha. We will fade the particle towards the end of its' life.
        float percentComplete = particle.age / particle.duration;
        // Fading begins after 60% of the lifetime and stops within 0.001 of the target. Alpha 1,
        // target 0, 80% elapsed and factor 1 gives 1 - 0.12 = 0.88.
        float alphaDiff = particle.targetAlpha - particle.alpha;
        if (percentComplete > 0.6f && Math.abs(alphaDiff) > 0.001f) {
            particle.alpha += (alphaDiff * (percentComplete * 0.15f)) * (float)nominalTimestepFactor;
            particle.sprite.updateAlpha(particle.alpha);
        }
        
        // Scale
        if (particle.scaleRate != 1.f) {                    
            // Compounds on every step. Scale 10, rate 1.02 and factor 2 gives 10 + 0.2 * 2 = 10.4.
            float scaleX = particle.scale.x * particle.scaleRate;
            float scaleY = particle.scale.y * particle.scaleRate;
            float newScaleX = (scaleX - particle.scale.x) * (float)nominalTimestepFactor;
            float newScaleY = (scaleY - particle.scale.y) * (float)nominalTimestepFactor;
            newScaleX += particle.scale.x;
            newScaleY += particle.scale.y;
            particle.scale = new PointF(newScaleX, newScaleY);
            requireMatrixUpdate = true;
        }
        
        // Rotation
        if (particle.rotationSpeed != 0.f) {                    
            float newRotation = particle.rotation.x;
            // Advances in radians per second of timestep, since updateMatrix converts from
            // radians.
            newRotation += particle.rotationSpeed * (float)timestep;
            particle.rotation = new PointF(newRotation, particle.rotation.y);
            requireMatrixUpdate = true;
        }

        // If any transformation has been updated, let the OpenGL sprite know about this
        if (requireMatrixUpdate)    
            particle.updateMatrix();
    }
    
    /**
     * Sets non-premultiplied alpha blending so each sprite's alpha multiplier takes effect.
     * Particles are drawn in emission order, so newer ones land on top.
     */
    public void draw(float[] projectionMatrix)
    {
        // Set the blend function
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        
        // Render each particle in the particle list
        for (Particle pobject : particles) {
            pobject.sprite.drawWithProjectionMatrix(projectionMatrix);
        }
    }
    
    public boolean hitTest(PointF point)
    {
        // Emitters are never hit
        return false;
    }
    
    public boolean hitTest(PointF point, float radius) 
    {
        // Emitters are never hit
        return false;
    }
    
    /**
     * Returns the constructor's Context, which emitObject passes to every new sprite.
     */
    public Context getContext()
    {
        return context;
    }
    
    public void setPosition(PointF position) 
    {
        this.position = position;
    }
    
    public PointF position()
    {
        return position;
    }
    
    public void setSpeed(float speed) 
    {
        this.speed = speed;
    }
    
    public float speed() 
    {
        return speed;
    }
    
    /**
     * Stores a unit vector, so (3, 4) becomes (0.6, 0.8). A zero vector is ignored and the
     * previous direction kept.
     */
    public void setDirection(PointF direction)
    {
        // Normalise direction vector
        float length = (direction.x * direction.x) + (direction.y * direction.y);
        if (length > 0.f) {
            length = FloatMath.sqrt(length);
            this.direction = new PointF(direction.x / length, direction.y / length);
        }
    }
    
    public PointF direction()
    {
        return direction;
    }
    
    public PointF velocity()
    {
        return new PointF(0.f, 0.f);
    }
    
    public void setScale(PointF scale) 
    {
        this.scale = scale;
    }
    
    public PointF scale()
    {
        return scale;
    }
    
    public void setRotation(PointF rotation)
    {
        this.rotation = rotation;
    }
    
    public PointF rotation()
    {
        return rotation;
    }
    
    public float radius()
    {
        return 0.f;
    }
    
    public void setCollisionEnabled(boolean collisionEnabled)
    {
        // Nothing for now
    }
    
    public boolean collisionEnabled() 
    {
        // Nothing for now
        return false;
    }
    
    public void setAllowCollisionChanges(boolean allowChanges)
    {
        // Nothing for now
    }
    
    public boolean allowCollisionChanges()
    {
        // Nothing for now
        return false;
    }
    
    public void setAlphaMultiplier(float alphaMultiplier)
    {
        
    }
    
    public float alphaMultiplier()
    {
        // Nothing for now
        return 1.f;
    }
    
    public void setDuration(float duration)
    {
        this.duration = duration;
    }
    
    public void setNumberOfObjectsToEmitPerSecond(float numberOfObjects)
    {
        this.emissionRate = numberOfObjects;
    }
    
    public void setMaximumNumberOfObjectsActive(int maximumNumberOfObjects)
    {
        this.maxObjectsActive = maximumNumberOfObjects;
    }
    
    public void setMaximumNumberOfObjectsToEmit(int maximumNumberOfObjects)
    {
        this.maxObjectsToEmit = maximumNumberOfObjects;
    }
    
    public void setDiameter(float diameter)
    {
        this.diameter = diameter;
    }
    
    public void setEmitterType(EmitterType type)
    {
        this.type = type;
    }
}

/*
 * Emits, animates and retires a swarm of sprite particles as one scene-graph node on OpenGL ES
 * 2.0. initialise reads a configuration map and creates the live-object list, so it must run
 * before update, draw or shutdown. Each update spawns objects while the average emission rate is
 * below target and the caps allow, then ages, moves, fades, scales and rotates every live object
 * and drops expired ones. When the emission duration has passed and no objects remain, the node
 * removes itself from the Scenegraph. draw sets alpha blending and draws each live sprite.
 */
package com.velteno.liboffers.gui.ui.scenenodes.emitternode.opengl;

import android.content.Context;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.velteno.liboffers.gui.renderer.Sprite;
import com.velteno.liboffers.gui.renderer.opengl.SpriteOpenGLImpl;
import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;
import com.velteno.liboffers.gui.ui.scenegraph.Scenegraph;
import com.velteno.liboffers.gui.ui.scenenodes.emitternode.EmitterNode;
import com.velteno.liboffers.utils.OffersLog;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * EmitterNodeOpenGLImpl implementation of EmitterNode node
 */
public class EmitterNodeOpenGLImpl implements SceneNode, EmitterNode {
    private final Context context;
    /**
     * Per-particle state. angle.x is a Z rotation in radians; position, scale and angle are
     * replaced with new PointF instances rather than mutated in place.
     */
    class EmittedObject {
        private Sprite sprite;
        private float lifetime;
        private float age;

        private PointF position = new PointF(0, 0);
        private PointF angle = new PointF(0, 0);
        private PointF scale = new PointF(0, 0);

        private float angularSpeed;
        private float scaleFactor;
        private PointF direction = new PointF(0, 0);
        private float speed;
        private float targetAlphaMultiplier;
        private float alphaMultiplier;


        public EmittedObject() {
        }

        /**
         * Matrix.translateM, scaleM and rotateM each post-multiply, so a vertex is rotated first,
         * then scaled, then translated to position.
         */
        void updateMatrix() {
            float[] actualMatrix = new float[16];
            Matrix.setIdentityM(actualMatrix, 0);
            Matrix.translateM(actualMatrix, 0, position.x, position.y, 0);
            Matrix.scaleM(actualMatrix, 0, scale.x, scale.y, 1);
            Matrix.rotateM(actualMatrix, 0, (float) Math.toDegrees(angle.x), 0.0f, 0.0f, 1.0f);
            sprite.setMatrix(actualMatrix);
        }

        /**
         * Skips objects whose sprite has already been cleared.
         */
        public void recreateAssets2() {
            if (sprite != null) {
                sprite.recreate();
            }
        }
    }

    // Position
    private PointF position;

    // Rotation
    private PointF rotation;

    // Scale
    private PointF scale;


    // Direction
    private PointF direction;

    // Movement
    private float speed;

    // Lifetime for emitter
    private float duration;
    /**
     * Time accumulated from update timesteps since initialise, compared against duration to decide
     * whether spawning continues.
     */
    private float elapsedTime;

    // Emission Characteristics
    private float emissionRate;
    private float diameter;
    /**
     * Always half of diameter; initialise and setDiameter both keep the two in step.
     */
    private float radius;
    private EmitterType emitterType;
    /**
     * A lifetime cap on spawns, while maximumNumberOfObjectsActive caps how many may be alive at
     * once; both default to 100.
     */
    private int maximumNumberOfObjectsToEmit;
    private int maximumNumberOfObjectsActive;
    /**
     * Template read by spawnObject for every new object: image, identifier and duration are
     * required, the rest have defaults.
     */
    private HashMap<String, Object> objectProperties;

    // Active objects
    private ArrayList<EmittedObject> activeObjects;

    /**
     * Never decremented, so emittedCount / elapsedTime is the average spawn rate since start.
     */
    private int emittedCount;

    public EmitterNodeOpenGLImpl(Context context) {
        this.context = context;
    }

    @Override
    public void initialise(HashMap<String, Object> initialisationData) {
        OffersLog.d("OffersEmitterNode", "Emitter Initialisation Data: " + initialisationData, false);
        // A missing or non-Float key fails here, because the cast null is unboxed to a primitive
        // float and throws NullPointerException.
        duration = (Float)initialisationData.get("duration");
        position = (PointF) initialisationData.get("position");
        rotation = (PointF) initialisationData.get("rotation");
        scale = (PointF) initialisationData.get("scale");
        diameter = (Float) initialisationData.get("diameter");
        radius = diameter / 2.0f;
        elapsedTime = 0;
        emittedCount = 0;

        // Optional caps; when present the values must be Integer.
        maximumNumberOfObjectsToEmit = 100;
        if (initialisationData.containsKey("maximumNumberOfObjectsToEmit")) {
            maximumNumberOfObjectsToEmit = (Integer)initialisationData.get("maximumNumberOfObjectsToEmit");
        }

        maximumNumberOfObjectsActive = 100;
        if (initialisationData.containsKey("maximumNumberOfObjectsActive")) {
            maximumNumberOfObjectsActive = (Integer)initialisationData.get("maximumNumberOfObjectsActive");
        }

        emissionRate = (Float)initialisationData.get("numberOfObjectsToEmitPerSecond");

        // Sized by the emit cap only as a starting capacity; the list still grows past it if
        // needed.
        activeObjects = new ArrayList<EmittedObject>(maximumNumberOfObjectsToEmit);

        emitterType = (EmitterType) initialisationData.get("type");
        objectProperties = (HashMap<String, Object>) initialisationData.get("objectProperties");
    }

    @Override
    public void shutdown() {
        // Releases each sprite before clearing the list.
        for (EmittedObject object : activeObjects) {
            object.sprite.shutdown();
            object.sprite = null;
        }
        activeObjects.clear();
    }

    @Override
    public void processMessage(HashMap<String, Object> message) {
        // Only duration is read from messages; shortening it below elapsedTime stops spawning on
        // the next update.
        if (message.containsKey("duration")) {
            duration = (Float) message.get("duration");
        }
    }

    @Override
    public void update(final double timestep, final double nominalTimestepFactor) {
        // timestep must use the same unit as duration and the per-object duration.
        elapsedTime += timestep;

        if (elapsedTime < duration) {
            // Increase until full rate
            float emissionRateTotalTime = emittedCount / elapsedTime;
            // Example: rate 10, elapsedTime 0.5, emittedCount 3 gives 6, so one spawn makes 8, a
            // second makes 10, and the loop stops. On a first call with elapsedTime 0 the ratio is
            // 0/0, NaN, which fails the comparison, so nothing spawns.
            while (emissionRateTotalTime < emissionRate
                    && emittedCount < maximumNumberOfObjectsToEmit
                    && activeObjects.size() < maximumNumberOfObjectsActive) {
                OffersLog.d("OffersEmitterNode", "Emission total: " + emittedCount, false);
                OffersLog.d("OffersEmitterNode", "Number of objects active: " + activeObjects.size(), false);
                OffersLog.d("OffersEmitterNode", "Emitter emission rate: " + emissionRateTotalTime, false);
                spawnObject();
                emissionRateTotalTime = emittedCount / elapsedTime;
            }
        }

        // Expired objects are gathered first because removing from activeObjects inside the
        // for-each would throw ConcurrentModificationException.
        ArrayList<EmittedObject> purge = new ArrayList<EmittedObject>(2);
        for (EmittedObject object : activeObjects) {
            // Objects spawned in this same call are aged by this timestep too.
            object.age += timestep;
            if (object.age < object.lifetime) {
                updateObject(object, timestep, nominalTimestepFactor);
            } else {
                purge.add(object);
            }
        }

        for (EmittedObject purgeObject : purge) {
            purgeObject.sprite.shutdown();
            purgeObject.sprite = null;
            activeObjects.remove(purgeObject);
        }

        // Self-removal happens once emission time is over and the last object has expired.
        if (elapsedTime >= duration && activeObjects.size() == 0) {
            Scenegraph.getInstance().removeNode(this);
        }
    }

    private void spawnObject() {

        // Load the image
        String image = null;
        // An absent or empty image or identifier throws IllegalArgumentException, which propagates
        // out of update.
        if (objectProperties.containsKey("image")) {
            image = (String) objectProperties.get("image");
        }
        if (image == null || image.isEmpty()) {
            throw new IllegalArgumentException("Invalid imageName for emitted object");
        }

        // ID for rendering
        String identifier = null;
        if (objectProperties.containsKey("identifier")) {
            identifier = (String) objectProperties.get("identifier");
        }
        if (identifier == null || identifier.isEmpty()) {
            throw new IllegalArgumentException("Invalid identifier for emitted object");
        }

        // Create a sprite for now
        final SpriteOpenGLImpl sprite = new SpriteOpenGLImpl(getContext(), identifier, image, null);
        if (sprite != null) {
            // The object's lifetime comes from this key, so it is mandatory.
            if (!objectProperties.containsKey("duration")) {
                throw new IllegalArgumentException("No duration specified for emitter object");
            }

            EmittedObject object = new EmittedObject();
            object.sprite = sprite;
            object.lifetime = (Float)objectProperties.get("duration");

            // Direction
            float directionX = 0.0f;
            float directionY = 0.0f;
            // The direction is used as given, not normalised, so its length scales the movement;
            // perimeter emitters overwrite it below.
            if (objectProperties.containsKey("directionX")) {
                directionX = (Float)objectProperties.get("directionX");
            }
            if (objectProperties.containsKey("directionY")) {
                directionY = (Float)objectProperties.get("directionY");
            }
            object.direction = new PointF(directionX, directionY);

            // Speed
            float speed = 0.0f;
            if (objectProperties.containsKey("speed")) {
                speed = (Float)objectProperties.get("speed");
            }
            object.speed = speed;

            // Initial scale of perspective
            float scaleX = 1.0f;
            float scaleY = 1.0f;
            // Scale defaults to 1 on each axis.
            if (objectProperties.containsKey("scaleX")) {
                scaleX = (Float)objectProperties.get("scaleX");
            }
            if (objectProperties.containsKey("scaleY")) {
                scaleY = (Float)objectProperties.get("scaleY");
            }
            object.scale = new PointF(scaleX, scaleY);

            // Z Rotation
            float angularSpeed = 0.0f;
            // rotateZ is an angular speed in radians per time unit; updateObject adds angularSpeed
            // times timestep to angle.x.
            if (objectProperties.containsKey("rotateZ")) {
                angularSpeed = (Float)objectProperties.get("rotateZ");
            }
            object.angularSpeed = angularSpeed;

            // Scale factor
            float scaleFactor = 1.0f;
            // A factor of 1 disables per-update scaling in updateObject.
            if (objectProperties.containsKey("scaleFactor")) {
                scaleFactor = (Float)objectProperties.get("scaleFactor");
            }
            object.scaleFactor = scaleFactor;

            // Initial Alpha
            float alphaMultiplier = 1.0f;
            // The sprite receives alpha values only from updateObject, once the fade phase has
            // begun.
            if (objectProperties.containsKey("alphaMult")) {
                alphaMultiplier = (Float)objectProperties.get("alphaMult");
            }
            object.alphaMultiplier = alphaMultiplier;

            // Target Alpha
            float targetAlphaMultiplier = 1.0f;
            if (objectProperties.containsKey("targetAlphaMult")) {
                targetAlphaMultiplier = (Float)objectProperties.get("targetAlphaMult");
            }
            object.targetAlphaMultiplier = targetAlphaMultiplier;

            // A point emitter shares the emitter's own PointF; updateObject swaps in a new PointF
            // when it moves the object, so the emitter's position is not altered. An unmatched
            // type leaves the object at (0, 0).
            if (emitterType == EmitterType.ET_POINT) {
                object.position = position;
            } else if (emitterType == EmitterType.ET_AREA) {
                // Picks a random point inside the disc: sin gives X and cos gives Y, so 0 degrees
                // points along +Y. X and Y take independent random fractions of the radius, which
                // still keeps the point within radius. Example: 90 degrees, fraction 0.5 and
                // radius 10 give an offset of (5, 0).
                float angleInDegrees = (float)(Math.random() * 360);
                float angleInRadians = (float)Math.toRadians(angleInDegrees);

                float vectorX = (float)Math.sin(angleInRadians);
                float vectorY = (float)Math.cos(angleInRadians);

                // Scale to internal radius
                vectorX *= ((float)(Math.random() * 100) / 100) * radius;
                vectorY *= ((float)(Math.random() * 100) / 100) * radius;

                vectorX += position.x;
                vectorY += position.y;

                object.position = new PointF(vectorX, vectorY);
            } else if (emitterType == EmitterType.ET_PERIMETER) {
                // Random position on circle
                float angleInDegrees = (float)(Math.random() * 360);
                // Places the object on the circle, facing outward, with a unit direction pointing
                // away from the centre. Example: 90 degrees and radius 10 give offset (10, 0),
                // direction (1, 0) and angle -π/2.
                float angleInRadians = (float)Math.toRadians(angleInDegrees);
                float vectorX = (float)Math.sin(angleInRadians);
                float vectorY = (float)Math.cos(angleInRadians);

                // Scale to perimeter
                object.angle = new PointF(-angleInRadians, 0);
                object.direction = new PointF(vectorX, vectorY);
                vectorX *= radius;
                vectorY *= radius;

                vectorX += position.x;
                vectorY += position.y;

                object.position = new PointF(vectorX, vectorY);
            }

            // Update the objects matrix
            object.updateMatrix();

            // The new object is live from this point and is aged and updated in the same update
            // call.
            activeObjects.add(object);

            onObjectSpawned();

            // Counted only after the add, and the rate loop in update rereads this value after
            // each spawn.
            ++emittedCount;
        }
    }

    private void onObjectSpawned() {
        // Called after each object is spawned; nothing needs to be performed here
    }

    /**
     * Applies one step of movement, fading, scaling and rotation, and rebuilds the matrix only
     * when position, scale or angle changed.
     */
    private void updateObject(EmittedObject object, double timestep, double nominalStepfactor) {

        // Flag to say if any changes were made and the matrix needs to be updated.
        boolean updateMatrices = false;

        // Move the object by its velocity over this timestep
        if (object.speed > 0) {
            // Only a positive speed moves the object; zero or negative speed leaves it where it
            // is.
            float velocityX = object.direction.x * object.speed;
            float velocityY = object.direction.y * object.speed;

            float thisMovementX = velocityX * (float) timestep;
            float thisMovementY = velocityY * (float) timestep;

            float newX = object.position.x + thisMovementX;
            float newY = object.position.y + thisMovementY;
            object.position = new PointF(newX, newY);
            updateMatrices = true;
        }

        // Calc parametric position (between 0 [age = 0] and 1 [age = lifetime])
        float parametricPosition = object.age / object.lifetime;
        // Fading starts past 60% of the lifetime and closes a share of the remaining gap that
        // grows with age. Example: alpha 1, target 0, age fraction 0.8 and step factor 1 give 1 -
        // 0.12 = 0.88. The 0.001 threshold stops the fade once alpha is close to the target.
        float targetDifferential = (object.targetAlphaMultiplier - object.alphaMultiplier);
        if (parametricPosition > 0.6f && Math.abs(targetDifferential) > 0.001f) {
            object.alphaMultiplier += targetDifferential * (parametricPosition * 0.15f) * (float)nominalStepfactor;
            object.sprite.setAlphaMultiplier(object.alphaMultiplier);
        }

        // And scale if required
        if (object.scaleFactor != 1.0f) {
            // Difference between current and target scale
            float targetScaleX = object.scale.x * object.scaleFactor;
            // The growth compounds: each update multiplies the scale by 1 + (scaleFactor - 1) *
            // nominalStepfactor. Example: scale 1, factor 1.02 and step factor 1 give 1.02, then
            // 1.0404.
            float targetScaleY = object.scale.y * object.scaleFactor;
            float differenceX = targetScaleX - object.scale.x;
            float differenceY = targetScaleY - object.scale.y;

            float newScaleX = object.scale.x + (differenceX * (float) nominalStepfactor);
            float newScaleY = object.scale.y + (differenceY * (float) nominalStepfactor);
            object.scale = new PointF(newScaleX, newScaleY);
            updateMatrices = true;
        }

        // Update the object angle if required
        if (object.angularSpeed != 0) {
            // Integrated with the real timestep, unlike alpha and scale, which use
            // nominalStepfactor.
            float newAngle = object.angle.x + (object.angularSpeed * (float)timestep);
            object.angle = new PointF(newAngle, object.angle.y);
            updateMatrices = true;
        }

        // Update transformation matrices if needed
        if (updateMatrices) {
            object.updateMatrix();
        }
    }

    @Override
    public void draw(final float[] projectionMatrix, final boolean projectionMatrixChanged) {

        // Ensure blending is set correctly
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        // Draw each set of particle primitives
        for (EmittedObject object : activeObjects) {
            // Standard alpha blending is set on every draw call, and sprites are drawn in spawn
            // order.
            object.sprite.drawWithProjectionMatrix(projectionMatrix, projectionMatrixChanged);
        }
    }

    @Override
    public boolean hitTest(final PointF point) {
        // Emitters never report a hit, whatever point or radius is tested.
        return false;
    }

    @Override
    public boolean hitTest(final PointF testPoint, final float testRadius) {
        return false;
    }

    @Override
    public Context getContext() {
        return context;
    }

    /**
     * Delegates to each live object's sprite recreate.
     */
    @Override
    public void recreateAssets() {
        for (EmittedObject object : activeObjects) {
            object.recreateAssets2();
        }
    }

    @Override
    public void setPosition(final PointF position) {
        // Read by spawnObject, so only later spawns use the new position; earlier point-emitter
        // objects keep the old PointF.
        this.position = position;
    }

    @Override
    public PointF position() {
        return position;
    }

    @Override
    public void setSpeed(final float speed) {
        this.speed = speed;
    }

    @Override
    public float speed() {
        return speed;
    }

    @Override
    public void setDirection(final PointF direction) {
        // Normalises to unit length, so (3, 4) becomes (0.6, 0.8); a zero vector is ignored and
        // the previous direction kept.
        float directionSq = (direction.x * direction.x) + (direction.y * direction.y);
        if (directionSq > 0) {
            float directionMag = (float)Math.sqrt(directionSq);
            float directionX = direction.x / directionMag;
            float directionY = direction.y / directionMag;
            this.direction = new PointF(directionX, directionY);
        }
    }

    @Override
    public PointF direction() {
        return direction;
    }

    @Override
    public PointF velocity() {
        // Always zero, whatever speed and direction are set.
        return new PointF(0, 0);
    }

    @Override
    public void setScale(final PointF scale) {
        this.scale = scale;
    }

    @Override
    public PointF scale() {
        return scale;
    }

    @Override
    public void setRotation(final PointF rotation) {
        this.rotation = rotation;
    }

    @Override
    public PointF rotation() {
        return rotation;
    }

    @Override
    public float radius() {
        // Reports 0 and does not use the emission radius field.
        return 0;
    }

    @Override
    public void setCollisionEnabled(final boolean enabled) {

    }

    @Override
    public boolean collisionEnabled() {
        return false;
    }

    @Override
    public void setAllowCollisionChanges(boolean enabled) {

    }

    @Override
    public boolean allowCollisionChanges() {
        return false;
    }

    @Override
    public void setAlphaMultiplier(float alpha) {

    }

    @Override
    public float alphaMultiplier() {
        return 1.0f;
    }

    //** Emitter Emission Characteristics **//

    public void setDuration(float duration) {
        // Same effect as a duration message: spawning continues while elapsedTime is below this
        // value.
        this.duration = duration;
    }

    public void setNumberOfObjectsToEmitPerSecond(float emit) {
        // Average objects per time unit that the spawn loop in update tries to reach.
        emissionRate = emit;
    }

    public void setMaximumNumberOfObjectsActive(int count) {
        // Checked in the spawn loop, so the change applies from the next update.
        maximumNumberOfObjectsActive = count;
    }

    public void setMaximumNumberOfObjectsToEmit(int count) {
        maximumNumberOfObjectsToEmit = count;
    }

    public void setDiameter(float diameter) {
        this.diameter = diameter;
        // Keeps radius at half the diameter for area and perimeter placement.
        this.radius = diameter / 2.0f;
    }

    public void setEmitterType(EmitterNode.EmitterType emitterType) {
        // Affects only objects spawned after the change.
        this.emitterType = emitterType;
    }
}

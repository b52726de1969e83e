package com.velteno.liboffers.gui.bubblegui.badgenode.opengl;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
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

/**
 * Implements the badge that is displayed in the corner of the screen to bring
 * the users attention to offers.
 */
public class BadgeNodeOpenGLImpl implements SceneNode {

    //------------------------------------------------------------------------
    // Private Member Variables
    //------------------------------------------------------------------------

    /**
     * The context from which the badge was created from.
     */
    private final Context context;

    /**
     * The screen corner in which the badge is displayed.
     */
    private OfferSession.OffersCorner corner;

    /**
     * The text that was used to create the offer text sprite.
     */
    private String text;

    /**
     * The typeface used to create the offer text sprite.
     */
    private Typeface typeface;

    /**
     * The stroke width used to create the offers text sprite.
     */
    private int strokeWidth;

    /**
     * The text color used to create the offer text sprite.
     */
    private int textColor;

    /**
     * The current position of the badge.
     */
    private PointF currentPosition;

    /**
     * The target position for the badge.
     */
    private PointF targetPosition;

    /**
     * The current scale of the badge.
     */
    private PointF currentScale;

    /**
     * The target scale for the badge.
     */
    private PointF targetScale;

    /**
     * The text scale factor used to scale the text sprite size.
     */
    private float textScale;

    /**
     * The text dimensions.
     */
    private Point textDimensions;

    /**
     * An offset of the text sprite from the badge position.
     */
    private PointF textOffset;

    /**
     * The sprite used to render the badge background.
     */
    private Sprite badgeSprite;

    /**
     * The font size used to define the size of the badge text sprite.
     */
    private float fontSize;

    /**
     * The text sprite object used to render the text of the badge.
     */
    private Sprite textSprite;

    /**
     * The alpha multiplier of the node.
     */
    private float alphaMultiplier;

    /**
     * The alpha multiplier value that the node should transition to.
     */
    private float targetAlpha;

    /**
     * Indicates that a shutdown request has been received.
     */
    private boolean shutdownRequested;

    //------------------------------------------------------------------------
    // Public Interface
    //------------------------------------------------------------------------

    /**
     * Constructer
     * @param context The context from which the badge node was created.
     */
    public BadgeNodeOpenGLImpl(Context context) {
        // The fields that update() and updateMatrices() read get placeholder objects here.
        // initialise() must run before update() or draw(), because those use the sprites without a
        // null check.
        super();
        this.context = context;
        currentPosition = new PointF();
        currentScale = new PointF();
        textDimensions = new Point();
        textOffset = new PointF();
    }

    /**
     * Removes this node from the scenegraph when its offer has been released.
     * @param intent The intent describing the released offer.
     */
    public void offerReleased(Intent intent) {
        // The intent is not inspected, so any released offer removes this badge.
        removeFromScenegraph();
    }

    //------------------------------------------------------------------------
    // Private Interface
    //------------------------------------------------------------------------

    /**
     * Calculates the position for the specified corner.
     * @param corner The corner to calculate the position for.
     * @return A point defining the specified corners position on-screen.
     */
    private PointF cornerPosition(OfferSession.OffersCorner corner) {
        // Calculate the base position for this corner.
        float scaleFactor = DeviceUtils.contentScaleFactor(context);
        // The inset from the corner is in device-scaled units. With a scale factor of 2 the badge
        // sits 32 in from the side and 30 in from the top or bottom edge.
        PointF baseCornerPosition = new PointF(16.0f * scaleFactor,
                15.0f * scaleFactor);

        // Obtain the dimensions of the screen.
        RectF screenBounds = DeviceUtils.screenbounds(this.getContext());

        // Adjust the position based on the corner parameter.
        PointF cornerPosition;
        // Top corners subtract the inset from the screen height, so y grows upward here. For
        // example, a 1080x1920 screen with scale factor 2 gives (1048, 30) for bottom right and
        // (32, 1890) for top left. A null corner throws from the switch.
        switch (corner)	{
            case OFFERS_CORNER_BOTTOM_RIGHT: {
                cornerPosition = new PointF(screenBounds.width() - baseCornerPosition.x - 0.0f,
                        baseCornerPosition.y);
                break;
            }
            case OFFERS_CORNER_BOTTOM_LEFT: {
                cornerPosition = baseCornerPosition;
                break;
            }
            case OFFERS_CORNER_TOP_RIGHT: {
                cornerPosition = new PointF(screenBounds.width() - baseCornerPosition.x - 0.0f,
                        screenBounds.height() - baseCornerPosition.y - 0.0f);
                break;
            }
            case OFFERS_CORNER_TOP_LEFT: {
                cornerPosition = new PointF(baseCornerPosition.x,
                        screenBounds.height() - baseCornerPosition.y - 0.0f);
                break;
            }
            default: {
                // By default, place the badge in the bottom right hand corner.
                cornerPosition = new PointF(screenBounds.width() - baseCornerPosition.x - 0.0f,
                        baseCornerPosition.y);
                break;
            }
        }

        return cornerPosition;
    }

    /**
     * Removes this node from the scenegraph.
     */
    private void removeFromScenegraph()	{
        // Retrieve the scenegraph and remove this node.
        Scenegraph scenegraph = Scenegraph.getInstance();
        // Removal goes through the shared scenegraph instance, because this node keeps no
        // reference to it.
        scenegraph.removeNode(this);
    }

    /**
     * Updates matrices for rendering the badge node.
     */
    private void updateMatrices() {
        float[] matrix = new float[16];

        // Calculate the badge matrix.
        Matrix.setIdentityM(matrix, 0);
        // Translation comes before scale, so scaling stretches the sprite about its position
        // instead of moving it.
        Matrix.translateM(matrix, 0, currentPosition.x, currentPosition.y, 0.0f);
        Matrix.scaleM(matrix, 0, currentScale.x, currentScale.y, 1.0f);
        badgeSprite.setMatrix(matrix);

        // Calculate the text matrix.
        Matrix.setIdentityM(matrix, 0);
        Matrix.translateM(matrix, 0, currentPosition.x + textOffset.x,
                currentPosition.y + textOffset.y, 0.0f);
        // The text uses its own uniform textScale, not currentScale. Its size stays fixed while
        // the badge background stretches to fit longer text.
        Matrix.scaleM(matrix, 0, textScale, textScale, 1.0f);
        textSprite.setMatrix(matrix);
    }

    //------------------------------------------------------------------------
    // SceneNode Implementation
    //------------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public PointF position() {
        // This returns the live object, so a caller that changes it moves the badge.
        return currentPosition;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPosition(PointF position) {
        // The given object is stored, not copied. update() later edits it in place, so a caller
        // holding it sees those changes.
        currentPosition = position;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PointF direction() {
        // The badge node does not support the direction property.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setDirection(PointF direction) {
        // The badge node does not support the direction property.
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public float speed() {
        // The badge node does not support the speed property.
        return 0.0f;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setSpeed(float speed) {
        // The badge node does not support the speed property.
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PointF velocity() {
        // The badge node does not support the velocity property.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PointF rotation() {
        // The badge node does not support the rotation property.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setRotation(PointF rotation) {
        // The badge node does not support the rotation property.
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PointF scale() {
        return currentScale;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setScale(PointF scale) {
        currentScale = scale;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public float radius() {
        // The badge node does not support the radius property.
        return 0.0f;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public float alphaMultiplier() {
        return alphaMultiplier;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setAlphaMultiplier(float multiplier) {
        // The value is recorded even when the sprites are null, which happens before initialise()
        // or after shutdown().
        alphaMultiplier = multiplier;
        if (badgeSprite != null) {
            badgeSprite.setAlphaMultiplier(multiplier);
        }
        if (textSprite != null) {
            textSprite.setAlphaMultiplier(multiplier);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean collisionEnabled() {
        // The badge node does not support the collisionEnabled property. Badge
        // nodes do not interfere with other scenegraph nodes.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean allowCollisionChanges() {
        // The badge node does not support the allowCollisionChanges property.
        // Badge nodes do not interfere with other scenegraph nodes.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setAllowCollisionChanges(boolean allow) {
        // The badge node does not support the allowCollisionChanges property.
        // Badge nodes do not interfere with other scenegraph nodes.
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setCollisionEnabled(boolean enabled) {
        // The badge node does not support the collisionEnabled property. Badge
        // nodes do not interfere with other scenegraph nodes.
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hitTest(PointF point) {
        // The badge node does not need to perform hit testing.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hitTest(PointF point, float radius) {
        // The badge node does not need to perform hit testing. Return false for all
        // calls.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void initialise(HashMap<String, Object> parameters) {
        OffersLog.d("OffersBadgeNode", "Badge Node Initialisation Data: " + parameters, false);

        shutdownRequested = false;

        // A missing "text" entry leaves text null, and that null is passed on to the text sprite.
        text = (String)parameters.get("text");
        corner = OfferSession.OffersCorner.OFFERS_CORNER_BOTTOM_RIGHT;
        if (parameters.containsKey("corner")) {
            // When the key is present its value must be a non-null OffersCorner, because
            // cornerPosition() switches on it.
            corner = (OfferSession.OffersCorner)parameters.get("corner");
        }

        float scaleFactor = DeviceUtils.contentScaleFactor(context);
        float defaultScaleFactor = 16.0f * scaleFactor;
        // With scale factor 2 both axes start at 32, and textScale below is 16.
        currentScale = new PointF(defaultScaleFactor, defaultScaleFactor);
        // The target is the same object as the current scale, so the scale stays put until an
        // "update" message assigns a new target.
        targetScale = currentScale;
        setPosition(cornerPosition(corner));
        // The position is shared the same way, so the badge does not move until an "update"
        // message sets a new target.
        targetPosition = currentPosition;
        textScale = 8.0f * scaleFactor;
        textOffset = new PointF(0, 1.0f);

        textDimensions = new Point(32, 32);
        typeface = Typeface.DEFAULT_BOLD;
        textColor = Color.WHITE;
        strokeWidth = 0;

        // Create the badge sprite.
        badgeSprite = new SpriteOpenGLImpl(getContext(), "badge", "badge.png", null);

        fontSize = 34;
        textSprite = new SpriteTextOpenGLImpl(getContext(), "badgetext_" + text, text, textDimensions,
                Paint.Align.CENTER, typeface, fontSize, textColor, strokeWidth, null);

        // Set up the alpha and the alpha target.
        alphaMultiplier = 0.0f;
        // The field starts at 0, but the sprites get an alpha only on the first update(). From
        // there the badge fades in toward 1.
        targetAlpha = 1.0f;

        // Update the sprite transformation  matrices.
        updateMatrices();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void processMessage(HashMap<String, Object> message) {
        OffersLog.d("OffersBadgeNode", "Badge Node received message: " + message);

        String identifier = (String)message.get("identifier");
        // The message must carry an identifier. Unknown identifiers are ignored.
        if (identifier.equals("update")) {
            String newText = (String)message.get("text");
            if (newText != null) {
                // Replace the text sprite with one for the new text.
                textSprite.shutdown();
                textSprite = null;

                // Set the text.
                text = newText;

                // Update the text sprite.
                textSprite = new SpriteTextOpenGLImpl(getContext(), "badgetext_" + text, text, textDimensions,
                        Paint.Align.CENTER, typeface, fontSize, textColor, strokeWidth, null);
                // The width grows with text length and is device-scaled. With scale factor 1, "12"
                // gives a target of (24, 16), and "100" gives (32, 16).
                float scaleFactor = DeviceUtils.contentScaleFactor(context);
                targetScale = new PointF(((text.length()*8)+8) * scaleFactor, 16.0f * scaleFactor);
                // The corner position is recomputed from the current screen bounds, so the resized
                // badge eases back into its corner.
                targetPosition = cornerPosition(corner);
            }

        } else if (identifier.equals("shutdown")) {
            // Adjust the alpha target to start fading out the node and then self-terminate.
            targetAlpha = 0.0f;
            // Removal waits until update() sees the alpha reach 0. The fade starts from whatever
            // alpha is current.
            shutdownRequested = true;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void update(double timestep, double nominalTimestepFactor) {
        // Matrices are built from the values left by the previous update, so what is drawn lags
        // the new values by one update.
        updateMatrices();

        if (Math.abs(targetAlpha - alphaMultiplier) > 0.001f) {
            float alpha = alphaMultiplier;
            // Each step closes 40% of the remaining gap per unit of nominalTimestepFactor. With
            // alpha 0, target 1 and factor 0.5, alpha goes to 0.2, then 0.36. The fade ends once the gap
            // is within 0.001.
            float delta = (targetAlpha - alphaMultiplier) * 0.4f * (float)nominalTimestepFactor;
            alpha += delta;
            alpha = Math.min(Math.max(alpha, 0.0f), 1.0f);
            setAlphaMultiplier(alpha);
        } else {
            if (shutdownRequested) {
                // This runs only once alpha is within 0.001 of the target, which after a shutdown
                // message is 0.
                removeFromScenegraph();
            }
        }

        // Update the scale
        PointF scale = currentScale;
        // scale is currentScale itself, so these writes change the node's scale in place.
        if (Math.abs(targetScale.x - currentScale.x) > 0.001f) {
            float delta = (targetScale.x - currentScale.x) * 0.7f * (float)nominalTimestepFactor;
            // The result is kept between 0 and the target.
            scale.x = Math.min(Math.max((currentScale.x + delta), 0.0f), targetScale.x);
        }

        if (Math.abs(targetScale.y - currentScale.y) > 0.001f) {
            float delta = (targetScale.y - currentScale.y) * 0.7f * (float)nominalTimestepFactor;
            scale.y = Math.min(Math.max((currentScale.y + delta), 0.0f), targetScale.y);
        }
        setScale(scale);

        // Update the position
        PointF position = currentPosition;

        if (Math.abs(targetPosition.x - currentPosition.x) > 0.001f) {
            // Each step closes 70% of the gap per unit of nominalTimestepFactor, with no clamping. At
            // current 80, target 100 and factor 0.5 the position moves to 87. A factor above about
            // 1.43 overshoots the target.
            float delta = (targetPosition.x - currentPosition.x) * 0.7f * (float)nominalTimestepFactor;
            position.x = (currentPosition.x + delta);
        }
        if (Math.abs(targetPosition.y - currentPosition.y) > 0.001f) {
            float delta = (targetPosition.y - currentPosition.y) * 0.7f * (float)nominalTimestepFactor;
            position.y = (currentPosition.y + delta);
        }
        setPosition(position);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void recreateAssets() {
        if (badgeSprite != null) {
            // The badge sprite rebuilds itself. The text sprite is rebuilt from the stored text,
            // typeface, font size, color and stroke, which is why those are kept as fields.
            badgeSprite.recreate();
        }
        // Recreate the text sprite.
        textSprite = new SpriteTextOpenGLImpl(getContext(), "badgetext_" + text, text, textDimensions,
                Paint.Align.CENTER, typeface, fontSize, textColor, strokeWidth, null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void draw(float[] projectionMatrix, boolean isRetinaScaling) {
        // Alpha blending is set on every draw so the fade shows whatever blend state earlier nodes
        // left. The badge is drawn before the text so the text appears on top.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        // Draw the badge.
        badgeSprite.drawWithProjectionMatrix(projectionMatrix, isRetinaScaling);

        // Draw the badge text.
        textSprite.drawWithProjectionMatrix(projectionMatrix, isRetinaScaling);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void shutdown() {
        // Clean up the badge sprite if neccessary.
        if (badgeSprite != null) {
            badgeSprite.shutdown();
            // Nulling the sprites makes a second shutdown() do nothing and lets
            // setAlphaMultiplier() skip them.
            badgeSprite = null;
        }

        // Clean up the text sprite if neccessary.
        if (textSprite != null) {
            textSprite.shutdown();
            textSprite = null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Context getContext() {
        return context;
    }
}

/*
 * Robolectric tests for the offers bubble GUI, loaded into an AirHost and pointed at a local
 * OffersServer, with UnityMessages collecting the event strings the plugin sends out. Setup resets
 * the shared Scenegraph, initialises the session and waits for offer data before the UI is
 * activated. No GL frames are drawn, so frames() advances the main looper and runs
 * Scenegraph.update on the GL view's own thread, and onGlThread runs single pieces of work there.
 * Private state (the node list and each bubble's state id) is read by reflection. Tests then check
 * events, textures, broadcasts, started activities and the requests the server received.
 */
package com.velteno.liboffers.gui;

import android.app.AlertDialog;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.galmetix.ironforce_main.UnityMessages;
import com.velteno.OffersANE.OffersANE;
import com.velteno.ironforce.android.ajagplay.AirHost;
import com.velteno.liboffers.gui.bubblegui.badgenode.opengl.BadgeNodeOpenGLImpl;
import com.velteno.liboffers.OffersTest;
import com.velteno.liboffers.gui.bubblegui.bubblenode.opengl.BubbleNodeOpenGLImpl;
import com.velteno.liboffers.gui.bubblegui.ui.opengl.BubbleViewControllerOpenGLImpl;
import com.velteno.liboffers.gui.interaction.gestures.TapGestureRecognizer;
import com.velteno.liboffers.gui.misc.StateMachine;
import com.velteno.liboffers.gui.renderer.opengl.TextureManager;
import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;
import com.velteno.liboffers.gui.ui.scenegraph.Scenegraph;
import com.velteno.liboffers.model.OfferConfig;
import com.velteno.liboffers.session.OfferPrivateSession;
import com.velteno.liboffers.session.OfferPrivateSession_;

import offersserver.OffersServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * No GL surface draws under Robolectric, so the tests run the frame loop's work themselves:
 * Scenegraph.update moves the bubbles' states and behaviours.
 */
@RunWith(RobolectricTestRunner.class)
public class BubblesTest {
    private OffersServer server;
    /**
     * Each test checks the plugin's outgoing messages through events(), as plain strings such as
     * "offersReleased status".
     */
    private UnityMessages out;
    private AirHost air;

    @Before
    public void start() throws Exception {
        // A GL thread left over from the previous test could still touch the scene, so setup waits
        // for all of them to end before it resets the Scenegraph instance.
        OffersTest.awaitNoGlThreads();
        Scenegraph.releaseInstance();
        server = new OffersServer(0);
        // The property must be set before initialiseOffersSession runs, so the session's requests
        // go to this test server.
        System.setProperty(OfferPrivateSession.OFFERS_URL_SETTING, server.baseUrl());
        out = new UnityMessages();
        air = new AirHost();
        air.load(OffersANE.class.getName(), "offers");
        air.call("initialiseOffersSession", "universal", null, 0);
        OfferPrivateSession session = OfferPrivateSession_.getInstance_(air.activity.getApplicationContext());
        // Tests that count bubbles expect exactly two, so the UI is only activated once the
        // session reports data and two new offers to show.
        OffersTest.await(() -> session.offerDataAvailable() && session.remainingNewOffersToDisplay() == 2);
        air.call("activateOffersUIFromCorner", 3);
    }

    @After
    public void stop() throws Exception {
        // Teardown order matters: closing the session posts work to the main looper, idling runs
        // it, and the GL threads must be gone before the server closes and the property is
        // cleared.
        air.call("closeOffersSession");
        shadowOf(Looper.getMainLooper()).idle();
        OffersTest.awaitNoGlThreads();
        out.close();
        server.close();
        System.clearProperty(OfferPrivateSession.OFFERS_URL_SETTING);
    }

    /** The GL view the bubbles are drawn in, once the GUI is up. */
    private GLSurfaceView glView() {
        // Returns null until the controller view has been added to the content view; frames()
        // copes with that by sleeping instead of queueing a frame.
        ViewGroup content = air.activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof BubbleViewControllerOpenGLImpl) {
                ViewGroup controller = (ViewGroup) content.getChildAt(i);
                return (GLSurfaceView) controller.getChildAt(0);
            }
        }
        return null;
    }

    /**
     * Runs frames (about 30 a second) until done: the scene is updated on the GL thread, as the
     * frame loop does.
     */
    private void frames(BooleanSupplier done) throws InterruptedException {
        // At most 300 frames of 33 ms each, about 9.9 s of looper time, before the timeout
        // assertion below is reached.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33));
            GLSurfaceView view = glView();
            if (view != null) {
                CountDownLatch frame = new CountDownLatch(1);
                view.queueEvent(() -> {
                    // A step of 1/30 s matches the 33 ms the looper was advanced by.
                    Scenegraph.getInstance().update(1 / 30.0, 1.0);
                    frame.countDown();
                });
                // A frame that takes longer than a second is not waited for further, and the loop
                // moves on.
                frame.await(1, TimeUnit.SECONDS);
            } else {
                Thread.sleep(20);
            }
        }
        Class<?> b = BubbleNodeOpenGLImpl.class;
        // On timeout, the message gives the bubble counts still to be created, still to be added
        // and already in the scene, which shows where the bubbles stopped.
        assertTrue("timed out " + Scenegraph.getInstance().numberOfNodesToBeCreatedOfType(b) + " "
                + Scenegraph.getInstance().numberOfNodesToBeAddedToSceneOfType(b) + " "
                + Scenegraph.getInstance().numberOfNodesInSceneOfType(b), done.getAsBoolean());
    }

    @SuppressWarnings("unchecked")
    private static List<SceneNode> nodes() throws Exception {
        // The private list is copied, so callers iterate a snapshot and not the list the GL thread
        // keeps changing.
        Field nodes = Scenegraph.class.getDeclaredField("nodes");
        nodes.setAccessible(true);
        return new ArrayList<>((List<SceneNode>) nodes.get(Scenegraph.getInstance()));
    }

    private int inScene(Class<?> type) {
        return Scenegraph.getInstance().numberOfNodesInSceneOfType(type);
    }

    @Test
    public void bubblesComeFromTheCornerWithTheBadgeAndTheReleaseTellsAir() throws Exception {
        // The release is announced first. Both bubbles must then be in the scene, and the badge
        // follows later.
        frames(() -> out.events().contains("offersReleased status"));
        assertEquals(2, inScene(BubbleNodeOpenGLImpl.class));
        frames(() -> inScene(BadgeNodeOpenGLImpl.class) == 1);
    }

    /** Runs the work on the GL thread and returns what it threw, if anything. */
    private Throwable onGlThread(Runnable work) throws InterruptedException {
        // A lambda cannot assign a local, so a one-element array carries the throwable back. A
        // null result means the work ran without throwing. glView() must already exist, so callers
        // first run frames() until the GUI is up.
        Throwable[] thrown = new Throwable[1];
        CountDownLatch done = new CountDownLatch(1);
        glView().queueEvent(() -> {
            try {
                work.run();
            } catch (Throwable t) {
                thrown[0] = t;
            }
            done.countDown();
        });
        // Fails the test if the GL thread has not run the work within 5 seconds.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        return thrown[0];
    }

    @Test
    public void iconAndBadgeTexturesAreKeptApartAndSurviveASurfaceChange() throws Exception {
        frames(() -> inScene(BadgeNodeOpenGLImpl.class) == 1);
        TextureManager textures = TextureManager.getInstance();
        // The offer icon and the badge text are stored under different keys, and nothing is stored
        // under the bare offer number.
        assertTrue(textures.textureForKey("offer_1_") != null);
        assertTrue(textures.textureForKey("badgetext_1") != null);
        assertEquals(null, textures.textureForKey("1"));
        // What a new GL surface does: the textures go and every node rebuilds its sprites.
        assertEquals(null, onGlThread(() -> {
            // Textures are dropped before the nodes rebuild, so the check below proves the icon
            // texture was created again.
            TextureManager.getInstance().removeAllTextures();
            Scenegraph.getInstance().recreateAssetsForAllNodes();
        }));
        assertTrue(textures.textureForKey("offer_1_") != null);
    }

    @Test
    public void aConfigAskingForMoreReleasesThanThereAreOffersLetsTheMainThreadRest() throws Exception {
        // The config asks for five offers, all auto-released, while the server supplied only two.
        OfferPrivateSession session = OfferPrivateSession_.getInstance_(air.activity.getApplicationContext());
        OfferConfig config = session.getOfferConfig();
        config.setNumberOfOffers(5);
        config.setNumberOfOffersAutoReleased(5);
        session.offerDataUpdatedWithConfig(config);
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Runs at most 100 main-looper tasks. If tasks are still queued after that, the offers are
        // being looked for without end and the assertion fails.
        for (int i = 0; i < 100 && !main.isIdle(); i++) {
            main.runOneTask();
        }
        assertTrue("offers are looked for again and again", main.isIdle());
    }

    @Test
    public void aTapOnTheBackgroundDismissesTheFloatingBubbles() throws Exception {
        frames(() -> out.events().contains("offersReleased status"));
        int[] settle = {0};
        // The counter makes frames() run 60 frames (about 2 s) so the bubbles finish moving. The
        // predicate first returns true on its 61st call.
        frames(() -> ++settle[0] > 60);
        // A tap on the grey background, away from the bubbles
        long now = android.os.SystemClock.uptimeMillis();
        // The events go to the controller, the GL view's parent, so its own touch handling
        // receives them.
        ViewGroup controller = (ViewGroup) glView().getParent();
        // A down and then an up 50 ms later, both at pixel (2, 2) near the top-left corner.
        controller.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 2, 2, 0));
        controller.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 2, 2, 0));
        frames(() -> out.events().contains("offersClosed status"));
    }

    /**
     * Returns the current state id of a bubble's private state machine.
     */
    private static String state(SceneNode bubble) {
        try {
            Field machine = BubbleNodeOpenGLImpl.class.getDeclaredField("stateMachine");
            machine.setAccessible(true);
            Field current = StateMachine.class.getDeclaredField("currentStateId");
            current.setAccessible(true);
            return (String) current.get(machine.get(bubble));
        } catch (ReflectiveOperationException e) {
            // Reflection failures are rethrown unchecked because state() is called inside stream
            // lambdas, which cannot throw checked exceptions.
            throw new AssertionError(e);
        }
    }

    private void tap(SceneNode bubble) throws Exception {
        long now = android.os.SystemClock.uptimeMillis();
        // The tap is handed straight to the node's gesture handler on the GL thread, without hit
        // testing, so where the event lies does not matter.
        MotionEvent up = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0);
        assertEquals(null, onGlThread(() -> ((BubbleNodeOpenGLImpl) bubble).gestureRecognized(new TapGestureRecognizer(up))));
        // Runs the main looper so broadcasts posted by the tap are delivered before the caller
        // checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void whileOneBubbleIsActivatingATapOnAnotherStartsNoSecondActivation() throws Exception {
        frames(() -> inScene(BadgeNodeOpenGLImpl.class) == 1);
        List<SceneNode> bubbles = new ArrayList<>();
        for (SceneNode node : nodes()) {
            if (node instanceof BubbleNodeOpenGLImpl) {
                bubbles.add(node);
            }
        }
        for (SceneNode bubble : bubbles) {
            if (!"floating".equals(state(bubble))) {
                tap(bubble); // the corner bubble is tapped out of its corner
            }
        }
        // Activation is only tested once every bubble is floating.
        frames(() -> bubbles.stream().allMatch(b -> "floating".equals(state(b))));
        List<Integer> begun = new ArrayList<>();
        LocalBroadcastManager.getInstance(air.activity).registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, Intent intent) {
                // Records the owner hash of each activation that begins. A broadcast without the
                // extra would record 0.
                begun.add(intent.getIntExtra("ownerhashcode", 0));
            }
        }, new android.content.IntentFilter("offerActivationTransactionBegin"));
        tap(bubbles.get(0));
        tap(bubbles.get(1));
        // Both taps happen before any frame runs, so the first activation is still in progress and
        // the second tap must start nothing.
        assertEquals(Arrays.asList(bubbles.get(0).hashCode()), begun);
        // Once the first bubble has left the scene, the same tap on the second bubble must begin a
        // second activation.
        frames(() -> inScene(BubbleNodeOpenGLImpl.class) == 1);
        shadowOf(Looper.getMainLooper()).idle();
        tap(bubbles.get(1));
        assertEquals("once the first is done, the other can activate", 2, begun.size());
    }

    @Test
    public void poppedBubblesOpenTheStorePageAndAfterItsDialogTheWebPageHalfASecondLater() throws Exception {
        frames(() -> inScene(BubbleNodeOpenGLImpl.class) == 2);
        // Activation is triggered by the broadcast each bubble listens for, keyed by the bubble's
        // hashCode, rather than by a tap.
        for (SceneNode node : nodes()) {
            if (node instanceof BubbleNodeOpenGLImpl) {
                LocalBroadcastManager.getInstance(air.activity)
                        .sendBroadcast(new Intent("activateoffer").putExtra("ownerhashcode", node.hashCode()));
            }
        }
        // Nothing has started after 400 ms, but the store page has started by 600 ms, so the delay
        // falls between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(null, shadowOf(air.activity.getApplication()).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent store = shadowOf(air.activity.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=com.example.tankbattle", store.getDataString());

        // the dialog is asked for on a background thread, which hands it back to the UI thread
        OffersTest.await(() -> ShadowDialog.getLatestDialog() != null);
        // The dialog's positive button is clicked, and the looper runs so that the web page's
        // activity is started.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Open Web Page", shadowOf(ask).getTitle().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://www.example.com/skyracer",
                shadowOf(air.activity.getApplication()).getNextStartedActivity().getDataString());
        // Exactly one store event must reach the server. Frames keep running until it arrives.
        frames(() -> server.requests.stream().filter(r -> r.contains("storeEvent")).count() == 1);
    }
}

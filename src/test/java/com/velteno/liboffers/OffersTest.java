/*
 * Robolectric tests of the offers library, reached through the OffersANE extension loaded in
 * AirHost. They run against a local OffersServer, whose base URL is put in a system property
 * before each test and whose requests list records every request it got. After each test the
 * session is closed and the main looper idled. The test then waits for GL threads to end before
 * closing the capture and the server and clearing the property. The tests cover the feed and image
 * download, conversion tracking, showing and hiding the bubble GUI, retries, the cache and the
 * rotation of offers.
 */
package com.velteno.liboffers;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;

import com.galmetix.ironforce_main.UnityMessages;
import com.sun.net.httpserver.HttpServer;
import com.velteno.OffersANE.OffersANE;
import com.velteno.ironforce.android.ajagplay.AirHost;
import com.velteno.liboffers.gui.bubblegui.ui.opengl.BubbleViewControllerOpenGLImpl;
import com.velteno.liboffers.http.Cache;
import com.velteno.liboffers.http.Cache_;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;
import com.velteno.liboffers.session.OfferPrivateSession;
import com.velteno.liboffers.session.OfferPrivateSession_;
import com.velteno.liboffers.session.offerlistprovider.OfferListProvider;
import com.velteno.liboffers.session.offerlistprovider.OfferListProviderFactory;
import com.velteno.liboffers.user.UuidManager_;

import offersserver.OffersServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OffersTest {
    /**
     * Port 0 in start gives each test its own local server on a free port.
     */
    private OffersServer server;
    private UnityMessages out;
    private AirHost air;

    @Before
    public void start() throws Exception {
        server = new OffersServer(0);
        // The URL is read from this property; the failing-feed test replaces it before it
        // initialises.
        System.setProperty(OfferPrivateSession.OFFERS_URL_SETTING, server.baseUrl());
        out = new UnityMessages();
        air = new AirHost();
        air.load(OffersANE.class.getName(), "offers");
    }

    @After
    public void stop() throws Exception {
        // Closes the session even when the test already closed it, so the bubble view and its GL
        // thread are released before the next test.
        air.call("closeOffersSession");
        shadowOf(Looper.getMainLooper()).idle();
        awaitNoGlThreads();
        out.close();
        server.close();
        System.clearProperty(OfferPrivateSession.OFFERS_URL_SETTING);
    }

    /** A closed GUI's GL thread ends with its view; the next test starts after it has. */
    public static void awaitNoGlThreads() throws InterruptedException {
        // Waits at most 200 × 10 ms = 2 s and never fails; if a GL thread is still alive, the next
        // test simply starts anyway.
        for (int i = 0; i < 200 && Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getName().startsWith("GLThread") && t.isAlive()); i++) {
            Thread.sleep(10);
        }
    }

    public static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 400 × 25 ms = 10 s, idling the main looper each round so that callbacks from
        // background work run; then fails with "timed out" if the condition still does not hold.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private OfferPrivateSession session() {
        return OfferPrivateSession_.getInstance_(air.activity.getApplicationContext());
    }

    private void initialise() throws Exception {
        air.call("initialiseOffersSession", "universal", null, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // Initialisation only counts as done once the server has seen the start event and the
        // session holds offer data.
        await(() -> server.requests.stream().anyMatch(r -> r.contains("startEvent")) && session().offerDataAvailable());
    }

    @Test
    public void aSessionDownloadsTheFeedItsImagesAndPostsTheConversionStartOnce() throws Exception {
        assertEquals("true", air.call("isSupported").toString());
        // the game whose offer for this one was tapped stored the tap for this device's advertising id
        String trackingId = CompletableFuture
                .supplyAsync(() -> UuidManager_.getInstance_(air.activity.getApplicationContext()).advertisingIdentifier()).get();
        // Stores a tap, as the other game would, before the session starts, so the session finds
        // it when it looks up this device's id.
        new java.net.URL(server.baseUrl() + "/conversionTracker/api-2_0/storeEvent?trackingId=" + trackingId
                + "&sourceBundleId=com.example.tankbattle&targetBundleId=com.velteno.ironforce.android.ajagplay&imageName=icon_red&splitGroup=a")
                .openStream().close();

        initialise();
        // Index 1, because request 0 is the test's own storeEvent call; the feed is the first
        // request the session makes.
        String feed = server.requests.get(1);
        // The ';' and '=' in the path are percent-encoded as %3B and %3D.
        assertTrue(feed, feed.startsWith("GET /offers/offersfeed/2.1/android%3Bmanufacturer%3D"));
        assertTrue(feed, feed.contains("/4.1/com.velteno.ironforce.android.ajagplay/1.0.0/") && feed.contains("/en/googleplay/unknown/"));
        List<String> images = new ArrayList<>();
        for (String request : server.requests) {
            if (request.startsWith("GET /images/")) {
                images.add(request);
            }
        }
        // Comparing the set and also checking the count shows each of the three images was fetched
        // exactly once.
        assertEquals(new HashSet<>(Arrays.asList("GET /images/icon_red.png", "GET /images/icon_blue.png", "GET /images/icon_green.png")),
                new HashSet<>(images));
        assertEquals(3, images.size());
        assertEquals(2, session().remainingNewOffersToDisplay());
        // The downloaded feed is cached under the id "offerdata", which the next session reads
        // from.
        assertTrue(Cache_.getInstance_(air.activity).getCacheItemForId("offerdata") != null);
        // The conversion hit's path is made from the stored tap's source bundle, target bundle,
        // image name and split group.
        await(() -> out.lines("GA hit ").stream().anyMatch(h -> h.contains("/offer/conversion/com.example.tankbattle/com.velteno.ironforce.android.ajagplay/icon_red/a")));

        air.call("closeOffersSession");
        // Closing the session and starting it again must neither keep the offers already shown nor
        // post the start event a second time.
        air.call("initialiseOffersSession", "universal", null, 1);
        shadowOf(Looper.getMainLooper()).idle();
        await(() -> session().offerDataAvailable());
        assertEquals("a later session starts afresh, from the cached feed", 2, session().remainingNewOffersToDisplay());
        // Gives a duplicate start event half a second to arrive before the count is checked.
        Thread.sleep(500);
        assertEquals("the start event is posted once", 1, server.requests.stream().filter(r -> r.contains("startEvent")).count());
    }

    @Test
    public void activationPutsTheBubblesOverTheActivityAndTheirLayerTellsAir() throws Exception {
        initialise();
        air.call("activateOffersUIFromCorner", 3);
        // The assertions below show that interval 0 means OFFERS_FRAME_INTERVAL_HIGH and update
        // method 1 means LINKED_TO_DRAW.
        air.call("setOffersFrameInterval", 0);
        air.call("setOffersUpdateMethod", 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("no title bar shifts the bubbles' screen geometry", air.activity.getWindow().hasFeature(android.view.Window.FEATURE_NO_TITLE));
        ViewGroup content = air.activity.findViewById(android.R.id.content);
        // The bubble controller is added as the last child of the content view.
        View controller = content.getChildAt(content.getChildCount() - 1);
        assertTrue(controller instanceof BubbleViewControllerOpenGLImpl);
        assertEquals(View.VISIBLE, controller.getVisibility());
        assertTrue(session().isUIActive());
        com.velteno.liboffers.session.OfferGUIController guiController = guiController();
        assertEquals(OfferSession.OffersFrameInterval.OFFERS_FRAME_INTERVAL_HIGH, guiController.frameInterval());
        assertEquals(OfferSession.OffersUpdateMethod.LINKED_TO_DRAW, guiController.updateMethod());

        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(air.activity);
        // Active and then inactive yield the two events in this order.
        broadcasts.sendBroadcast(new Intent("offerBackgroundLayerActive").putExtra("active", true));
        broadcasts.sendBroadcast(new Intent("offerBackgroundLayerActive").putExtra("active", false));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("offersReleased status", "offersClosed status"), out.events());

        air.call("closeOffersSession");
        shadowOf(Looper.getMainLooper()).idle();
        // Closing the session removes the bubble view from the content.
        assertFalse(content.getChildAt(content.getChildCount() - 1) instanceof BubbleViewControllerOpenGLImpl);
    }

    private com.velteno.liboffers.session.OfferGUIController guiController() throws Exception {
        // The controller is a private field, so it is read through reflection.
        java.lang.reflect.Field gui = OfferPrivateSession.class.getDeclaredField("guiController");
        gui.setAccessible(true);
        return (com.velteno.liboffers.session.OfferGUIController) gui.get(session());
    }

    @Test
    public void deactivationLeavesTheGuiInactiveAndALaterActivationWorks() throws Exception {
        initialise();
        air.call("activateOffersUIFromCorner", 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(session().isUIActive());
        air.call("deactivateOffersUI");
        // the GUI lets go of its scene on the GL thread, then reports back on the UI thread
        await(() -> !session().isUIActive());

        // An interval set while the GUI is inactive has to survive the next activation.
        air.call("setOffersFrameInterval", 0);
        air.call("activateOffersUIFromCorner", 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(session().isUIActive());
        assertEquals("the interval the game chose stays", OfferSession.OffersFrameInterval.OFFERS_FRAME_INTERVAL_HIGH,
                guiController().frameInterval());
        ViewGroup content = air.activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(content.getChildCount() - 1) instanceof BubbleViewControllerOpenGLImpl);
    }

    @Test
    public void aFailingFeedIsTriedThreeTimesAndLeavesNoOffers() throws Exception {
        AtomicInteger feedRequests = new AtomicInteger();
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every request counts and gets a 404 with no body, so the feed never loads.
        failing.createContext("/", exchange -> {
            feedRequests.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        failing.start();
        try {
            System.setProperty(OfferPrivateSession.OFFERS_URL_SETTING, "http://127.0.0.1:" + failing.getAddress().getPort());
            air.call("initialiseOffersSession", "universal", null, 0);
            shadowOf(Looper.getMainLooper()).idle();
            await(() -> feedRequests.get() == 3);
            // Half a second more shows that no fourth try follows the third.
            Thread.sleep(500);
            assertEquals(3, feedRequests.get());
            assertFalse(session().offerDataAvailable());
        } finally {
            failing.stop(0);
        }
    }

    @Test
    public void cacheItemsAreFoundByTheirWholeId() {
        Cache cache = Cache_.getInstance_(air.activity);
        Date later = new Date(System.currentTimeMillis() + 60_000);
        // "1-icon" is the end of "11-icon", so each lookup must match the whole id and not just
        // part of it.
        cache.putCacheItemForId("11-icon", "eleven", later);
        cache.putCacheItemForId("1-icon", "one", later);
        assertEquals("one", cache.getCacheItemForId("1-icon"));
        assertEquals("eleven", cache.getCacheItemForId("11-icon"));
        // Replacing one item leaves the item whose id contains it unchanged.
        cache.replaceCacheItemForId("1-icon", "uno", later);
        assertEquals("eleven", cache.getCacheItemForId("11-icon"));
        assertEquals("uno", cache.getCacheItemForId("1-icon"));
        // Both items expire at later, which comes before later + 1 ms, so both are cleared.
        cache.clearCacheOfAllItemsExpiringBefore(new Date(later.getTime() + 1));
        assertNull(cache.getCacheItemForId("11-icon"));
    }

    /**
     * Each offer's id is its index, so the offer with priority 5.0 has id 1.
     */
    private static List<Offer> offers(double... priorities) {
        List<Offer> offers = new ArrayList<>();
        for (int i = 0; i < priorities.length; i++) {
            Offer offer = new Offer();
            offer.setId((long) i);
            offer.setWeightedPriority(priorities[i]);
            offers.add(offer);
        }
        return offers;
    }

    @Test
    public void rotationAlgorithmsKeepOrOrderByWeight() {
        OfferListProvider ordered = OfferListProviderFactory.providerForRotationAlgorithm(OfferConfig.RotationAlgorithm.ORDERED_LIST);
        List<Offer> source = offers(0.1, 5.0, 1.0);
        ordered.initWithOffers(source);
        // ORDERED_LIST hands back the offers in the order they came in.
        assertEquals(source, ordered.getOffers());

        OfferListProvider weighted = OfferListProviderFactory.providerForRotationAlgorithm(OfferConfig.RotationAlgorithm.WEIGHTED_RANDOM);
        int heavyFirst = 0;
        for (int run = 0; run < 200; run++) {
            weighted.initWithOffers(offers(0.1, 5.0, 1.0));
            List<Offer> picked = weighted.getOffers();
            // Each run returns all three offers once each, in some order.
            assertEquals(3, new HashSet<>(picked).size());
            if (picked.get(0).getId() == 1L) {
                heavyFirst++;
            }
        }
        // With a pick in proportion to weight, id 1 would lead 5.0 / 6.1 ≈ 82% of runs, about 164
        // of 200; the test asks only for more than 120.
        assertTrue("the heaviest offer leads most lists: " + heavyFirst, heavyFirst > 120);
    }
}

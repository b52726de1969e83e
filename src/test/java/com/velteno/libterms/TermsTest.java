/*
 * Robolectric tests for the terms and age-gate plugin, loaded into an AirHost. A JDK HttpServer on
 * the loopback address answers the country look-up, and each test can set the reply's status and
 * country code. Each test initialises a session, waits for the look-up, and reads the saved result
 * through a freshly loaded SharedData. It then builds TermsActivity from the intent the plugin
 * started, sets the age bar and presses accept. Checks cover the UnityMessages events, the stored
 * values, the dialogs and the activities started next. Observers left by earlier tests are cleared
 * first, so only this test's sessions hear observable events.
 */
package com.velteno.libterms;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.SeekBar;

import com.galmetix.ironforce_main.UnityMessages;
import com.sun.net.httpserver.HttpServer;
import com.velteno.TermsANE.TermsANE;
import com.velteno.ironforce.android.ajagplay.AirHost;
import com.velteno.liboffers.OffersTest;
import com.velteno.libterms.config.SharedData;
import com.velteno.libterms.http.REST.Restlet.MaxmindRestletServiceController;
import com.velteno.libterms.model.MaxmindResult;
import com.velteno.libterms.model.TermsConfig;
import com.velteno.libterms.ui.GAPPActivity;
import com.velteno.libterms.ui.TermsActivity;
import com.velteno.libterms.ui.TermsActivityObservable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TermsTest {
    private HttpServer server;
    /**
     * Counts every look-up request the server receives, so tests can check retries and reuse of
     * the stored config.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Written by the test thread and read on the server's handler thread, so both fields are
     * volatile.
     */
    private volatile int status = 200;
    private volatile String country = "DE";
    private UnityMessages out;
    private AirHost air;

    @Before
    public void start() throws Exception {
        // Sessions from earlier tests subscribe to this shared observable. Removing them keeps
        // events such as a retry request from reaching those sessions.
        TermsActivityObservable.getInstance().deleteObservers();
        // Port 0 lets the system pick a free port, and a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/geoip/v2.1/country/me", exchange -> {
            requests.incrementAndGet();
            byte[] body = ("{\"country\":{\"iso_code\":\"" + country + "\",\"names\":{}}}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/vnd.maxmind.com-country+json");
            // The body is sent with whatever status is set, so error replies such as 403 or 503
            // also carry a country.
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Set before the plugin loads and initialises, so the look-up goes to this server.
        System.setProperty(MaxmindRestletServiceController.URL_SETTING,
                "http://127.0.0.1:" + server.getAddress().getPort() + "/geoip/v2.1/country/me");
        out = new UnityMessages();
        air = new AirHost();
        air.load(TermsANE.class.getName(), "terms");
    }

    @After
    public void stop() {
        out.close();
        // Null when a test has already stopped and replaced the server.
        if (server != null) {
            server.stop(0);
        }
        System.clearProperty(MaxmindRestletServiceController.URL_SETTING);
    }

    private SharedData stored() {
        // A new SharedData that reloads what was saved, so tests see the persisted config rather
        // than any session's in-memory copy.
        SharedData data = new SharedData(air.activity);
        data.loadStoredConfig();
        return data;
    }

    /** initialiseTermsSession as AIR calls it, then waits for the look-up to be answered. */
    private void initialise(int complianceLevel, boolean chinaOnly) throws Exception {
        air.call("initialiseTermsSession", false, false, complianceLevel, chinaOnly);
        shadowOf(Looper.getMainLooper()).idle();
        // Done once the stored data is no longer waiting, or once criteriaMet has been sent.
        OffersTest.await(() -> !stored().getIsWaitingForData() || out.events().contains("criteriaMet status"));
    }

    private TermsActivity showTermsUI() throws Exception {
        air.call("showTermsUI");
        // Robolectric only records the started intent. The activity is built from it and taken
        // through create, start and resume.
        Intent intent = shadowOf(air.activity).getNextStartedActivity();
        return Robolectric.buildActivity(TermsActivity.class, intent).setup().get();
    }

    private void accept(TermsActivity activity, int age) {
        // The views are found by resource name. The bar's progress is the age, and accept is
        // clicked, then the looper runs the result.
        int id = activity.getResources().getIdentifier("velteno_ageSeekBar", "id", activity.getPackageName());
        ((SeekBar) activity.findViewById(id)).setProgress(age);
        activity.findViewById(activity.getResources().getIdentifier("velteno_acceptButton", "id", activity.getPackageName())).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theLookedUpCountrySetsTheConfigAndAnAgeAtTheLimitIsAccepted() throws Exception {
        assertEquals("true", air.call("isSupported").toString());
        initialise(1, false);
        // With DE returned, initialisation sends exactly these three events, in this order.
        assertEquals(Arrays.asList("pendingDialogDisplay status", "countryRequiresImpressum status",
                "countryIsRealNameSensitive status"), out.events());
        SharedData data = stored();
        assertEquals("DE", data.getCountryCode());
        assertTrue(data.getEuDialogText());
        assertFalse(data.getGappAdvisoryRequired());
        assertEquals("false", air.call("isGAPPAdvisoryRequired").toString());
        assertEquals(1, requests.get());

        TermsActivity activity = showTermsUI();
        assertNull("no loading HUD once the data is in", ShadowDialog.getLatestDialog());
        accept(activity, 16);
        assertTrue(activity.isFinishing());
        // Accepting adds a fourth event after the three from initialisation.
        assertEquals("criteriaMet status", out.events().get(3));
        assertEquals(Integer.valueOf(16), stored().getAgeOfUserOnAccept());
    }

    @Test
    public void underAgeInAnAgeGatedGameStartsTheLockout() throws Exception {
        initialise(2, false);
        TermsActivity activity = showTermsUI();
        accept(activity, 15);
        // At level 2, age 15 keeps the activity open and sends no event, so the count stays at
        // three.
        assertFalse(activity.isFinishing());
        assertEquals(3, out.events().size());
        // Robolectric's showDialog(id) skips onCreateDialog(id, args), so the dialog Android shows
        // is built here the way Android builds it.
        java.lang.reflect.Method create = android.app.Activity.class.getDeclaredMethod("onCreateDialog", int.class, android.os.Bundle.class);
        create.setAccessible(true);
        // Dialog id 1 is the one the activity is expected to show for unmet criteria.
        Dialog criteria = (Dialog) create.invoke(activity, 1, null);
        criteria.show();
        assertTrue("a dialog without a title strip", criteria.getWindow().hasFeature(android.view.Window.FEATURE_NO_TITLE));
        int message = activity.getResources().getIdentifier("velteno_dialogMessage", "id", activity.getPackageName());
        assertEquals(activity.getString(activity.getResources().getIdentifier("velteno_criteriaNotMetDescription", "string",
                activity.getPackageName())), ((android.widget.TextView) criteria.findViewById(message)).getText().toString());
        assertFalse(shadowOf(criteria).isCancelable());

        // With the lockout on, back sends the user to the home screen instead of closing the
        // screen.
        activity.onBackPressed();
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void theLoadingHudShowsUntilTheDataArrives() throws Exception {
        // The default server is stopped and nulled, so stop() does not stop it twice.
        server.stop(0);
        server = null;
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        java.util.concurrent.CountDownLatch release = new java.util.concurrent.CountDownLatch(1);
        slow.createContext("/", exchange -> {
            try {
                // Each request is held until release, then answered with 500 and no body (length
                // -1).
                release.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        slow.start();
        System.setProperty(MaxmindRestletServiceController.URL_SETTING, "http://127.0.0.1:" + slow.getAddress().getPort() + "/");
        try {
            air.call("initialiseTermsSession", false, false, 1, false);
            shadowOf(Looper.getMainLooper()).idle();
            air.call("showTermsUI");
            ActivityController<TermsActivity> shown = Robolectric.buildActivity(TermsActivity.class,
                    shadowOf(air.activity).getNextStartedActivity()).setup();
            // With the look-up still blocked, the HUD is the newest dialog and must be showing.
            Dialog hud = ShadowDialog.getLatestDialog();
            assertTrue(hud.isShowing());
            assertTrue("a HUD has no title", hud.getWindow().hasFeature(android.view.Window.FEATURE_NO_TITLE));
            // the player leaves the screen and comes back while the look-up still runs
            shown.pause().stop().restart().start().resume();
            release.countDown();
            // After release the look-up fails with server errors, and the HUD is waited for until
            // it hides, with the code falling back to US.
            OffersTest.await(() -> !hud.isShowing());
            assertEquals("US", stored().getCountryCode());
        } finally {
            // Released again so a failed assertion cannot leave the handler blocked while the
            // server stops. A second countDown on a zero count does nothing.
            release.countDown();
            slow.stop(0);
        }
    }

    @Test
    public void aClientErrorIsNotRetriedAndAServerErrorIsTriedThriceThenTheLocaleDecides() throws Exception {
        status = 403;
        initialise(1, false);
        // A 403 yields one request, with no retry, and the country falls back to US.
        assertEquals(1, requests.get());
        assertEquals("US", stored().getCountryCode());

        status = 503;
        TermsActivityObservable.getInstance().notifyEvent(TermsActivityObservable.Events.USER_REQUESTED_RETRY_DOWNLOAD);
        // The retry adds three requests on 503, one then two retries, for 4 in all.
        OffersTest.await(() -> requests.get() == 4 && !stored().getIsWaitingForData());
        assertEquals("US", stored().getCountryCode());
    }

    @Test
    public void aChinaOnlyGameNeedsTheAdvisoryWhichShowsForItsTimeThenCloses() throws Exception {
        // Level 3 with the China-only flag requires the advisory even though DE is returned.
        initialise(3, true);
        assertTrue(out.events().contains("gappAdvisoryPendingDialogDisplay status"));
        assertEquals("true", air.call("isGAPPAdvisoryRequired").toString());
        air.call("showGAPPAdvisory");
        Intent intent = shadowOf(air.activity).getNextStartedActivity();
        assertEquals(GAPPActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<GAPPActivity> gapp = Robolectric.buildActivity(GAPPActivity.class, intent).setup();
        assertFalse(gapp.get().isFinishing());
        // The advisory closes itself within two seconds of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(gapp.get().isFinishing());
    }

    /**
     * How many times an exact event string was sent so far.
     */
    private long count(String event) {
        return out.events().stream().filter(event::equals).count();
    }

    @Test
    public void childSafeAndAdultContentLevelsAskTheAgeAndLetTheUnderAgeGoOn() throws Exception {
        initialise(3, false);
        air.call("closeTermsSession");
        initialise(3, false);
        // The second session is served from the stored configuration, so the server still counts a
        // single request.
        assertEquals(1, requests.get());
        assertEquals("a session from the stored configuration hears the country too", 2, count("countryRequiresImpressum status"));
        TermsActivity child = showTermsUI();
        // An 8-year-old at level 3 may go on, but criteriaNotMet is sent, and only once because
        // the first session is closed.
        accept(child, 8);
        assertTrue(child.isFinishing());
        assertEquals("only the open session answers", 1, count("criteriaNotMet status"));
        assertEquals(0, count("criteriaMet status"));

        air.call("closeTermsSession");
        SharedData fresh = stored();
        // Stored values are reset and saved before the level 4 sessions.
        fresh.setToDefaults();
        fresh.saveStoredConfig();
        initialise(4, false);
        // the game asks again without closing: the new session replaces the old one
        initialise(4, false);
        TermsActivity adult = showTermsUI();
        accept(adult, 15);
        // The count rises to two, not three, because the replaced level 4 session sends nothing.
        assertTrue("under 16 in DE may go on", adult.isFinishing());
        assertEquals("only the newest session answers", 2, count("criteriaNotMet status"));
    }

    @Test
    public void linksAndTextsComeFromTheAppsStrings() throws Exception {
        // Links and texts are null with no open session, both before initialising and after
        // closing.
        assertNull(air.call("urlForUserAgreement"));
        initialise(1, false);
        assertEquals("https://www.example.com/user-agreement", air.call("urlForUserAgreement").toString());
        assertEquals("https://www.example.com/privacy", air.call("urlForPrivacyPolicy").toString());
        assertEquals("User Agreement", air.call("textForUserAgreementButton").toString());
        assertEquals("Privacy Policy", air.call("textForPrivacyPolicyButton").toString());
        assertTrue(air.call("textForRealNameSensitiveDialog").toString().contains("real name"));
        air.call("closeTermsSession");
        assertNull(air.call("textForUserAgreementButton"));
    }

    @Test
    public void countryRulesMatchWholeCodesOnly() {
        MaxmindResult rules = new MaxmindResult();
        // With no country code, the required age is 13 and every flag is off.
        TermsConfig none = rules.asTermsConfigFromCountry("");
        assertEquals(Integer.valueOf(13), none.getAgeRequired());
        assertFalse(none.getEuDialogText() || none.getDisplayImpressum() || none.getShouldDisplayChinaAdvisory());
        TermsConfig china = rules.asTermsConfigFromCountry("CN");
        assertTrue(china.getShouldDisplayChinaAdvisory());
        assertEquals(Integer.valueOf(16), china.getAgeRequired());
        assertEquals(Integer.valueOf(18), rules.asTermsConfigFromCountry("KR").getAgeRequired());
        assertEquals(Integer.valueOf(16), rules.asTermsConfigFromCountry("GB").getAgeRequired());
        // "E" is only part of an EU code, and it turns on no EU text.
        assertFalse(rules.asTermsConfigFromCountry("E").getEuDialogText());
    }
}

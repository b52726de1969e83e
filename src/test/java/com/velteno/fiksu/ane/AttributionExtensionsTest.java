/*
 * Loads two AIR extensions through AirHost the way the AIR runtime does, calls their functions
 * with ActionScript-style values, and checks the log lines and events that UnityMessages captures.
 */
package com.velteno.fiksu.ane;

import android.os.Looper;

import com.galmetix.ironforce_main.UnityMessages;
import com.kochava.extensions.android.KochavaExtension;
import com.velteno.ironforce.android.ajagplay.AirHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AttributionExtensionsTest {
    @Test
    public void fiksuUploadsThePurchaseWithItsPriceAndCurrencyOnlyForItsOwnContext() throws Exception {
        AirHost air = new AirHost();
        // The Fiksu extension creates no context for an id other than "fiksu", and a new instance
        // can be disposed without first being initialised.
        assertNull(air.load(FiksuANE.class.getName(), "other"));
        new FiksuANE().dispose();

        air.load(FiksuANE.class.getName(), "fiksu");
        try (UnityMessages out = new UnityMessages()) {
            air.call("initialiseFiksuSession");
            air.call("uploadPurchaseEventWithPriceAndCurrency", "bob", 1.99, "EUR");
            // Null arguments fall back to a price of 0.0 and USD; the user name "bob" does not
            // appear in either logged purchase.
            air.call("uploadPurchaseEventWithPriceAndCurrency", null, null, null);
            assertEquals(Arrays.asList("EVENT1 1.99 EUR", "EVENT1 0.0 USD"), out.lines("Fiksu purchase "));
        }
    }

    @Test
    public void kochavaIsConfiguredFromItsJsonAndSendsTheAttribution() throws Exception {
        AirHost air = new AirHost();
        air.load(KochavaExtension.class.getName(), "any");
        try (UnityMessages out = new UnityMessages()) {
            // Text that is not JSON makes the configure call return false; the valid configuration
            // returns true.
            assertEquals("false", air.call("ffiConfigure", "not json").toString());
            assertEquals("true", air.call("ffiConfigure", "{\"androidAppGUIDString\":\"guid\",\"retrieveAttribution\":true}").toString());
            // Runs the attribution callback posted to the main looper, so the event is captured
            // before it is checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(Arrays.asList("ATTRIBUTION_EVENT_TYPE {\"attribution\":\"organic\"}"), out.events());
            assertEquals("{\"attribution\":\"organic\"}", air.call("ffiGetAttribution").toString());
            air.call("ffiSendEventWithInfoString", "level", "5");
            assertEquals(Arrays.asList("level 5"), out.lines("Kochava event "));
        }
    }
}

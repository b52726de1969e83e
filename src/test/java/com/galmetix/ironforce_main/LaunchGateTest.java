/*
 * Checks the terms screen that stands before the game. TermsActivity is the launcher entry, and on
 * first launch it shows term.html in a WebView whose 'Android' JavaScript interface carries agree
 * and refuse. Agree stores PrivacyAcceptedKey in the 'PlayerPrefs' preferences, starts
 * UnityMainActivity and finishes. Refuse finishes and stores nothing. When acceptance is already
 * stored, the page is skipped entirely.
 */
package com.galmetix.ironforce_main;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchGateTest {
    private static Object bridge(TermsActivity activity) {
        // Takes the WebView as the first child of the content view, then reads the bridge back
        // from its shadow under the name the page's script uses.
        WebView page = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return shadowOf(page).getJavascriptInterface("Android");
    }

    private static void press(Object bridge, String button) throws Exception {
        // Calls the bridge method by name, as the page's script would. setAccessible lets the call
        // through when the bridge's class is not public, and the idle that follows runs whatever
        // the method posted to the main looper.
        Method m = bridge.getClass().getMethod(button);
        m.setAccessible(true);
        m.invoke(bridge);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static boolean accepted() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("PlayerPrefs", Context.MODE_PRIVATE)
                .getBoolean("PrivacyAcceptedKey", false);
    }

    @Test
    public void firstLaunchShowsTheTermsPageAndAgreeEntersTheGame() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The app's launch intent must resolve to TermsActivity rather than to the game activity.
        assertEquals(TermsActivity.class.getName(), launch.getComponent().getClassName());
        TermsActivity activity = Robolectric.buildActivity(TermsActivity.class, launch).setup().get();
        WebView page = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("file:///android_asset/term.html", shadowOf(page).getLastLoadedUrl());
        // The page itself must call both bridge methods, or its buttons would reach neither path.
        try (InputStream in = activity.getAssets().open("term.html")) {
            String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(html.contains("Android.agree()") && html.contains("Android.refuse()"));
        }

        press(bridge(activity), "agree");

        assertTrue(accepted());
        assertEquals("com.galmetix.ironforce_main.UnityMainActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refuseFinishesWithoutStoringAndTheNextLaunchAsksAgain() throws Exception {
        TermsActivity activity = Robolectric.buildActivity(TermsActivity.class).setup().get();
        press(bridge(activity), "refuse");
        assertTrue(activity.isFinishing());
        assertFalse(accepted());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A fresh launch after a refusal shows the page again instead of finishing.
        TermsActivity again = Robolectric.buildActivity(TermsActivity.class).setup().get();
        assertFalse(again.isFinishing());
    }

    @Test
    public void storedAcceptanceGoesStraightToTheGame() {
        RuntimeEnvironment.getApplication().getSharedPreferences("PlayerPrefs", Context.MODE_PRIVATE)
                .edit().putBoolean("PrivacyAcceptedKey", true).commit();
        TermsActivity activity = Robolectric.buildActivity(TermsActivity.class).setup().get();
        assertEquals("com.galmetix.ironforce_main.UnityMainActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // With acceptance stored, no page is added to the content view.
        assertEquals(0, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
    }
}

/*
 * Checks the messages the age check sends to Unity. The real DeclaredAgeRange answers with one
 * denial code when no context is set and another when the Play Store is missing. FakeAgeSignals
 * replays a fixed series of scenarios, each answered as AgeSignals_AgeResult or
 * AgeSignals_AgeDenied with fields joined by '~!~'.
 */
package com.galmetix.ironforce_googleplayagesignals;

import android.os.Looper;

import com.galmetix.ironforce_main.UnityMainActivity;
import com.galmetix.ironforce_main.UnityMessages;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AgeSignalsTest {
    @Test
    public void withoutThePlayStoreTheRealCheckAnswersItsErrorAndWithoutAContextItsDefault() {
        try (UnityMessages unity = new UnityMessages()) {
            // With a null context the check answers -999; with the application as context but no
            // Play Store it answers -2, in call order.
            UnityMainActivity.appContext = null;
            DeclaredAgeRange.CheckAge();
            UnityMainActivity.appContext = RuntimeEnvironment.getApplication();
            DeclaredAgeRange.CheckAge();
            // Runs anything posted to the main looper within five seconds, so the library's answer
            // is delivered before the assertion.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            assertEquals(Arrays.asList("AgeSignals_AgeDenied(99~!~-999)", "AgeSignals_AgeDenied(99~!~-2)"), unity.sent());
        }
    }

    @Test
    public void theFakeScenariosAnswerWhatTheLibraryReturns() {
        // A context is set before the fakes run; the last scenario ends in the -3 denial rather
        // than a result.
        UnityMainActivity.appContext = RuntimeEnvironment.getApplication();
        try (UnityMessages unity = new UnityMessages()) {
            FakeAgeSignals.CheckAge();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(Arrays.asList(
                    "AgeSignals_AgeResult(0~!~-1~!~-1~!~)",
                    "AgeSignals_AgeResult(1~!~13~!~17~!~fake_install_id)",
                    "AgeSignals_AgeResult(5~!~13~!~15~!~fake_install_id)",
                    "AgeSignals_AgeResult(2~!~13~!~17~!~fake_install_id)",
                    "AgeSignals_AgeResult(2~!~13~!~17~!~fake_install_id)",
                    "AgeSignals_AgeDenied(3~!~13~!~17~!~fake_install_id)",
                    "AgeSignals_AgeResult(4~!~-1~!~-1~!~)",
                    "AgeSignals_AgeResult(-1~!~-1~!~-1~!~)",
                    "AgeSignals_AgeDenied(99~!~-3)"), unity.sent());
        }
    }
}

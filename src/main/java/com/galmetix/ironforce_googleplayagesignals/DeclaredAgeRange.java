/*
 * Asks the Play age-signals service for the user's age signal and forwards the outcome to Unity as
 * a string joined by CFUtils.SEPARATOR. CheckAge builds a manager from
 * UnityMainActivity.appContext and registers listeners on the returned task. Success goes through
 * handleSuccess, which reads each field with getters that tolerate nulls and exceptions. A missing
 * context, a throw during setup and a failed task each end in sendFailureToUnity. Unity receives
 * either a four-field result (status, lower age, upper age, install id) on AgeResult or AgeDenied,
 * or a two-field failure led by FAILURE_STATUS on AgeDenied.
 */
package com.galmetix.ironforce_googleplayagesignals;

import android.util.Log;

import com.galmetix.ironforce_main.CFUtils;
import com.galmetix.ironforce_main.UnityMainActivity;
import com.google.android.play.agesignals.AgeSignalsException;
import com.google.android.play.agesignals.AgeSignalsManager;
import com.google.android.play.agesignals.AgeSignalsManagerFactory;
import com.google.android.play.agesignals.AgeSignalsRequest;
import com.google.android.play.agesignals.AgeSignalsResult;

public class DeclaredAgeRange {

    private static final String TAG = "AgeSignals";

    /**
     * These are the Unity receiver method names; AgeDenied carries both the status-3 result and
     * every failure, so the receiver must tell them apart by the first field.
     */
    private static final String AgeResult = "AgeSignals_AgeResult";
    private static final String AgeDenied = "AgeSignals_AgeDenied";

    private static final int DEFAULT_AGE = -1;
    private static final String DEFAULT_INSTALL_ID = "";

    /**
     * FAILURE_STATUS leads every failure payload and differs from the statuses this class reads (0
     * to 5, or -1 for a missing status), so Unity can recognise a failure.
     */
    private static final int FAILURE_STATUS = 99;
    private static final int NULL_USER_STATUS = -1;

    private static final int DEFAULT_ERROR_CODE = -999;

    public static void CheckAge() {
        try {
            // With no context no request is made, and Unity gets 99 and -999 joined by the
            // separator.
            if(UnityMainActivity.appContext==null){
                Log.w(TAG, "CheckAge skipped because UnityMainActivity.appContext is null");
                sendFailureToUnity(DEFAULT_ERROR_CODE);
                return;
            }

            AgeSignalsManager ageSignalsManager = AgeSignalsManagerFactory.create(UnityMainActivity.appContext);

            AgeSignalsRequest ageSignalsRequest = AgeSignalsRequest.builder().build();

            // The listener bodies are wrapped so that an exception while building or sending the
            // result is reported to Unity as a failure instead of escaping into the task callback.
            ageSignalsManager.checkAgeSignals(ageSignalsRequest).addOnSuccessListener(result -> {
                try {
                    handleSuccess(result);
                } catch (Throwable t) {
                    handleFailure(asException(t));
                }
            }).addOnFailureListener(e -> {
                try {
                    handleFailure(e);
                } catch (Throwable t) {
                    Log.e(TAG, "handleFailure crashed", t);
                    sendFailureToUnity(DEFAULT_ERROR_CODE);
                }
            });
        } catch (Throwable t) {
            // This covers a throw from the factory, the builder or checkAgeSignals itself, so a
            // failure message still reaches Unity; the code comes from the exception if it is an
            // AgeSignalsException, otherwise -999.
            handleFailure(asException(t));
        }
    }

    private static void handleSuccess(AgeSignalsResult result) {
        int userStatus = getUserStatus(result);
        int ageLower = getAgeLower(result, userStatus);
        int ageUpper = getAgeUpper(result, userStatus);
        String installId = getInstallId(result);

        // Example: status 1, range 13 to 17 and install id abc give 1, 13, 17 and abc joined by
        // the separator; for a status outside hasAgeRange both ages become -1.
        String payload = userStatus
                + CFUtils.SEPARATOR + ageLower
                + CFUtils.SEPARATOR + ageUpper
                + CFUtils.SEPARATOR + installId;

        // Status 3: supervised approval denied
        if (userStatus == 3) {
            sendMessageToUnity(AgeDenied, payload);
            return;
        }

        sendMessageToUnity(AgeResult, payload);
    }

    private static void handleFailure(Exception e) {
        int errorCode = DEFAULT_ERROR_CODE;

        try {
            if (e instanceof AgeSignalsException) {
                // Only AgeSignalsException carries a service error code; any other exception keeps
                // -999.
                errorCode = ((AgeSignalsException) e).getErrorCode();
            }
            Log.e(TAG, "CheckAge failed, errorCode = " + errorCode, e);
        } catch (Throwable t) {
            Log.e(TAG, "Failed while handling Age Signals error", t);
        }

        sendFailureToUnity(errorCode);
    }

    private static int getUserStatus(AgeSignalsResult result) {
        try {
            Integer raw = result != null ? result.userStatus() : null;
            return raw != null ? raw : NULL_USER_STATUS;
        } catch (Throwable t) {
            Log.e(TAG, "Failed to read userStatus", t);
            return NULL_USER_STATUS;
        }
    }

    private static int getAgeLower(AgeSignalsResult result, int userStatus) {
        if (!hasAgeRange(userStatus)) {
            return DEFAULT_AGE;
        }

        try {
            Integer raw = result != null ? result.ageLower() : null;
            return raw != null ? raw : DEFAULT_AGE;
        } catch (Throwable t) {
            Log.e(TAG, "Failed to read ageLower", t);
            return DEFAULT_AGE;
        }
    }

    private static int getAgeUpper(AgeSignalsResult result, int userStatus) {
        if (!hasAgeRange(userStatus)) {
            return DEFAULT_AGE;
        }

        try {
            Integer raw = result != null ? result.ageUpper() : null;
            return raw != null ? raw : DEFAULT_AGE;
        } catch (Throwable t) {
            Log.e(TAG, "Failed to read ageUpper", t);
            return DEFAULT_AGE;
        }
    }

    private static String getInstallId(AgeSignalsResult result) {
        try {
            String raw = result != null ? result.installId() : null;
            return raw != null ? raw : DEFAULT_INSTALL_ID;
        } catch (Throwable t) {
            Log.e(TAG, "Failed to read installId", t);
            return DEFAULT_INSTALL_ID;
        }
    }

    private static void sendFailureToUnity(int errorCode) {
        sendMessageToUnity(
                AgeDenied,
                FAILURE_STATUS + CFUtils.SEPARATOR + errorCode
        );
    }

    private static void sendMessageToUnity(String method, String payload) {
        try {
            // A null payload is replaced by an empty string, and any throw from the bridge is
            // logged and swallowed so that no caller or listener sees it.
            CFUtils.SendMsg2Unity(method, payload != null ? payload : "");
        } catch (Throwable t) {
            Log.e(TAG, "SendMsg2Unity failed. method = " + method + ", payload = " + payload, t);
        }
    }

    /**
     * The catch blocks receive a Throwable; errors that are not Exceptions are wrapped so
     * handleFailure can take them, and they then report -999.
     */
    private static Exception asException(Throwable t) {
        if (t instanceof Exception) {
            return (Exception) t;
        }
        return new RuntimeException(t);
    }

    // Statuses that carry an age range: 5, 0, 1, 2, 3
    private static boolean hasAgeRange(int userStatus) {
        return userStatus == 5
                || userStatus == 0
                || userStatus == 1
                || userStatus == 2
                || userStatus == 3;
    }
}

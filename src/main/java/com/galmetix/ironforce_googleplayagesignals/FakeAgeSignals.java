/*
 * Feeds canned age-signal outcomes through the Play library's FakeAgeSignalsManager and sends
 * Unity payloads built like DeclaredAgeRange's, so the Unity side can be exercised without a real
 * check. Each Check method builds one AgeSignalsResult or AgeSignalsException and hands it to
 * runSuccess or runFailure. Those queue it on a fresh fake manager, call checkAgeSignals and route
 * the task's outcome through handleSuccessTest or handleFailureTest. The handlers send a
 * four-field payload on AgeResult or AgeDenied, or a two-field failure led by 99 on AgeDenied,
 * logging each step under the FakeAgeSignals tag. CheckAge runs every scenario in turn.
 */
package com.galmetix.ironforce_googleplayagesignals;

import android.util.Log;

import com.galmetix.ironforce_main.CFUtils;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.play.agesignals.AgeSignalsException;
import com.google.android.play.agesignals.AgeSignalsRequest;
import com.google.android.play.agesignals.AgeSignalsResult;
import com.google.android.play.agesignals.testing.FakeAgeSignalsManager;

import java.util.Date;

public class FakeAgeSignals {

    private static final String TAG = "FakeAgeSignals";

    private static final String AgeResult = "AgeSignals_AgeResult";
    private static final String AgeDenied = "AgeSignals_AgeDenied";

    private static final int DEFAULT_AGE = -1;
    /**
     * This install id is placed into the fake results; it is not the fallback value, since
     * getInstallId here falls back to an empty string.
     */
    private static final String DEFAULT_INSTALL_ID = "fake_install_id";

    private static final int FAILURE_STATUS = 99;
    private static final int NULL_USER_STATUS = -1;

    private static final int DEFAULT_ERROR_CODE = -999;

    /**
     * It has the same entry name as DeclaredAgeRange.CheckAge, but runs the nine scenarios in
     * CheckAllDocumentedScenarios instead of one real request.
     */
    public static void CheckAge() {
        CheckAllDocumentedScenarios();
    }

    public static void CheckVerified() {
        Log.d(TAG, "Running test case: VERIFIED");

        // Only the status is set; status 0 passes hasAgeRange, so the ages are still read, and any
        // unset field that reads back null becomes -1 (or an empty install id) in the payload sent
        // on AgeResult.
        AgeSignalsResult result = AgeSignalsResult.builder()
                .setUserStatus(0)
                .build();

        runSuccess(result);
    }

    public static void CheckSupervised13to17() {
        Log.d(TAG, "Running test case: SUPERVISED, age range 13-17, installId=" + DEFAULT_INSTALL_ID);

        AgeSignalsResult result = AgeSignalsResult.builder()
                .setUserStatus(1)
                .setAgeLower(13)
                .setAgeUpper(17)
                .setInstallId(DEFAULT_INSTALL_ID)
                .build();

        runSuccess(result);
    }

    public static void CheckDeclared13to15() {
        Log.d(TAG, "Running test case: DECLARED, age range 13-15, installId=" + DEFAULT_INSTALL_ID);

        AgeSignalsResult result = AgeSignalsResult.builder()
                .setUserStatus(5)
                .setAgeLower(13)
                .setAgeUpper(15)
                .setInstallId(DEFAULT_INSTALL_ID)
                .build();

        runSuccess(result);
    }

    public static void CheckPending13to17() {
        Log.d(TAG, "Running test case: SUPERVISED_APPROVAL_PENDING, age range 13-17, no approval date");

        AgeSignalsResult result = AgeSignalsResult.builder()
                .setUserStatus(2)
                .setAgeLower(13)
                .setAgeUpper(17)
                .setInstallId(DEFAULT_INSTALL_ID)
                .build();

        runSuccess(result);
    }

    public static void CheckPending13to17WithApprovalDate() {
        Log.d(TAG, "Running test case: SUPERVISED_APPROVAL_PENDING, age range 13-17, with approval date");

        // handleSuccessTest never reads the approval date, so this scenario produces the same
        // payload as CheckPending13to17: 2, 13, 17 and fake_install_id.
        Date approvalDate = new Date(1738368000000L); // 2025-02-01

        AgeSignalsResult result = AgeSignalsResult.builder()
                .setUserStatus(2)
                .setAgeLower(13)
                .setAgeUpper(17)
                .setMostRecentApprovalDate(approvalDate)
                .setInstallId(DEFAULT_INSTALL_ID)
                .build();

        runSuccess(result);
    }

    public static void CheckDenied13to17WithApprovalDate() {
        Log.d(TAG, "Running test case: SUPERVISED_APPROVAL_DENIED, age range 13-17, with approval date");

        Date approvalDate = new Date(1738368000000L); // 2025-02-01

        // Status 3 is the one success case routed to AgeDenied; the payload is 3, 13, 17 and
        // fake_install_id joined by the separator.
        AgeSignalsResult result = AgeSignalsResult.builder()
                .setUserStatus(3)
                .setAgeLower(13)
                .setAgeUpper(17)
                .setMostRecentApprovalDate(approvalDate)
                .setInstallId(DEFAULT_INSTALL_ID)
                .build();

        runSuccess(result);
    }

    public static void CheckUnknown() {
        Log.d(TAG, "Running test case: UNKNOWN");

        // Status 4 fails hasAgeRange, so both ages become -1 whatever the result holds, and the
        // payload goes to AgeResult.
        AgeSignalsResult result = AgeSignalsResult.builder()
                .setUserStatus(4)
                .build();

        runSuccess(result);
    }

    public static void CheckNullUserStatus() {
        Log.d(TAG, "Running test case: null userStatus");

        // A null status reads as NULL_USER_STATUS -1, which also fails hasAgeRange, giving -1, -1,
        // -1 followed by the install id field.
        AgeSignalsResult result = AgeSignalsResult.builder()
                .setUserStatus(null)
                .build();

        runSuccess(result);
    }

    public static void CheckNetworkError() {
        Log.d(TAG, "Running test case: NETWORK_ERROR");

        // This goes through runFailure, so Unity gets 99 and -3 joined by the separator on
        // AgeDenied.
        runFailure(new AgeSignalsException(
                -3
        ));
    }

    /**
     * The scenarios are started one after another on the calling thread, each with its own fake
     * manager; the order in which Unity sees the messages depends on when each task's listeners
     * fire.
     */
    public static void CheckAllDocumentedScenarios() {
        Log.d(TAG, "Running all documented FakeAgeSignals scenarios");

        CheckVerified();
        CheckSupervised13to17();
        CheckDeclared13to15();
        CheckPending13to17();
        CheckPending13to17WithApprovalDate();
        CheckDenied13to17WithApprovalDate();
        CheckUnknown();
        CheckNullUserStatus();
        CheckNetworkError();
    }

    private static void runSuccess(AgeSignalsResult result) {
        try {
            Log.d(TAG, "Queueing fake success result. status=" + safeStatusForLog(result)
                    + ", lower=" + safeLowerForLog(result)
                    + ", upper=" + safeUpperForLog(result)
                    + ", installId=" + safeInstallIdForLog(result));

            // A new manager per call means each request sees only the value queued just below, not
            // one left over from an earlier scenario.
            FakeAgeSignalsManager ageSignalsManager = new FakeAgeSignalsManager();

            // The result is queued before checkAgeSignals so that the request below is answered
            // with this result.
            ageSignalsManager.setNextAgeSignalsResult(result);

            AgeSignalsRequest ageSignalsRequest = AgeSignalsRequest.builder().build();

            ageSignalsManager.checkAgeSignals(ageSignalsRequest)
                    .addOnSuccessListener(new OnSuccessListener<AgeSignalsResult>() {
                        @Override
                        public void onSuccess(AgeSignalsResult result) {
                            try {
                                handleSuccessTest(result);
                            } catch (Throwable t) {
                                // A throw while building or sending the payload is reported as a
                                // failure, for example 99 with -999 when it is not an
                                // AgeSignalsException.
                                handleFailureTest(asException(t));
                            }
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            handleFailureTest(e);
                        }
                    });
        } catch (Throwable t) {
            handleFailureTest(asException(t));
        }
    }

    private static void runFailure(Exception e) {
        try {
            Log.d(TAG, "Queueing fake failure. exception=" + e.getClass().getSimpleName());

            FakeAgeSignalsManager ageSignalsManager = new FakeAgeSignalsManager();

            // The cast expects an AgeSignalsException; any other type throws here and lands in the
            // outer catch, which still reports a failure with -999.
            AgeSignalsException ageSignalsException = (AgeSignalsException) e;

            ageSignalsManager.setNextAgeSignalsException(ageSignalsException);

            AgeSignalsRequest ageSignalsRequest = AgeSignalsRequest.builder().build();

            ageSignalsManager.checkAgeSignals(ageSignalsRequest)
                    .addOnSuccessListener(new OnSuccessListener<AgeSignalsResult>() {
                        @Override
                        public void onSuccess(AgeSignalsResult result) {
                            try {
                                handleSuccessTest(result);
                            } catch (Throwable t) {
                                handleFailureTest(asException(t));
                            }
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            handleFailureTest(e);
                        }
                    });
        } catch (Throwable t) {
            handleFailureTest(asException(t));
        }
    }

    private static void handleSuccessTest(AgeSignalsResult result) {
        int userStatus = getUserStatus(result);
        int ageLower = getAgeLower(result, userStatus);
        int ageUpper = getAgeUpper(result, userStatus);
        String installId = getInstallId(result);

        // The payload has the same layout as the production handler (status, lower, upper, install
        // id joined by CFUtils.SEPARATOR) and is logged before sending.
        String payload = userStatus
                + CFUtils.SEPARATOR + ageLower
                + CFUtils.SEPARATOR + ageUpper
                + CFUtils.SEPARATOR + installId;

        Log.d(TAG, "Success payload = " + payload);

        // Status 3: supervised approval denied
        if (userStatus == 3) {
            sendMessageToUnity(AgeDenied, payload);
            return;
        }

        sendMessageToUnity(AgeResult, payload);
    }

    private static void handleFailureTest(Exception e) {
        int errorCode = DEFAULT_ERROR_CODE;

        try {
            if (e instanceof AgeSignalsException) {
                errorCode = ((AgeSignalsException) e).getErrorCode();
            }

            Log.e(TAG, "CheckAge failed, errorCode = " + errorCode, e);
        } catch (Throwable t) {
            Log.e(TAG, "Failed while handling fake Age Signals error", t);
        }

        // The failure payload has only two fields, 99 and the error code, so the Unity receiver
        // must check the first field before reading ages.
        sendMessageToUnity(
                AgeDenied,
                FAILURE_STATUS + CFUtils.SEPARATOR + errorCode
        );
    }

    private static int getUserStatus(AgeSignalsResult result) {
        try {
            Integer raw = result != null ? result.userStatus() : null;
            return raw != null ? raw : NULL_USER_STATUS;
        } catch (Throwable t) {
            Log.e(TAG, "Failed to read fake userStatus", t);
            return NULL_USER_STATUS;
        }
    }

    /**
     * Ages are read only for statuses 0, 1, 2, 3 and 5; for 4 or -1 any range set on the result is
     * ignored and -1 is returned.
     */
    private static int getAgeLower(AgeSignalsResult result, int userStatus) {
        if (!hasAgeRange(userStatus)) {
            return DEFAULT_AGE;
        }

        try {
            Integer raw = result != null ? result.ageLower() : null;
            return raw != null ? raw : DEFAULT_AGE;
        } catch (Throwable t) {
            Log.e(TAG, "Failed to read fake ageLower", t);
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
            Log.e(TAG, "Failed to read fake ageUpper", t);
            return DEFAULT_AGE;
        }
    }

    private static String getInstallId(AgeSignalsResult result) {
        try {
            String raw = result != null ? result.installId() : null;
            // A missing id falls back to an empty string, not DEFAULT_INSTALL_ID, so it reads the
            // same as in production.
            return raw != null ? raw : "";
        } catch (Throwable t) {
            Log.e(TAG, "Failed to read fake installId", t);
            return "";
        }
    }

    private static void sendMessageToUnity(String method, String payload) {
        try {
            Log.d(TAG, "SendMsg2Unity. method=" + method + ", payload=" + payload);
            // A null payload becomes an empty string, and bridge failures are logged rather than
            // rethrown, so the remaining scenarios keep running.
            CFUtils.SendMsg2Unity(method, payload != null ? payload : "");
        } catch (Throwable t) {
            Log.e(TAG, "SendMsg2Unity failed. method = " + method + ", payload = " + payload, t);
        }
    }

    /**
     * These readers are for logs only: String.valueOf prints a missing value as null and a failed
     * read as read_failed, so the log shows what was actually set rather than the -1 defaults the
     * payload getters substitute.
     */
    private static String safeStatusForLog(AgeSignalsResult result) {
        try {
            Integer raw = result != null ? result.userStatus() : null;
            return String.valueOf(raw);
        } catch (Throwable t) {
            return "read_failed";
        }
    }

    private static String safeLowerForLog(AgeSignalsResult result) {
        try {
            Integer raw = result != null ? result.ageLower() : null;
            return String.valueOf(raw);
        } catch (Throwable t) {
            return "read_failed";
        }
    }

    private static String safeUpperForLog(AgeSignalsResult result) {
        try {
            Integer raw = result != null ? result.ageUpper() : null;
            return String.valueOf(raw);
        } catch (Throwable t) {
            return "read_failed";
        }
    }

    private static String safeInstallIdForLog(AgeSignalsResult result) {
        try {
            String raw = result != null ? result.installId() : null;
            return String.valueOf(raw);
        } catch (Throwable t) {
            return "read_failed";
        }
    }

    /**
     * Wraps throwables that are not Exceptions so the listener catch blocks can pass them to
     * handleFailureTest.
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

// Stand-in for Google Analytics v4 (com.google.android.gms.analytics, not served): trackers
// print their hits instead of sending them.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private int dispatchPeriodSeconds;

    private GoogleAnalytics() {
    }

    public static GoogleAnalytics getInstance(Context context) {
        return new GoogleAnalytics();
    }

    public void setLocalDispatchPeriod(int seconds) {
        dispatchPeriodSeconds = seconds;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }

    public void dispatchLocalHits() {
        System.out.println("GA dispatch (period " + dispatchPeriodSeconds + " s)");
    }
}

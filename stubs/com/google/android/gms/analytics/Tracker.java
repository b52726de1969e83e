// Stand-in for Google Analytics v4 (not served): a tracker's parameters, merged into each hit,
// which it prints.
package com.google.android.gms.analytics;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {
    private final Map<String, String> params = new TreeMap<>();

    Tracker(String trackingId) {
        params.put("&tid", trackingId);
    }

    public void set(String key, String value) {
        if (value == null) {
            params.remove(key);
        } else {
            params.put(key, value);
        }
    }

    public String get(String key) {
        return params.get(key);
    }

    public void setScreenName(String name) {
        set("&cd", name);
    }

    public void setSampleRate(double percent) {
        set("&sf", Double.toString(percent));
    }

    public void setAppId(String id) {
        set("&aid", id);
    }

    public void setAppName(String name) {
        set("&an", name);
    }

    public void setAppVersion(String version) {
        set("&av", version);
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        set("&ate", enabled ? "1" : "0");
    }

    /**
     * Only prints the tracker's parameters merged with the hit, the hit's keys overriding; the
     * Google Analytics tracker queues hits for sending.
     */
    public void send(Map<String, String> hit) {
        Map<String, String> all = new TreeMap<>(params);
        all.putAll(hit);
        System.out.println("GA hit " + all);
    }
}

// Stand-in for Kochava's tracker (an attribution service, not served): it prints what it would
// send; the attribution, when asked for, is "organic" and reaches the handler at once.
package com.kochava.android.tracker;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Feature {
    public static final class INPUTITEMS {
        public static final String KOCHAVA_APP_ID = "kochava_app_id";
    }

    private static Handler attributionHandler;
    private static String attribution = "";
    /**
     * A new id is made on each process start, where Kochava's device id persists across launches.
     */
    private static final String deviceId = "KA" + UUID.randomUUID().toString().replace("-", "");

    private boolean limitTracking;

    public Feature(Context context, HashMap<String, Object> settings) {
        limitTracking = Boolean.TRUE.equals(settings.get("app_limit_tracking"));
        System.out.println("Kochava configured: " + settings);
        // The attribution goes out only if a handler was set before this constructor runs, and it
        // is sent at once rather than after a server reply.
        if (Boolean.TRUE.equals(settings.get("request_attribution")) && attributionHandler != null) {
            attribution = "{\"attribution\":\"organic\"}";
            Message message = attributionHandler.obtainMessage();
            Bundle data = new Bundle();
            data.putString("attribution_data", attribution);
            message.setData(data);
            attributionHandler.sendMessage(message);
        }
    }

    public static void setAttributionHandler(Handler handler) {
        attributionHandler = handler;
    }

    public static String getKochavaDeviceId() {
        return deviceId;
    }

    public static String getAttributionData() {
        return attribution;
    }

    private void send(String what) {
        System.out.println(limitTracking ? "Kochava (limited) " + what : "Kochava " + what);
    }

    public void setAppLimitTracking(boolean limit) {
        limitTracking = limit;
    }

    public void deepLinkEvent(String deepLink) {
        send("deep link " + deepLink);
    }

    public void startSession() {
        send("session start");
    }

    public void endSession() {
        send("session end");
    }

    public void event(String name, String data) {
        send("event " + name + " " + data);
    }

    public void eventWithReceipt(String name, String currency, HashMap<String, String> receipt) {
        send("receipt " + name + " " + currency + " " + receipt);
    }

    public void linkIdentity(Map<String, String> identity) {
        send("identity " + identity);
    }
}

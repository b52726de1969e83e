/*
 * Fetches a URL once on whatever thread runs it and logs only the status code.
 */
package com.galmetix.ironforce_push;

import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;

/** Pings a tracking URL with a GET and drops the answer. */
public class PingUrlTask implements Runnable {
    private final String url;

    public PingUrlTask(String url) {
        this.url = url;
    }

    @Override
    public void run() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // getResponseCode sends the request and reads the status; the body is never read.
            Log.d(PushManager.TAG, "ping " + url + ": " + connection.getResponseCode());
            connection.disconnect();
        } catch (Exception e) {
            Log.e(PushManager.TAG, "ping " + url, e);
        }
    }
}

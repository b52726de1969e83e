package com.velteno.liboffers.gui.bubblegui.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.ref.WeakReference;

/**
 * Tells the controller when a bubble is released ("offerreleased") and when a released bubble
 * goes, popped ("activateoffer") or closed ("closeoffer"). It holds the controller weakly and
 * unregisters itself once the controller is gone.
 */
public class BubbleViewControllerBroadcastReceiver extends BroadcastReceiver {
    private final WeakReference<BubbleViewController> controllerRef;
    private final Context context;

    public BubbleViewControllerBroadcastReceiver(BubbleViewController controller, Context context) {
        this.controllerRef = new WeakReference<>(controller);
        this.context = context.getApplicationContext();
        IntentFilter filter = new IntentFilter("offerreleased");
        filter.addAction("activateoffer");
        filter.addAction("closeoffer");
        LocalBroadcastManager.getInstance(this.context).registerReceiver(this, filter);
    }

    public void unregister() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        BubbleViewController controller = controllerRef.get();
        if (controller == null) {
            unregister();
        } else if ("offerreleased".equals(intent.getAction())) {
            controller.offerReleased(intent);
        } else {
            controller.offerRemoved(intent);
        }
    }
}

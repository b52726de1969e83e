// Stand-in for Fiksu's tracking manager (an ad-attribution service, not served): it prints what
// it would upload, and uploads nothing before initialize.
package com.fiksu.asotracking;

import android.app.Application;
import android.content.Context;

public class FiksuTrackingManager {
    public enum PurchaseEvent { EVENT1 }

    private static Application application;

    public static void initialize(Application app) {
        application = app;
        System.out.println("Fiksu initialised for " + app.getPackageName());
    }

    public static void uploadPurchase(Context context, PurchaseEvent event, double price, String currency) {
        if (application == null) {
            System.out.println("Fiksu not initialised: purchase dropped");
            return;
        }
        System.out.println("Fiksu purchase " + event + " " + price + " " + currency);
    }
}

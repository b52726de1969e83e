/*
 * Implements the native function "uploadPurchaseEventWithPriceAndCurrency". It reads three
 * ActionScript arguments (username, price, currency), substitutes defaults for null ones, and
 * reports the purchase to Fiksu as EVENT1 with that price and currency. The username is only
 * logged and is not passed to the upload. Failures inside the try, including too few arguments,
 * are logged and swallowed, and the function returns null either way.
 */
package com.velteno.fiksu.ane;

import android.app.Activity;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.fiksu.asotracking.FiksuTrackingManager;

public class FiksuFunctionUploadPurchaseEventWithPriceAndCurrency implements FREFunction {

    // Constants
    public static final String KEY = "uploadPurchaseEventWithPriceAndCurrency";
    public static final String LOG_TAG = "FiksuFunctionUploadPurchaseEventWithPriceAndCurrency";

    // FREFunction Methods
    @Override
    public FREObject call(FREContext context, FREObject[] args) {

        FiksuContext fiksuContext = (FiksuContext)context;
        Log.i(LOG_TAG, "Invoked uploadPurchaseEventWithPriceAndCurrency");

        try {
            Activity currentActivity = fiksuContext.getActivity();

            String username = "";
            // With fewer than three args the array access throws ArrayIndexOutOfBoundsException,
            // which the catch below handles, so nothing is uploaded.
            FREObject usernameAsObject = args[0];
            if (usernameAsObject != null) {
                username = usernameAsObject.getAsString();
            }

            // A null price argument uploads 0.0, and a conversion that throws aborts the whole
            // upload.
            Double price = 0.0;
            FREObject purchasePriceAsObject = args[1];
            if (purchasePriceAsObject != null) {
                price = purchasePriceAsObject.getAsDouble();
            }

            // Example: args ("ann", 4.99, null) upload 4.99 with currency "USD".
            String currency = "USD";
            FREObject purchaseCurrencyAsObject = args[2];
            if (purchaseCurrencyAsObject != null) {
                currency = purchaseCurrencyAsObject.getAsString();
            }

            Log.i(LOG_TAG, "[username=" + username + "][price=" + price + "][currency=" + currency + "]");
            FiksuTrackingManager.uploadPurchase(currentActivity.getApplicationContext(), FiksuTrackingManager.PurchaseEvent.EVENT1, price, currency);
        }
        catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());
            e.printStackTrace();
        }

        return null;
    }
}

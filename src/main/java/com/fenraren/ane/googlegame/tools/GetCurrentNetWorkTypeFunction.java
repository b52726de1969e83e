/*
 * Reports the connection type as an integer: 2 when Wi-Fi is connected, 1 when only the mobile
 * network is connected, and 0 otherwise. Any exception leaves the result null rather than 0.
 */
package com.fenraren.ane.googlegame.tools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class GetCurrentNetWorkTypeFunction implements FREFunction {

    public FREObject call(FREContext context, FREObject[] freObjects) {
        FREObject objectString = null;
        try {

            ConnectivityManager connectivityManager = (ConnectivityManager) context.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            // getNetworkInfo can return null on devices without that network type, which is why
            // both values are null-checked below.
            NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mobileNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

            // Wi-Fi is tested first, so a device connected on both networks reports 2.
            int newWorkType = 0;
            if (wifiNetworkInfo != null && wifiNetworkInfo.getState() == NetworkInfo.State.CONNECTED) {
                newWorkType = 2;
            } else if (mobileNetworkInfo != null && mobileNetworkInfo.getState() == NetworkInfo.State.CONNECTED) {
                newWorkType = 1;
            }

            Log.d("GooglePlayAne", "newWorkType: " + newWorkType);

            objectString = FREObject.newObject(newWorkType);
        }catch (Exception e) {
            e.printStackTrace();
        }

        return objectString;
    }
}

/*
 * Collects the platform's Build and Build.VERSION fields into one JSON object and returns its text
 * to ActionScript. It returns null if building or converting the object fails.
 */
package com.fenraren.ane.tools;

import android.os.Build;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import org.json.JSONObject;

public class GetDevicesInfo implements FREFunction {

    public FREObject call(FREContext context, FREObject[] freObjects)  {
        FREObject objectString = null;
        try {
            JSONObject jsonObj = new JSONObject();

            jsonObj.put("RELEASE", android.os.Build.VERSION.RELEASE);
            jsonObj.put("CODENAME", android.os.Build.VERSION.CODENAME);
            jsonObj.put("INCREMENTAL", android.os.Build.VERSION.INCREMENTAL);
            jsonObj.put("SDK", android.os.Build.VERSION.SDK);
            // SDK_INT is an int, so it is written as a JSON number while the other values are
            // strings, e.g. {"RELEASE":"13",...,"SDK_INT":33,...}.
            jsonObj.put("SDK_INT", android.os.Build.VERSION.SDK_INT);
            jsonObj.put("MANUFACTURER", android.os.Build.MANUFACTURER);
            jsonObj.put("BRAND", android.os.Build.BRAND);
            jsonObj.put("DEVICE", android.os.Build.DEVICE);
            jsonObj.put("BOARD", android.os.Build.BOARD);
            jsonObj.put("HARDWARE", android.os.Build.HARDWARE);
            jsonObj.put("PRODUCT", android.os.Build.PRODUCT);
            jsonObj.put("SERIAL", android.os.Build.SERIAL);
            jsonObj.put("ID", android.os.Build.ID);
            jsonObj.put("MODEL", android.os.Build.MODEL);

            // ActionScript receives a single string and must parse it to read individual fields.
            objectString = FREObject.newObject(jsonObj.toString());
        } catch (Exception e) {
            Log.d("GetDevicesInfo",e.toString());
            e.printStackTrace();
        }

        return objectString ;
    }
}

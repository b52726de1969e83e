/*
 * Returns the platform API level (Build.VERSION.SDK_INT) as an integer, not a release name, after
 * logging both the API level and the release string through ExtensionContext.logEvent.
 */
package com.fenraren.ane.googlegame.tools;

import android.os.Build;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.fenraren.ane.googlegame.ExtensionContext;

public class GetVersionNameFunction implements FREFunction {

    public FREObject call(FREContext context, FREObject[] freObjects)  {
        FREObject objectString = null;
        try {
            int version = Build.VERSION.SDK_INT;
            ExtensionContext.logEvent(Build.VERSION.SDK_INT+"");
            ExtensionContext.logEvent(Build.VERSION.RELEASE+"");

            // For example, a device on API level 33 returns the number 33.
            objectString = FREObject.newObject(version);
        }catch (Exception e) {
            e.printStackTrace();
        }

        return objectString;
    }
}

/*
 * Returns the device model string from Build.MODEL as an ActionScript string, or null if the
 * object cannot be created on the calling thread.
 */
package com.fenraren.ane.googlegame.tools;

import android.os.Build;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;

public class GetBuildModel implements FREFunction {

    public FREObject call(FREContext context, FREObject[] freObjects)  {
        FREObject objectString = null;
        try {
            String model = Build.MODEL;
            // newObject throws FREWrongThreadException when it is called off the runtime's thread.
            objectString = FREObject.newObject(model);
        }catch (FREWrongThreadException e) {
            e.printStackTrace();
        }

        return objectString;
    }
}

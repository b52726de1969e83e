/*
 * Extension context that exposes the native functions to ActionScript by name. It also holds the
 * notch size measured by GetNotchCount so that GetNotchSize can read it; the notch fields stay 0
 * until setNotchSize is called.
 */
package com.fenraren.ane.tools;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import java.util.HashMap;
import java.util.Map;

public class ExtensionContext extends FREContext {
    public int notchSizeX = 0;
    public int notchSizeY = 0;
    @Override
    public void dispose() {
        // Clears the static reference, so code reading Extension.context sees null after disposal.
        Extension.context = null;
    }

    @Override
    public Map<String, FREFunction> getFunctions() {
        // A new map with new function instances is built on each call, so per-instance state such
        // as GetUserAgreement's layouts is not shared between maps.
        Map<String, FREFunction> functionMap = new HashMap<String, FREFunction>();
        functionMap.put( "GotoSetting", new GotoSetting() );
        functionMap.put( "GetNotchSize", new GetNotchSize() );
        functionMap.put( "GetNotchCount", new GetNotchCount() );
        functionMap.put( "GetDevicesInfo", new GetDevicesInfo() );
        functionMap.put( "NativeLog", NativeLog );
        functionMap.put( "GetUserAgreement", new GetUserAgreement() );
        functionMap.put( "ExitGame", ExitGame );
        functionMap.put( "GetNotificationPermission", new GetNotificationPermission() );

        return functionMap;
    }
    private FREFunction NativeLog = new BaseFunction()
    {
        public FREObject call( FREContext context, FREObject[] args )
        {

            // Only the first argument is logged, and a call with no arguments throws.
            String LogValue = getStringFromFREObject(args[0]);
            Log.e("ASNativeLog", "WJJ.... :" + LogValue);

            return null;
        }
    };

    private FREFunction ExitGame = new BaseFunction()
    {
        public FREObject call( FREContext context, FREObject[] args )
        {
            int pid = android.os.Process.myPid();
            // Kills the app's own process, ending it without the normal activity lifecycle
            // callbacks.
            android.os.Process.killProcess(pid);

            return null;
        }
    };

    public void setNotchSize(int width, int height)
    {
        Log.d("setNotchSize", width+","+height);
        notchSizeX = width;
        notchSizeY = height;
    }
}

/*
 * Returns the Wi-Fi MAC address reported by the current connection info as an ActionScript string.
 * It returns null when the Wi-Fi service is unavailable or any step throws.
 */
package com.fenraren.ane.googlegame.tools;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class GetMacAddressFunction implements FREFunction {
	
	 public FREObject call(FREContext context, FREObject[] freObjects) {
		 FREObject objectString = null;
         try {
             WifiManager wm = (WifiManager)context.getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
             if(wm != null){
            	 // The connection info is read fresh on each call and nothing is cached.
            	 objectString= FREObject.newObject(wm.getConnectionInfo().getMacAddress());
             }
         }
         catch(Exception e) {
             e.printStackTrace();
         }
         
		 return objectString;
	 }
}

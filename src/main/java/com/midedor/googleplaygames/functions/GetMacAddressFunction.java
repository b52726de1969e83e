/*
 * Returns the MAC address that WifiManager reports for the current connection, as an AIR string;
 * null comes back when the Wi-Fi service is unavailable or any step throws.
 */
package com.midedor.googleplaygames.functions;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class GetMacAddressFunction implements FREFunction {
	final int RC_UNUSED = 5001;

	@Override
	public FREObject call(FREContext context, FREObject[] args)
	{
		try
		{
			WifiManager mng = (WifiManager)context.getActivity().getSystemService(Context.WIFI_SERVICE);

			// A missing Wi-Fi service skips straight to the final null return.
			if (mng != null)
			{
				WifiInfo winfo = mng.getConnectionInfo();
				return FREObject.newObject(winfo.getMacAddress());
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}
}

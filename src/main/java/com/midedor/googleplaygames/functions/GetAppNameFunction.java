/*
 * Reads the app's package name and its display label from the package manager, logs both, and
 * returns only the package name as an AIR string; any failure yields null.
 */
package com.midedor.googleplaygames.functions;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class GetAppNameFunction implements FREFunction
{
	final int RC_UNUSED = 5001;

	public GetAppNameFunction()
	{

	}

	@Override
	public FREObject call(FREContext context, FREObject[] agrs)
	{
		FREObject FRESig = null;

		try
		{
			Activity activity = context.getActivity();
			String packageName = activity.getApplication().getPackageName();
			PackageManager PM = activity.getPackageManager();

			// Flags 0 asks for no optional package details; only applicationInfo is used, to load
			// the label.
			PackageInfo info = PM.getPackageInfo(packageName, 0);
			String appName = info.applicationInfo.loadLabel(PM).toString();
			Log.d("googleplayane", "packname: " + packageName);
			Log.d("googlePlayane", "appname: " + appName);
			FRESig = FREObject.newObject(packageName);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return FRESig;

	}

}

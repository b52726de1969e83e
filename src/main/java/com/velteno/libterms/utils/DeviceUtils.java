package com.velteno.libterms.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * The <code>DeviceUtils</code> class is a utility class responsible for
 * giving information about the device and the running application.
 */
public class DeviceUtils {

	private static DeviceUtils instance = null;
	
	protected DeviceUtils() {
		
		//Do Nothing to prevent creation
		
	}

	public static DeviceUtils getInstance() {
		if( instance == null ) {
			instance = new DeviceUtils();
		}
		
		return instance;
	}
	
	/**
	 * Returns whether or not the android device used is running on api level minimum
	 * 
	 * @param api
	 */
	public boolean isRunningOnDeviceWithMinimumAPILevel( int api ) {
		// The test is inclusive: api 16 on an API 16 device gives true.
		return Build.VERSION.SDK_INT >= api;
	}
	
	/**
	 * Returns whether or not the android device used is running on lower api level provided
	 * 
	 * @param api
	 * @return true or false depending on the devices API
	 */
	public boolean isRunningOnDeviceWithLowerAPILevel( int api ) {
		// The test is strict: api 16 on an API 16 device gives false. For the same api it always
		// returns the opposite of the minimum check.
		return Build.VERSION.SDK_INT < api;
	}
	
	public String getApplicationName(Context context) {
	    PackageManager packageManager = context.getPackageManager();
	    // The package name is the fallback. It is kept when the lookup fails or gives a null or
	    // empty name.
	    String applicationName = context.getPackageName();
	    try {
	        ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
	        if(applicationInfo.name != null && !applicationInfo.name.isEmpty()){
	        	applicationName = applicationInfo.name;
	        }
	    } catch (final PackageManager.NameNotFoundException e) {
	        TermsLog.e("Terms", "Unable to get app name from package - " + e.getLocalizedMessage());
	    }
	    return applicationName;
	}
}

package com.fenraren.ane.googlegame.tools;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

public class GetCPUNumber implements FREFunction
{

	final int RC_UNUSED = 5001;

	/**
	 * Gets the number of cores available in this device, across all processors.
	 * Requires: Ability to peruse the filesystem at "/sys/devices/system/cpu"
	 *
	 * @return The number of cores, or 1 if failed to get result
	 */
	private int getNumCores()
	{
		// Private Class to display only CPU devices in the directory listing
		class CpuFilter implements FileFilter
		{
			@Override
			public boolean accept(File pathname)
			{
				// Check if filename is "cpu", followed by a single digit number
				return Pattern.matches("cpu[0-9]", pathname.getName());
			}
		}

		try
		{
			// Get directory containing CPU info
			File dir = new File("/sys/devices/system/cpu/");
			// Filter to only list the devices we care about
			File[] files = dir.listFiles(new CpuFilter());
			Log.d("GooglePlay", "CPU Count: " + files.length);
			// Return the number of cores (virtual CPU devices)
			return files.length;
		}
		catch(Exception e)
		{
			// Print exception
			Log.d("GooglePlay", "CPU Count: Failed.");
			e.printStackTrace();
			// Default to return 1 core
			return 1;
		}
	}


	@Override
	public FREObject call(FREContext context, FREObject[] args)
	{

		FREObject FRESig = null;
		try
		{
			// A failure to create the FREObject yields null, not the fallback count of 1.
			FRESig = FREObject.newObject(getNumCores());
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return FRESig;
	}



}

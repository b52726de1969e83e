/*
 * Shows a native alert dialog built from three string arguments, title, message and button text,
 * in that order, and always returns null to AIR.
 */
package com.midedor.googleplaygames.functions;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

/**
 * Shows a message box with a title, a message and a single button that closes it.
 */


public class ShowMessageBox implements FREFunction {
	
	final int RC_UNUSED = 5001;
	
	
	@Override
	public FREObject call(FREContext ctx, FREObject[] args)
	{
		try
		{
			// Fewer than three arguments or a non-string argument throws here; the exception is
			// caught and printed, and no dialog appears.
			String title = (args[0]).getAsString();
			String message = (args[1]).getAsString();
			
			String btn_text = (args[2]).getAsString();
			
			
			new AlertDialog.Builder(ctx.getActivity())
		    .setTitle(title)
		    .setMessage(message)
		    .setPositiveButton(btn_text, new DialogInterface.OnClickListener() { 
		        @Override
		        public void onClick(DialogInterface dialog, int whichButton)
		        {
		        	
		        }
		    })
		 .show();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return null;
	}
}

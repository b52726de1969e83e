/*
 * Returns the app's user-visible label to ActionScript. It reads the package name, loads that
 * package's application info through the PackageManager and converts the label to a string. Any
 * failure is printed and yields null.
 */
package com.fenraren.ane.googlegame.tools;

import android.content.pm.PackageManager;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class GetAppNameFunction implements FREFunction {
    public FREObject call(FREContext context, FREObject[] freObjects) {
        FREObject objectString = null;
        try {
            String packname = context.getActivity().getApplication().getPackageName();
            PackageManager packageManager = context.getActivity().getPackageManager();
            // Flags 0 asks for no extra package data, because only applicationInfo is needed to
            // load the label.
            String appname = packageManager.getPackageInfo(packname,0).applicationInfo.loadLabel(packageManager).toString();
            Log.d("googleplayane","packname: "+packname);
            Log.d("googlePlayane","appname: "+appname);
            objectString = FREObject.newObject(appname);

        } catch (Exception e){
            e.printStackTrace();
        }
        return objectString;
    }
}

/*
 * Returns a device identifier to the AIR caller: call converts the string from getUDID into an
 * FREObject, and getUDID chooses between the OpenUDID and the secure-settings ANDROID_ID depending
 * on whether OpenUDIDManager has been initialized.
 */
package com.fenraren.ane.googlegame.tools;

import android.provider.Settings;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;
import com.fenraren.ane.googlegame.Extension;
import com.galmetix.ironforce_main.OpenUDID.OpenUDIDManager;

public class GetDeviceID implements FREFunction {

    public FREObject call(FREContext context, FREObject[] freObjects)  {
        // Stays null if the conversion throws FREWrongThreadException, so the caller may receive
        // null.
        FREObject objectString = null;
        try {
            String UDID = getUDID(context);
            objectString = FREObject.newObject(UDID);
        }catch (FREWrongThreadException e) {
            e.printStackTrace();
        }

        return objectString ;
    }

    /**
     * Returns the OpenUDID once OpenUDIDManager is initialized (see StartDeviceID), otherwise the
     * ANDROID_ID from secure settings.
     */
    public String getUDID(FREContext context){
        String deviceidlast;


        // Read on every call, even when the OpenUDID branch is taken and this value goes unused.
        String uniqueID = Settings.Secure.getString(context.getActivity().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        if (OpenUDIDManager.isInitialized()) {


            deviceidlast = OpenUDIDManager.getOpenUDID();
            // Logs the same value that is returned.
            Extension.log("OpenUDID Get UDID: " + deviceidlast);
            return deviceidlast;
        }
        else{

            // Before initialization the OpenUDID value is only logged, and ANDROID_ID is returned
            // instead.
            Extension.log("OpenUDID Get UDID: " + OpenUDIDManager.getOpenUDID());
            return uniqueID;
        }

    }
}

/*
 * Starts OpenUDIDManager's sync with the current activity only when it is not yet initialized, so
 * repeated calls do nothing. The function always returns null.
 */
package com.fenraren.ane.googlegame.tools;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.galmetix.ironforce_main.OpenUDID.OpenUDIDManager;

public class StartDeviceID implements FREFunction {

    public FREObject call(FREContext context, FREObject[] freObjects)  {
        FREObject objectString = null;
        if (!OpenUDIDManager.isInitialized())
        {
            OpenUDIDManager.sync(context.getActivity());
        }

        return objectString;

    }

}

/*
 * Looks up the advertising ID on a background thread and delivers it later as a status event with
 * code "IDFA". The call itself always returns null.
 */
package com.fenraren.ane.googlegame.tools;

import android.content.Context;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.fenraren.ane.googlegame.Extension;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public class GetIDFA implements FREFunction{
    public FREObject call(FREContext context, FREObject[] args) {
        final Context content = context.getActivity().getApplicationContext();
        // getAdvertisingIdInfo blocks and must not run on the main thread, so the lookup gets its
        // own thread.
        new Thread(){
            public void run(){
                String adId = "";
                try{

                    AdvertisingIdClient.AdInfo adInfo =
                            AdvertisingIdClient.getAdvertisingIdInfo(content);
                    if(adInfo!=null){

                        adId = adInfo.getId();
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                // The event is sent even on failure, carrying an empty string when no ID was
                // obtained.
                Extension.context.dispatchStatusEventAsync("IDFA", adId);
            }
        }.start();

        return null;
    }
}

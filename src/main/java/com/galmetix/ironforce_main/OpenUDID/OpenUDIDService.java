/*
 * Bound service that answers every transaction, whatever its code, by writing back the caller's
 * leading int and then the openudid string kept in private preferences.
 */
package com.galmetix.ironforce_main.OpenUDID;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;

public class OpenUDIDService extends Service
{
    @Override public IBinder onBind(Intent intent)
    {
        return new Binder()
        {
            @Override public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            {
                final SharedPreferences preferences = getSharedPreferences("openudid_prefs", Context.MODE_PRIVATE);
                // Reply order is fixed: the echoed int first, then the id string, which is null
                // when no value is stored.
                reply.writeInt(data.readInt());
                reply.writeString(preferences.getString("openudid", null));
                return true;
            }
        };
    }
}

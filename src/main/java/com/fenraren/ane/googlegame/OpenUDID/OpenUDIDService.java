/*
 * Bound Android service that lets clients query the identifier saved under key openudid in the
 * private openudid_prefs preferences file.
 */
package com.fenraren.ane.googlegame.OpenUDID;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;

// Echoes the request value and replies with the stored OpenUDID
public class OpenUDIDService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return new Binder() {
			@Override
			public boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
				SharedPreferences preferences = OpenUDIDService.this.getSharedPreferences("openudid_prefs", Context.MODE_PRIVATE);
				reply.writeInt(data.readInt());
				reply.writeString(preferences.getString("openudid", null));
				return true;
			}
		};
	}

}

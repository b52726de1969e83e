/*
 * Checks how DeviceInfoUtil finds the device id and the advertising id. The device id is an
 * OpenUDID kept in the 'openudid_prefs' preferences: a stored value is used as it is. Otherwise
 * peer services that answer OpenUDIDManager.ACTION are bound and asked over Binder, and ANDROID_ID
 * is used until one of them answers. freshStart clears the cached DeviceInfoUtil instance and
 * OpenUDIDManager's static state by reflection, because both outlive a single test and would carry
 * one test's id into the next.
 */
package com.galmetix.ironforce_main;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.provider.Settings;

import com.galmetix.ironforce_main.OpenUDID.OpenUDIDManager;
import com.galmetix.ironforce_main.OpenUDID.OpenUDIDService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Passing null as the receiver to Field.set works only for static fields, which is all this
     * resets.
     */
    private static void reset(Class<?> type, String field, Object value) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    @Before
    public void freshStart() throws Exception {
        reset(DeviceInfoUtil.class, "_instance", null);
        reset(OpenUDIDManager.class, "initialized", false);
        reset(OpenUDIDManager.class, "openUDID", null);
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("openudid_prefs", Context.MODE_PRIVATE);
    }

    /**
     * Speaks the service's protocol: the request int is written first, and the reply echoes that
     * int and then carries the id string. setDataPosition(0) rewinds each parcel so that reading
     * starts where writing began.
     */
    private static String ask(IBinder binder, int request) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInt(request);
        data.setDataPosition(0);
        binder.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
        reply.setDataPosition(0);
        assertEquals(request, reply.readInt());
        return reply.readString();
    }

    @Test
    public void deviceIdIsTheStoredOpenUdidWhichTheServiceAnswersWith() throws Exception {
        prefs().edit().putString("openudid", "stored-id").commit();
        UnityMainActivity.mainActivity = Robolectric.buildActivity(UnityMainActivity.class).setup().get();

        assertEquals("stored-id", DeviceInfoUtil.instance().getDeviceID());
        // Bound directly, the service echoes the request (42 here) and answers with the same
        // stored id.
        IBinder binder = Robolectric.setupService(OpenUDIDService.class).onBind(new Intent(OpenUDIDManager.ACTION));
        assertEquals("stored-id", ask(binder, 42));
    }

    @Test
    public void withNoPeersTheAndroidIdBecomesTheOpenUdidAndIsStored() {
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "android-id");
        // With no peer services installed, sync settles at once: ANDROID_ID becomes the id and is
        // written to the preferences.
        OpenUDIDManager.sync(context);
        assertTrue(OpenUDIDManager.isInitialized());
        assertEquals("android-id", OpenUDIDManager.getOpenUDID());
        assertEquals("android-id", prefs().getString("openudid", null));
    }

    @Test
    public void anIdAPeerAppAnswersWithIsAdoptedAndUntilThenAndroidIdIsUsed() throws Exception {
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "android-id");
        ComponentName service = new ComponentName("peer.app", "peer.app.OpenUDIDService");
        // Registers a fake peer: an installed service matching the OpenUDID action, whose binder
        // echoes the request int and answers 'shared'.
        shadowOf(context.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(context.getPackageManager()).addIntentFilterForService(service, new IntentFilter(OpenUDIDManager.ACTION));
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(service, new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                reply.writeInt(data.readInt());
                reply.writeString("shared");
                return true;
            }
        });
        UnityMainActivity.mainActivity = Robolectric.buildActivity(UnityMainActivity.class).setup().get();
        DeviceInfoUtil info = DeviceInfoUtil.instance();
        // The peer's answer only arrives when the main looper runs, so until then the manager is
        // not initialized and the device id falls back to ANDROID_ID.
        assertFalse(OpenUDIDManager.isInitialized());
        assertEquals("android-id", info.getDeviceID());

        shadowOf(Looper.getMainLooper()).idle();

        // After idling, the peer's id replaces ANDROID_ID both in memory and in the stored
        // preferences.
        assertEquals("shared", info.getDeviceID());
        assertEquals("shared", prefs().getString("openudid", null));
    }

    @Test
    public void idfaComesFromTheAdvertisingIdClientOffTheMainThreadAndIsEmptyOnIt() throws Exception {
        UnityMainActivity.appContext = context;
        // On the main thread the advertising id is the empty string; a worker thread gets a
        // 36-character id, the length of a UUID in its hyphenated text form.
        assertEquals("", DeviceInfoUtil.instance().getIDFA());
        String[] idfa = new String[1];
        Thread worker = new Thread(() -> idfa[0] = DeviceInfoUtil.instance().getIDFA());
        worker.start();
        worker.join();
        assertEquals(36, idfa[0].length());
    }
}

/*
 * Settles on one device id and keeps it in this app's private preferences. sync returns at once if
 * an id is stored; otherwise it lists other packages' services for ACTION and binds them one at a
 * time, counting each reply in answers. When no service is left, settle picks the id most peers
 * gave, else ANDROID_ID, else a random hex long, then stores it and sets the static fields.
 * Binding is asynchronous, so isInitialized stays false until then.
 */
package com.galmetix.ironforce_main.OpenUDID;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.Parcel;
import android.provider.Settings;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds the id shared by the apps on the device: the one stored in "openudid_prefs"/"openudid"
 * (which OpenUDIDService answers with), else the one most apps' OpenUDIDService report, else a new
 * one. sync stores it; isInitialized is true from then on.
 */
public class OpenUDIDManager implements ServiceConnection {
    /**
     * A non-null value under PREF_KEY in this file makes sync skip every peer query.
     */
    public static final String PREFS_NAME = "openudid_prefs";
    public static final String PREF_KEY = "openudid";
    public static final String ACTION = "org.OpenUDID.GETUDID";

    /**
     * Static, so the result is shared by the whole process; null and false until sync finds a
     * stored id or settle runs.
     */
    private static String openUDID;
    private static boolean initialized;

    private final Context context;
    private final List<ResolveInfo> services;
    /**
     * Count of peers giving each id; merge adds one per reply, so two peers answering "x" give
     * {"x"=2}.
     */
    private final Map<String, Integer> answers = new HashMap<>();
    /**
     * Sent with each query; a reply counts only if it echoes this value first.
     */
    private final int request = new SecureRandom().nextInt();

    private OpenUDIDManager(Context context, List<ResolveInfo> services) {
        this.context = context;
        this.services = services;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static String getOpenUDID() {
        return openUDID;
    }

    public static void sync(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String stored = prefs.getString(PREF_KEY, null);
        if (stored != null) {
            openUDID = stored;
            initialized = true;
            return;
        }
        List<ResolveInfo> others = new ArrayList<>();
        // Services in this same package are left out, so the app never asks itself.
        for (ResolveInfo info : context.getPackageManager().queryIntentServices(new Intent(ACTION), 0)) {
            if (!info.serviceInfo.packageName.equals(context.getPackageName())) {
                others.add(info);
            }
        }
        // The new manager is itself the ServiceConnection; next binds a peer and
        // onServiceConnected calls next again, so the loop moves one peer per callback.
        new OpenUDIDManager(context, others).next();
    }

    /** Asks the next peer's service, or settles on an id when none is left. */
    private void next() {
        // Services that fail to bind are dropped; the first successful bind returns and the loop
        // resumes from onServiceConnected.
        while (!services.isEmpty()) {
            ResolveInfo info = services.remove(0);
            Intent intent = new Intent().setComponent(new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name));
            if (context.bindService(intent, this, Context.BIND_AUTO_CREATE)) {
                return;
            }
        }
        settle();
    }

    private void settle() {
        String best = null;
        for (Map.Entry<String, Integer> answer : answers.entrySet()) {
            // Strict greater-than keeps the first entry met on a tie, and HashMap order is not
            // fixed. For {"a"=2, "b"=1}, best ends as "a".
            if (best == null || answer.getValue() > answers.get(best)) {
                best = answer.getKey();
            }
        }
        // No peer answered: fall back to ANDROID_ID, then to a random long in hex when that is
        // null or empty.
        if (best == null) {
            best = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (best == null || best.isEmpty()) {
                best = Long.toHexString(new SecureRandom().nextLong());
            }
        }
        // apply writes in the background; the static fields are set right after, so getOpenUDID is
        // usable before the write reaches disk.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(PREF_KEY, best).apply();
        openUDID = best;
        initialized = true;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            // The query carries only the nonce; the reply must start with the same int and then
            // hold the id. A failed transact or wrong nonce adds nothing.
            data.writeInt(request);
            if (service != null && service.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0)
                    && reply.readInt() == request) {
                String id = reply.readString();
                if (id != null) {
                    answers.merge(id, 1, Integer::sum);
                }
            }
        } catch (Exception e) {
            // Any failure in the exchange is printed, and that peer is skipped.
            e.printStackTrace();
        } finally {
            data.recycle();
            reply.recycle();
        }
        // Unbinding before next keeps at most one peer bound at a time.
        context.unbindService(this);
        next();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }
}

package com.velteno.liboffers.user;

import android.content.Context;

import com.velteno.liboffers.http.Cache_;

import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Single instance whose cache and context fields are filled in by init_.
 */
public final class UuidManager_ extends UuidManager {

    private static UuidManager_ instance_;
    private Context applicationContext;

    /**
     * Private, so instances come only from getInstance_.
     */
    private UuidManager_(Context context) {
        applicationContext = context;
    }

    private void init_() {
        cache = Cache_.getInstance_(applicationContext);
        // The context field receives the application context, not the caller's.
        context = applicationContext;
    }

    /**
     * Returns the single instance of UuidManager_, creating it with the
     * application context of the given context on first use.
     * 
     * @param context
     *            A context whose application context is used to create the
     *            single instance of the component.
     * @return the single instance of UuidManager_
     */
    public static UuidManager_ getInstance_(Context context) {
        if (instance_ == null) {
            // Clears the current notifier while the instance is built, then restores the caller's
            // notifier.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier
                    .replaceNotifier(null);
            instance_ = new UuidManager_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }
}

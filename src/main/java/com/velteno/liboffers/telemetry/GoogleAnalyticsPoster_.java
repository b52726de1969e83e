/*
 * Builds GoogleAnalyticsPoster instances tied to a Context, resolves their UuidManager from it,
 * and moves the advertising-id availability check onto a background task.
 */
package com.velteno.liboffers.telemetry;

import android.content.Context;

import com.velteno.liboffers.user.UuidManager_;

import org.androidannotations.api.BackgroundExecutor;

public final class GoogleAnalyticsPoster_
    extends GoogleAnalyticsPoster
{

    private Context context;

    private GoogleAnalyticsPoster_(Context context) {
        this.context = context;
        init_();
    }

    /**
     * Runs on construction and on each rebind, so uuidManager is set before init reaches the
     * background check.
     */
    private void init_() {
        uuidManager = UuidManager_.getInstance_(context);
    }

    /**
     * Each call returns a new instance; nothing is cached.
     */
    public static GoogleAnalyticsPoster_ getInstance_(Context context) {
        return new GoogleAnalyticsPoster_(context);
    }

    public void rebind(Context context) {
        this.context = context;
        init_();
    }

    @Override
    public void setAdvertisingIdAvailabilityInBackground() {
        // Returns at once; the superclass check runs later on the executor.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {

            @Override
            public void execute() {
                try {
                    GoogleAnalyticsPoster_.super.setAdvertisingIdAvailabilityInBackground();
                } catch (Throwable e) {
                    // Errors go to the default uncaught-exception handler rather than being
                    // dropped on the executor thread.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

}

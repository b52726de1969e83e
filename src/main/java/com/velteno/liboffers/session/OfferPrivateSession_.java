/*
 * Generated subclass that supplies the singleton factory, the bean wiring and the thread hops for
 * the dialog methods. getInstance_ builds the only instance on the application context and injects
 * the four beans. displayActivationDialog runs the base method on a background executor. That
 * method calls doDisplayActivationDialog, which this class posts to the main looper, where the
 * base version builds and shows the dialog.
 */
package com.velteno.liboffers.session;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.velteno.liboffers.http.Cache_;
import com.velteno.liboffers.http.OfferDownloadControllerImpl_;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.telemetry.AnalyticsPostController_;

import java.util.HashMap;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class OfferPrivateSession_
    extends OfferPrivateSession
{

    /**
     * Bound to the main looper, so posted dialog work always runs on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private Context context_;
    /**
     * Created on the first getInstance_ call and returned by every later call.
     */
    private static OfferPrivateSession_ instance;

    private OfferPrivateSession_(Context context) {
        super(context);
        context_ = context;
    }

    private void init_()
    {
        analyticsPostController = AnalyticsPostController_.getInstance_(context_);
        cache = Cache_.getInstance_(context_);
        activationHandler = OfferActivationHandlerImpl_.getInstance_(context_);
        downloadController = OfferDownloadControllerImpl_.getInstance_(context_);
    }

    public static OfferPrivateSession_ getInstance_(Context context) {
        if (instance == null) {
            // The current view notifier is swapped out while the instance is built and wired, and
            // restored afterwards.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance = new OfferPrivateSession_(context.getApplicationContext());
            instance.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance;
    }

    @Override
    public void displayActivationDialog(final com.velteno.liboffers.session.OfferActivationHandler.DialogType dialog, final Offer offer, final HashMap<String, Object> data) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
            public void execute() {
                try {
                    OfferPrivateSession_.super.displayActivationDialog(dialog, offer, data);
                } catch (Throwable e) {
                    // Failures in the background task go to the thread's default uncaught
                    // exception handler.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    public void doDisplayActivationDialog(final Activity activity, final com.velteno.liboffers.session.OfferActivationHandler.DialogType dialog, final Offer offer, final HashMap<String, Object> data) {
        handler.post(new Runnable() {
            public void run() {
                OfferPrivateSession_.super.doDisplayActivationDialog(activity, dialog, offer, data);
            }

        });
    }

}

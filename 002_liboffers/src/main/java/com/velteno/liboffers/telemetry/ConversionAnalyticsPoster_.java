/*
 * Singleton subclass that puts the application context into rootContext and runs the two
 * @Background methods as tasks on BackgroundExecutor, so callers return at once. Any
 * RuntimeException a task throws is caught and logged, and does not reach the executor thread.
 */
package com.velteno.liboffers.telemetry;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;

import com.velteno.liboffers.model.Offer;
import com.googlecode.androidannotations.api.BackgroundExecutor;

public final class ConversionAnalyticsPoster_
    extends ConversionAnalyticsPoster
{

    private Context context;
    /**
     * Shared by every caller once it exists. It keeps the context from the first getInstance_
     * call.
     */
    private static ConversionAnalyticsPoster_ instance;

    private ConversionAnalyticsPoster_(Context context) {
        this.context = context;
        initContext();
    }

    public void afterSetContentView_() {
        if (!(context instanceof Activity)) {
            return ;
        }
    }

    public View findViewById(int id) {
        return ((Activity) context).findViewById(id);
    }

    private void initContext() {
        if (context instanceof Activity) {
            Activity activity = ((Activity) context);
        }
        rootContext = this.context;
    }

    public static ConversionAnalyticsPoster_ getInstance_(Context context) {
        if (instance == null) {
            // Holds the application context rather than the caller's context. Later calls ignore
            // their argument.
            instance = new ConversionAnalyticsPoster_(context.getApplicationContext());
        }
        return instance;
    }

    public void rebind(Context context) {
    }

    public void logSessionStartEvent() {
        BackgroundExecutor.execute(new Runnable() {


            public void run() {
                try {
                    // Runs the superclass body on the executor thread. A RuntimeException there,
                    // such as the ones init's checks would prevent, is logged under the class tag
                    // and dropped.
                    ConversionAnalyticsPoster_.super.logSessionStartEvent();
                } catch (RuntimeException e) {
                    Log.e("ConversionAnalyticsPoster_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    public void logAppstoreOpenEventForOffer(final  Offer offer, final  int campainId) {
        BackgroundExecutor.execute(new Runnable() {


            public void run() {
                try {
                    ConversionAnalyticsPoster_.super.logAppstoreOpenEventForOffer(offer, campainId);
                } catch (RuntimeException e) {
                    Log.e("ConversionAnalyticsPoster_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

}

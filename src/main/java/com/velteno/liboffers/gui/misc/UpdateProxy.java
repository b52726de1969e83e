/*
 * Makes periodic calls to a delegate's doUpdate. The constructor starts updating at once, and only
 * the TIMER strategy creates anything: a java.util.Timer that calls the delegate on its own
 * background thread. The delegate is held weakly, so after it is collected the ticks do nothing
 * while the timer keeps running until stopUpdating or shutdown.
 */
package com.velteno.liboffers.gui.misc;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.utils.OffersLog;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class UpdateProxy {

    private Timer timer = null;
    private Thread thread = null;
    private double frameTime;
    private OfferSession.OffersUpdateMethod updateStrategy;
    private final WeakReference<UpdateProxyDelegate> delegateRef;

    public UpdateProxy(UpdateProxyDelegate delegate, OfferSession.OffersUpdateMethod updateStrategy, OfferSession.OffersFrameInterval frameInterval) {
        delegateRef = new WeakReference<>(delegate);
        this.updateStrategy = updateStrategy;

        startUpdating(frameInterval);
    }

    private void destroyTimer() {
        OffersLog.d("UpdateProxy", "destroyStandardTimer", false);

        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void createTimer(OfferSession.OffersFrameInterval frameInterval) {
        OffersLog.d("UpdateProxy", "createStandardTimer: " + frameInterval, false);

        // The result is in seconds: the interval value divided by 60. A value of 2 gives 0.0333 s,
        // and the period below becomes (long)33.33 = 33 ms. A value of 0 gives a period of 0, and
        // Timer.schedule rejects that with IllegalArgumentException.
        frameTime = (double)(1.0 / 60.0) * frameInterval.getValue();

        timer = new Timer("offersgui");

        TimerTask updateTask = new TimerTask() {
            @Override
            public void run() {
                notifyDelegate();
            }
        };

        // A delay of 0 fires the first update at once. schedule uses fixed-delay timing, so late
        // ticks shift later ticks instead of being caught up.
        timer.schedule(updateTask, 0, (long)(frameTime * 1000));
    }

    private void notifyDelegate() {
        UpdateProxyDelegate delegate = delegateRef.get();

        if (delegate != null) {
            delegate.doUpdate();
        }
    }

    public void createThread(OfferSession.OffersFrameInterval frameInterval) {

    }

    public void destroyThread() {

    }

    public void setUpdateMethod(OfferSession.OffersUpdateMethod updateMethod) {
        updateStrategy = updateMethod;
    }

    public void shutdown() {
        stopUpdating();
    }

    public void startUpdating(OfferSession.OffersFrameInterval frameInterval) {

        OffersLog.d("UpdateProxy", "startUpdating: " + frameInterval, false);

        // Any running timer is cancelled first, so two timers never call the delegate at the same
        // time.
        if ((timer != null) || (thread != null)) {
            stopUpdating();
        }

        // Strategies other than TIMER start nothing here.
        switch (updateStrategy) {
            case TIMER:
                createTimer(frameInterval);

                break;
        }
    }

    public void stopUpdating() {
        OffersLog.d("UpdateProxy", "stopUpdating", false);

        // default shares the TIMER branch, so every strategy reaches destroyTimer. A timer started
        // before setUpdateMethod changed the strategy is still cancelled.
        switch (updateStrategy) {
            default:
            case TIMER:
                destroyTimer();

                break;
        }
    }

    public void threadUpdate() {

    }

    public OfferSession.OffersUpdateMethod updateMethod() {
        return updateStrategy;
    }

}

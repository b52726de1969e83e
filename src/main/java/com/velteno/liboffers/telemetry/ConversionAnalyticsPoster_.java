package com.velteno.liboffers.telemetry;

import android.content.Context;

import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.user.UuidManager_;

import java.util.HashMap;

import org.androidannotations.api.BackgroundExecutor;

public final class ConversionAnalyticsPoster_ extends ConversionAnalyticsPoster {
  private Context context9;

  private ConversionAnalyticsPoster_(Context context) {
    context9 = context;
    initComponents();
  }

  /**
   * Builds a fresh UuidManager_ for the current context each time, so rebind replaces it along
   * with the context.
   */
  private void initComponents() {
    uuidManager = UuidManager_.getInstance_(context9);
    context = context9;
  }

  public static ConversionAnalyticsPoster_ getInstance_(Context context) {
    return new ConversionAnalyticsPoster_(context);
  }

  /**
   * Logs the appstore open event on a background thread.
   * 
   * @param offer
   *          The offer this event is associated with
   */
  @Override
  public void logAppstoreOpenEventForOffer(final Offer offer, final HashMap<String, Object> data) {
    // Returns at once and the event is posted later on a background thread; the offer and map are
    // read then, so changing them after this call alters what is logged.
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
      @Override
      public void execute() {
        try {
          ConversionAnalyticsPoster_.super.logAppstoreOpenEventForOffer(offer, data);
        } catch (Throwable e) {
          // Failures go to the default handler instead of being lost on the worker thread.
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    });
  }

  /**
   * Logs the session start event with the given data on a background thread.
   * 
   * @param data
   *          The session data, keyed by field name.
   */
  @Override
  public void logSessionStartEventWithData(final HashMap<String, String> data) {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
      @Override
      public void execute() {
        try {
          ConversionAnalyticsPoster_.super.logSessionStartEventWithData(data);
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    });
  }

  public void rebind(Context context) {
    context9 = context;
    initComponents();
  }
}

/*
 * Subclass of OfferImageDownloadControllerImpl that copies a given Context into the inherited
 * context field, both at construction and on rebind. It also moves downloadImageDataForOffer onto
 * BackgroundExecutor, so callers return at once.
 */
package com.velteno.liboffers.http;

import android.content.Context;

import org.androidannotations.api.BackgroundExecutor;

public final class OfferImageDownloadControllerImpl_ extends OfferImageDownloadControllerImpl {
  private Context context5;

  private OfferImageDownloadControllerImpl_(Context context) {
    context5 = context;
    processDownloadQueue();
  }

  /**
   * Whatever its name suggests, this only assigns context5 to the inherited context field; no
   * queue is touched.
   */
  private void processDownloadQueue() {
    context = context5;
  }

  /**
   * Each call builds a new instance; none is kept or reused.
   */
  public static OfferImageDownloadControllerImpl_ getInstance_(Context context) {
    return new OfferImageDownloadControllerImpl_(context);
  }

  /**
   * Runs the image download on a background thread.
   * 
   * @param details
   *          The resource details whose images are downloaded.
   */
  @Override
  public void downloadImageDataForOffer(final ImageDownloadResourceDetails details) {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
      @Override
      public void execute() {
        try {
          // The parent's download runs on the executor's worker thread, not on the caller's
          // thread.
          OfferImageDownloadControllerImpl_.super.downloadImageDataForOffer(details);
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    });
  }

  public void rebind(Context context) {
    context5 = context;
    processDownloadQueue();
  }
}

/*
 * Subclass of OfferActivationHandlerImpl whose constructor and rebind store a Context in context6
 * and copy it into the inherited context field. getInstance_ returns a new instance on every call.
 */
package com.velteno.liboffers.session;

import android.content.Context;

public final class OfferActivationHandlerImpl_ extends OfferActivationHandlerImpl {
  private Context context6;

  private OfferActivationHandlerImpl_(Context context) {
    context6 = context;
    injectFields();
  }

  private void injectFields() {
    context = context6;
  }

  public static OfferActivationHandlerImpl_ getInstance_(Context context) {
    return new OfferActivationHandlerImpl_(context);
  }

  public void rebind(Context context) {
    context6 = context;
    injectFields();
  }
}

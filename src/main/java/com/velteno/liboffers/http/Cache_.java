/*
 * Supplies an Android Context to Cache. Both the constructor and rebind store the context in
 * context2, then injectFields copies it into the inherited context field.
 */
package com.velteno.liboffers.http;

import android.content.Context;

public final class Cache_ extends Cache {
  private Context context2;

  private Cache_(Context context) {
    context2 = context;
    injectFields();
  }

  private void injectFields() {
    context = context2;
  }

  public static Cache_ getInstance_(Context context) {
    return new Cache_(context);
  }

  public void rebind(Context context) {
    context2 = context;
    injectFields();
  }
}

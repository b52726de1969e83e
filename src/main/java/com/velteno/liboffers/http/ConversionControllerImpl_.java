/*
 * Builds a ConversionControllerImpl bound to a Context. getInstance_ returns a new instance on
 * every call, and rebind replaces the stored context without doing any other wiring.
 */
package com.velteno.liboffers.http;

import android.content.Context;

public final class ConversionControllerImpl_
    extends ConversionControllerImpl
{
    private Context context_;

    private ConversionControllerImpl_(Context context) {
        context_ = context;
        initialise();
    }

    private void initialise() {
    }

    public static ConversionControllerImpl_ getInstance_(Context context) {
        return new ConversionControllerImpl_(context);
    }

    public void rebind(Context context) {
        context_ = context;
        initialise();
    }

}

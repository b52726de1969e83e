/*
 * Subclass, made only through getInstance_, that holds the given Context. Its init does a type
 * check and sets no field, so the context never reaches ConversionControllerImpl.
 */
package com.velteno.liboffers.http;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public final class ConversionControllerImpl_
    extends ConversionControllerImpl
{
    @SuppressWarnings("unused")
	private Context baseContext;

    private ConversionControllerImpl_(Context context) {
        baseContext = context;
        init();
    }

    public void afterSetContentView_() {
        if (!(baseContext instanceof Activity)) {
            return ;
        }
    }

    /**
     * Casts the held context to Activity and throws ClassCastException for any other kind of
     * context.
     */
    public View findViewById(int id) {
        return ((Activity) baseContext).findViewById(id);
    }

    private void init() {
        if (baseContext instanceof Activity) {
            Activity activity_ = ((Activity) baseContext);
        }
    }

    public static ConversionControllerImpl_ getInstance_(Context context) {
        return new ConversionControllerImpl_(context);
    }

    public void rebind(Context context) {
        baseContext = context;
        init();
    }

}

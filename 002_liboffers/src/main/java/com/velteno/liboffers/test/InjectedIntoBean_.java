/*
 * Wraps InjectedIntoBean and fills its injectedBean field with a fresh InjectedBean_ made from the
 * same Context. This happens both in the constructor and on every rebind. afterSetContentView_
 * forwards to that inner bean only when the context is an Activity.
 */
package com.velteno.liboffers.test;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public final class InjectedIntoBean_
    extends InjectedIntoBean
{

    private Context context;

    private InjectedIntoBean_(Context context) {
        this.context = context;
        bindInjectedBean();
    }

    public void afterSetContentView_() {
        if (!(context instanceof Activity)) {
            return ;
        }
        // The cast holds because bindInjectedBean stores an InjectedBean_ in this field.
        InjectedBean_ injectedBean = ((InjectedBean_) this.injectedBean);
        injectedBean.afterSetContentView_();
    }

    public View findViewById(int id) {
        return ((Activity) context).findViewById(id);
    }

    private void bindInjectedBean() {
        if (context instanceof Activity) {
            Activity activity = ((Activity) context);
        }
        // Each call replaces the inner bean with a new one, so a rebind does not keep the previous
        // inner instance.
        injectedBean = InjectedBean_.getInstance_(context);
    }

    public static InjectedIntoBean_ getInstance_(Context context) {
        return new InjectedIntoBean_(context);
    }

    public void rebind(Context context) {
        this.context = context;
        bindInjectedBean();
    }

}

/*
 * Subclass that takes the Context from getInstance_ or rebind and copies it into the inherited
 * context field, which every Cache method needs for getCacheDir().
 */
package com.velteno.liboffers.http;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public final class Cache_
    extends Cache
{
    @SuppressWarnings("unused")
	private Context baseContext;

    private Cache_(Context context) {
        baseContext = context;
        init();
    }

    public void afterSetContentView_() {
        if (!(baseContext instanceof Activity)) {
            return ;
        }
    }

    /**
     * Casts the held context to Activity, so it throws ClassCastException for any other kind of
     * context.
     */
    public View findViewById(int id) {
        return ((Activity) baseContext).findViewById(id);
    }

    private void init() {
        if (baseContext instanceof Activity) {
            Activity activity_ = ((Activity) baseContext);
        }
        context = baseContext;
    }

    public static Cache_ getInstance_(Context context) {
        return new Cache_(context);
    }

    public void rebind(Context context) {
        baseContext = context;
        init();
    }

}

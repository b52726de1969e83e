// Stand-in for KProgressHUD (not served): a dialog without a title, with a spinner, a label and
// an optional custom view; it can be cancelled only when a cancel listener is given.
package com.kaopiz.kprogresshud;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Ignores the style and adds one more spinner on each call, where KProgressHUD keeps a single
 * indicator for the chosen style.
 */
public class KProgressHUD {
    public enum Style { SPIN_INDETERMINATE }

    private final Dialog mProgressDialog;
    private final LinearLayout content;
    private final TextView label;

    private KProgressHUD(Context context) {
        mProgressDialog = new Dialog(context);
        mProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(0xCC000000);
        content.setPadding(32, 32, 32, 32);
        label = new TextView(context);
        label.setTextColor(Color.WHITE);
        mProgressDialog.setCancelable(false);
    }

    public static KProgressHUD create(Context context) {
        return new KProgressHUD(context);
    }

    public KProgressHUD setStyle(Style style) {
        content.addView(new ProgressBar(content.getContext()));
        return this;
    }

    public KProgressHUD setLabel(String text) {
        label.setText(text);
        return this;
    }

    /**
     * Adds the view beside any spinner, where KProgressHUD shows the custom view in place of the
     * indicator.
     */
    public KProgressHUD setCustomView(View view) {
        content.addView(view);
        return this;
    }

    public KProgressHUD setCancellable(DialogInterface.OnCancelListener listener) {
        mProgressDialog.setCancelable(listener != null);
        mProgressDialog.setOnCancelListener(listener);
        return this;
    }

    public KProgressHUD show() {
        if (label.getParent() == null) {
            content.addView(label, Math.min(1, content.getChildCount()));
        }
        mProgressDialog.setContentView(content);
        mProgressDialog.show();
        return this;
    }

    public void dismiss() {
        mProgressDialog.dismiss();
    }
}

/*
 * Text view that makes links clickable. Every constructor installs LinkMovementMethod so taps on
 * link spans are handled. setText turns any text containing an anchor tag into HTML-parsed spans.
 */
package com.velteno.libterms.ui;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.widget.TextView;

public class HyperlinkTextView extends OutlineTextView {

    public HyperlinkTextView(Context context) {
        super(context);
        setMovementMethod(LinkMovementMethod.getInstance());
    }

    public HyperlinkTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMovementMethod(LinkMovementMethod.getInstance());
    }

    public HyperlinkTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        // Any text containing "<a" is parsed as HTML and other text is kept as given; either way
        // the requested buffer type is replaced with NORMAL.
        if (text != null && text.toString().contains("<a")) {
            super.setText(Html.fromHtml(text.toString()), TextView.BufferType.NORMAL);
        } else {
            super.setText(text, TextView.BufferType.NORMAL);
        }
    }
}

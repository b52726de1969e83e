/*
 * Draws outlined text by running the TextView's own drawing twice on its shared paint: first as a
 * 2-pixel stroke, then as a fill on top.
 */
package com.velteno.libterms.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that draws its text outlined: a stroke pass under the normal fill pass.
 */
public class OutlineTextView extends TextView {
    private static final float OUTLINE_WIDTH = 2f;

    public OutlineTextView(Context context) {
        super(context);
    }

    public OutlineTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OutlineTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Paint paint = getPaint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(OUTLINE_WIDTH);
        super.onDraw(canvas);
        // Fill comes second so it covers the stroke's inner half, and it leaves the paint in fill
        // style; the stroke width stays 2.
        paint.setStyle(Paint.Style.FILL);
        super.onDraw(canvas);
    }
}

/*
 * Button subclass whose only change from Button is its draw override.
 */
package com.velteno.libterms.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Button that, while enabled, draws itself several times over to give it a stronger outline.
 */
public class OutlineButtonView extends Button {

    public OutlineButtonView(Context context) {
        super(context);
    }

    public OutlineButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OutlineButtonView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void draw(Canvas canvas) {
        if (this.isEnabled()) {
            // Each pass composites over the previous one, so partly transparent pixels build up; a
            // disabled button is drawn once and so stays lighter.
            int passes = 5;
            for (int i = 0; i < passes; i++) {
                super.draw(canvas);
            }
        } else {
            super.draw(canvas);
        }
    }
}

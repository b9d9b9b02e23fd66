/*
 * Clips the picture to the largest circle centred in the view: the circle is rebuilt on each size
 * change and applied around every draw.
 */
package com.belbelio.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView whose picture is clipped to a circle (contact photos and letter avatars).
 */
public class BezelImageView extends ImageView {

    private final Path mClipPath = new Path();

    public BezelImageView(Context context) {
        super(context);
    }

    public BezelImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BezelImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mClipPath.reset();
        // Radius is half the shorter side: a 200 x 120 view gives centre (100, 60), radius 60.
        mClipPath.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int save = canvas.save();
        // Before the first size change the path is empty, so drawing is unclipped.
        if (!mClipPath.isEmpty()) {
            canvas.clipPath(mClipPath);
        }
        super.onDraw(canvas);
        canvas.restoreToCount(save);
    }
}

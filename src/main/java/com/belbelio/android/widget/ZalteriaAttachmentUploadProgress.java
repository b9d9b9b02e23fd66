/*
 * A horizontal bar that draws a gray track across the full width, then a fill in the theme base
 * color on top of it. The fill's width is percentage out of maxPercentage (100).
 * setPercentageValue stores the value and requests a redraw. A value above 100 gives a fill wider
 * than the view.
 */
package com.belbelio.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.callator.android.R;
import com.belbelio.android.util.AppUtils;
import com.belbelio.android.util.ThemeUtils;

/**
 * Custom progress bar used to indicate attachment upload.
 */
public class ZalteriaAttachmentUploadProgress extends View {
	
    public ZalteriaAttachmentUploadProgress(final Context context) {
        super(context, null);
        initPaints(context);
    }

    public ZalteriaAttachmentUploadProgress(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initPaints(context);
    }

    public ZalteriaAttachmentUploadProgress(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initPaints(context);
    }

    private void initPaints(final Context context) {
		trackPaint = new Paint();
		trackPaint.setColor(AppUtils.getAppResources().getColor(R.color.color_cecece));
		trackPaint.setAntiAlias(true);
		trackPaint.setStyle(Paint.Style.FILL);

		progressPaint = new Paint();
		progressPaint.setColor(ThemeUtils.getBaseColor());
		progressPaint.setAntiAlias(true);
		progressPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        final int width = getWidth();
        final int height = getHeight();
        // Example: width 300 and percentage 40 give 300 / 100 * 40 = 120 px filled. The float
        // division keeps fractional widths.
        final float percentFilled = (float) width / (float) maxPercentage * percentage;

		// The track stops 2 px above the bottom while the fill below covers the full height, so
		// the fill stands 2 px taller than the track.
		canvas.drawRect(0, 0, width, height - 2, trackPaint);
		canvas.drawRect(0, 0, percentFilled, height - 0, progressPaint);
    }

    public void setPercentageValue(final int value) {
        percentage = value;
        invalidate();
    }

 	private Paint trackPaint;
	private Paint progressPaint;
    private int percentage = 0;
    private int maxPercentage = 100;
}

/*
 * A square text view that draws its text centered inside a 352-degree arc that turns without end.
 * Each onDraw advances the arc's start by half a degree and calls invalidate, so the view redraws
 * every frame while shown. onMeasure sets the square's side from the smaller spec size minus
 * padding, then rebuilds the arc bounds inset by the stroke width. The text paint's size and
 * typeface are fixed at construction.
 */
package com.belbelio.android.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.TextView;

import com.callator.android.R;
import com.belbelio.android.util.AppUtils;
import com.belbelio.android.util.FontManager;

public class ZalteriaCallProgressView extends TextView {
    public ZalteriaCallProgressView(Context context) {
        super(context);
        initPaints();
    }

    public ZalteriaCallProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    /**
     * Initialize paints
     */
    protected void initPaints() {
        strokeWidth = (int) AppUtils.getAppResources().getDimension(R.dimen.outgoing_call_custom_loader_stroke);
        arcPaint = new Paint();
        arcPaint.setAntiAlias(true);
        arcPaint.setAlpha(255);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(strokeWidth);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setColor(AppUtils.getAppResources().getColor(R.color.outgoingcall_customloader_calling_progress_color));


        textPaint = new Paint();
        textPaint.setTextSize(getTextSize());
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(FontManager.getBoldTypeface());
        textPaint.setColor(AppUtils.getAppResources().getColor(R.color.outgoingcall_customloader_calling_progress_text_color));


    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The text position is computed on the first draw from size. Once these fields are
        // non-zero, later size changes do not move the text.
        if (textX == 0) {
            textX = size / 2;
        }

        if (textY == 0) {
            // This centers the text vertically. Ascent is negative, so subtracting half of descent
            // plus ascent moves the baseline below the middle. For example, size 200, ascent -30
            // and descent 8 give 100 + 11 = 111.
            textY = (int) ((size / 2) - ((textPaint.descent() + textPaint.ascent()) / 2));
        }

        canvas.drawText("" + getText(), textX, textY, textPaint);

		/*
         * The arc is 352 degrees long, leaving a small gap between its ends;
		 * its start angle advances by half a degree on every frame.
		 */
        canvas.drawArc(arcBounds, sweepAngle, 352, false, arcPaint);
        sweepAngle = sweepAngle + 0.5f;

        // After drawing at 360 the value becomes 360.5, which is reset to 0.5, so 0 is drawn only
        // on the first frame.
        if ((sweepAngle) > 360) {
            sweepAngle = 0.5f;
        }
        invalidate();
    }

    /**
     * Returns the spec size, which also serves as the bound outside EXACTLY mode.
     */
    private int measureDimension(int measureSpec) {
        // Outside EXACTLY mode the spec size is used as the available bound.
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        int result = specSize;

        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        }
        return result;
    }

    /**
     * Measure width & height of final view
     */
    @SuppressLint("DrawAllocation")
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int getParentWidth = measureDimension(widthMeasureSpec);
        int getParentHeight = measureDimension(heightMeasureSpec);
        size = Math.min(getParentWidth, getParentHeight);

        // Example: width 300, height 200, all paddings 0 gives size 200, which equals the height,
        // so the vertical paddings are removed. With left padding 10 the size becomes 190, which
        // matches neither side, so only the left padding is removed.
        size = size - getPaddingLeft();
        if (getParentWidth == size) {
            size -= (getPaddingLeft() + getPaddingRight());
        } else if (getParentHeight == size) {
            size -= (getPaddingTop() + getPaddingBottom());
        }
        // The clamp keeps padding larger than the spec size from giving a negative side.
        size = Math.max(size, 0);

        arcBounds = null;
        // The bounds are inset by the stroke width on every side so the stroke stays inside the
        // square. For example, size 200 with stroke 6 gives bounds from 6 to 194.
        arcBounds = new RectF(strokeWidth, strokeWidth, size - strokeWidth, size - strokeWidth);
        setMeasuredDimension(size, size);
    }

    private Paint arcPaint;
    private Paint textPaint;
    private RectF arcBounds;

    private float strokeWidth = 2;
    private int textX;
    private int textY;
    private int size = -1;


    private float sweepAngle = 0;

}

/*
 * Draws a circular picture: onDraw turns the current drawable into a bitmap, scales it to a
 * viewSize square and paints it as a circle inside a white ring, or fills a plain circle when
 * there is no drawable, with an optional overlay circle from setOverlay. When text is non-empty, a
 * filled circle with that text centred replaces the picture. onMeasure sets viewSize to the
 * smaller measured side, and every radius in onDraw derives from it.
 */
package com.belbelio.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.callator.android.R;
import com.belbelio.android.VocaApplication;
import com.belbelio.android.util.AppUtils;
import com.belbelio.android.util.BitmapUtils;

// Circle image view helper class
public class ZalteriaRoundImageView extends ImageView {

	private Bitmap bitmap;
	private Paint bitmapPaint;
	private Paint backgroundPaint;
	private Paint borderPaint;
	private Paint overlayPaint;
	private int borderWidth;
	private RectF outerBounds = new RectF();
	private RectF innerBounds = new RectF();
	private Paint textPaint;
	private String text;

	private int viewSize;
	private boolean overlay = false;

	public ZalteriaRoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaints();
	}

	public ZalteriaRoundImageView(Context context) {
		super(context);
		initPaints();
	}

	public ZalteriaRoundImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaints();
	}

	/**
	 * EXACTLY and AT_MOST both take the offered size; only UNSPECIFIED falls back to viewSize,
	 * which is 0 before the first measure pass.
	 */
	private int measureWidth(int measureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		if (specMode == MeasureSpec.EXACTLY || specMode == MeasureSpec.AT_MOST)
			result = specSize;
		else
			result = viewSize;

		return result;
	}

	private int measureHeight(int measureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		if (specMode == MeasureSpec.EXACTLY || specMode == MeasureSpec.AT_MOST)
			result = specSize;
		else
			result = viewSize;

		// Height is always 2 px more than the offered or fallback size, so with both specs at 100
		// the view measures 100 × 102 and viewSize is 100.
		result += 2;
		return result;
	}

	private void initPaints() {
		bitmapPaint = new Paint();
		bitmapPaint = new Paint();
		bitmapPaint.setAntiAlias(true);

		borderPaint = new Paint();
		borderPaint.setAntiAlias(true);
		borderPaint.setColor(Color.WHITE);

		overlayPaint = new Paint();
		overlayPaint.setAntiAlias(true);
		overlayPaint.setColor(AppUtils.getAppResources().getColor(R.color.black_50_per));
		overlayPaint.setStyle(Paint.Style.FILL);

		// 2 dp rounded to whole pixels: density 2 gives 4.5, stored as 4; density 3 gives 6.5,
		// stored as 6.
		borderWidth = (int) (2 * getContext().getResources().getDisplayMetrics().density + 0.5f);
		overlay = false;
		
		textPaint = new Paint();
		backgroundPaint = new Paint();
		textPaint.setColor(Color.WHITE);
		textPaint.setAntiAlias(true);
		textPaint.setFakeBoldText(true);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setOverlay(boolean overlay) {
		this.overlay = overlay;
		invalidate();
	}

	@Override
	public void onDraw(Canvas canvas) {

		int msMeasureLeft = borderWidth;
		int msMeasureTop = borderWidth;

		// Example: viewSize 100 and borderWidth 4 give radius 46 and centre (50, 50); the outer
		// circle has radius 46 + 4 − 4 = 46 and the picture circle 46 − 4 = 42, leaving a 4 px
		// white ring.
		int radius = (viewSize - (2 * borderWidth)) / 2;

		if (!TextUtils.isEmpty(text)) {
			// backgroundPaint keeps its default Paint settings, as initPaints gives it no color.
			canvas.drawCircle(msMeasureLeft + radius, msMeasureTop + radius, (((viewSize - (2 * borderWidth)) / 2) + borderWidth) - 4, backgroundPaint);
			int xPos = (canvas.getWidth() / 2);

			textPaint.setTextSize(canvas.getHeight() / 2);

			// Subtracting half of descent plus ascent, where ascent is negative, centres the
			// glyphs vertically; the text size is half the canvas height.
			float yPos = (canvas.getHeight() / 2) - ((textPaint.descent() + textPaint.ascent()) / 2);

			canvas.drawText(String.valueOf(text), xPos, yPos, textPaint);
		} else {
			// The conversion and the scaled copy happen on every draw; the copy starts at the
			// view's top-left corner and the CLAMP shader shows whatever part lies under the
			// circle.
			bitmap = BitmapUtils.drawableToBitmap(getDrawable());
			if (bitmap != null) {

				BitmapShader msShader = new BitmapShader(Bitmap.createScaledBitmap(bitmap, viewSize, viewSize, false), Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

				bitmapPaint.setShader(msShader);
				canvas.drawCircle(msMeasureLeft + radius, msMeasureTop + radius, (((viewSize - (2 * borderWidth)) / 2) + borderWidth) - 4, borderPaint);
				canvas.drawCircle(msMeasureLeft + radius, msMeasureTop + radius, ((viewSize - (2 * borderWidth)) / 2) - 4, bitmapPaint);
			} else {
				// Clearing the shader keeps one set by an earlier draw from covering the plain
				// fill color.
				bitmapPaint.setShader(null);
				bitmapPaint.setColor(VocaApplication.getInstance().getResources().getColor(R.color.secondart_text_color));
				canvas.drawCircle(msMeasureLeft + radius, msMeasureTop + radius, (((viewSize - (2 * borderWidth)) / 2) + borderWidth) - 4, bitmapPaint);
			}
			// The overlay uses the outer ring's radius, so it covers ring and picture together.
			if (overlay) {
				// draw the overlay
				canvas.drawCircle(msMeasureLeft + radius, msMeasureTop + radius, (radius + borderWidth) - 4, overlayPaint);
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Measure the view
		int width = measureWidth(widthMeasureSpec);
		int height = measureHeight(heightMeasureSpec);
		viewSize = width;

		if (height < width)
			viewSize = height;

		setMeasuredDimension(width, height);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// Square outer and inner bounds taken from the width
		outerBounds.set(0.0f, 0.0f, w, w);
		innerBounds.set(3.0f, 3.0f, w - 3, w - 3);
	}
}

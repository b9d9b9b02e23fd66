/*
 * A single-line text view that shrinks its text until it fits the width. The size starts at the
 * text size found at construction and drops 1 px at a time until the text fits or reaches half
 * that size. Resizing happens on measure, on a width change and on a text change. At the minimum
 * size the start of the text is ellipsized.
 */
package com.belbelio.android.widget;

import android.content.Context;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;

public class ZalteriaAutoResizeTextView extends ZalteriaTextView
{
	public ZalteriaAutoResizeTextView(Context context)
	{
		super(context);
		init();
	}

	public ZalteriaAutoResizeTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public ZalteriaAutoResizeTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	private void init()
	{
		paint = getPaint();
		maxTextSize = getTextSize();
		minTextSize = maxTextSize / 2;

		setSingleLine(true);
	}

	private void resizeText(String label, int width)
	{
		// Before the first layout getWidth() is 0, so text changes made then are skipped until a
		// measure or size change resizes them.
		if (width <= 0)
			return;

		int availableWidth = width - getPaddingLeft() - getPaddingRight();
		float trySize = maxTextSize;
		paint.setTextSize(trySize);
		paint.setTypeface(getTypeface());

		// Example with max 40 px and min 20 px: it tries 39, 38 and so on until measureText fits.
		// If it reaches 20, it stops at exactly 20, so the equality check below detects the floor.
		while ((trySize > minTextSize) && (paint.measureText(label) > availableWidth))
		{
			trySize -= 1;
			if (trySize <= minTextSize)
			{
				trySize = minTextSize;
				paint.setTextSize(trySize);
				break;
			}
			paint.setTextSize(trySize);
		}

		if (trySize == minTextSize)
		{
			setEllipsize(TextUtils.TruncateAt.START);
		}
		else
		{
			setEllipsize(null);
		}

		setTextSize(TypedValue.COMPLEX_UNIT_PX, trySize);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
		int height = getMeasuredHeight();
		resizeText(getText().toString(), parentWidth);
		// The view always takes the full spec width, whatever the spec mode.
		setMeasuredDimension(parentWidth, height);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		if (w != oldw)
		{
			resizeText(getText().toString(), w);
		}
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int before, int after)
	{
		super.onTextChanged(text, start, before, after);
		resizeText(text.toString(), getWidth());
	}

	private TextPaint paint;
	private float maxTextSize, minTextSize;
}

/*
 * A text view that draws its own single value centered, using a bold typeface at 22 sp in the
 * primary text color. The regular text is blanked by initPaint. setValue stores the string and
 * requests a redraw, and an empty or null value draws nothing.
 */
package com.belbelio.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.callator.android.R;
import com.belbelio.android.util.AppUtils;
import com.belbelio.android.util.FontManager;

public class ZalteriaAlphaTextView extends ZalteriaTextView
{
	public ZalteriaAlphaTextView(Context context)
	{
		super(context, null);
		initPaint(context);
	}

	public ZalteriaAlphaTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initPaint(context);
	}

	public ZalteriaAlphaTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initPaint(context);
	}

	private void initPaint(final Context context)
	{
		paint = new Paint();
		paint.setColor(AppUtils.getAppResources().getColor(R.color.primary_text_color));
		paint.setAntiAlias(true);
		paint.setTextSize(AppUtils.spToPx(22));
		paint.setStyle(Paint.Style.FILL);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTypeface(FontManager.getBoldTypeface());
		paint.setFakeBoldText(false);

		setText("");
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		final int width = getWidth();
		final int height = getHeight();

		if (!TextUtils.isEmpty(text))
		{
			Rect bounds = new Rect();
			paint.getTextBounds(text, 0, text.length(), bounds);

			float cx = width * 0.5f;
			// The baseline is placed so the glyph bounds sit centered vertically. For example,
			// height 100 and bounds height 20 give baseline 60, so a capital spans 40 to 60.
			float cy = (height + bounds.height()) * 0.5f;

			canvas.drawText(text, cx, cy, paint);
		}
	}

	public void setValue(String value)
	{
		text = value;
		invalidate();
	}

	private Paint paint;
	private String text;
}

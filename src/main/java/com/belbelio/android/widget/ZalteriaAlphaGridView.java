/*
 * A vertical stack of ZalteriaAlphaGridRow children that splits one item string into consecutive
 * chunks, one per row, each as long as that row has cells. Each row is a sixth of the measured
 * height tall. During onLayout each row gets this view as its listener and gets its chunk.
 * Non-empty letter clicks are passed on to the OnAlphaClickListener. Drawing adds vertical divider
 * lines at the second row's cell edges and a line along the bottom of each row.
 */
package com.belbelio.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.callator.android.R;

/**
 * Stacks ZalteriaAlphaGridRow children, each row taking the next chunk of the item string, with
 * divider lines drawn between cells and under rows.
 */
public class ZalteriaAlphaGridView extends ViewGroup implements ZalteriaAlphaGridRow.OnLetterClickListener
{

	public ZalteriaAlphaGridView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		dividerPaint.setColor(getResources().getColor(R.color.divider_one_solid_color));
	}

	@Override
	public void onLetterClick(String letter)
	{
		if (!TextUtils.isEmpty(letter) && listener != null)
		{
			listener.onClickAlpha(letter);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		super.dispatchDraw(canvas);

		// The vertical dividers take their x positions from the second row's cells, so at least
		// two rows must exist. The lines match other rows only where their cells share these
		// edges.
		ViewGroup row = (ViewGroup) getChildAt(1);

		int height = getBottom();

		// No divider follows the last cell, so the loop stops one cell short.
		for (int i = 0; i < row.getChildCount() - 1; i++)
		{
			View child = row.getChildAt(i);
			float x = child.getRight();

			canvas.drawLine(x, 0, x, height, dividerPaint);
		}
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime)
	{
		boolean more = super.drawChild(canvas, child, drawingTime);

		// The line sits one pixel above the row's bottom, so it falls inside the row.
		float y = child.getBottom() - 1;

		canvas.drawLine(child.getLeft(), y, child.getRight(), y, dividerPaint);

		return more;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		int length = items == null ? 0 : items.length();
		int top = 0;
		int left = 0;
		int right = r - l;
		int count = getChildCount();

		for (int i = 0; i < count; i++)
		{
			ZalteriaAlphaGridRow row = (ZalteriaAlphaGridRow) getChildAt(i);

			row.setListener(this);

			if (items != null)
			{
				// Example with 26 items and 5 cells per row: row 5 gets start 25 and end 30, which
				// is clamped to 26, so it holds the last character alone. Row 6 has start 30, gets
				// no setItem call and keeps whatever it held before.
				int start = i * row.getChildCount();

				if (length > start)
				{
					int end = (i + 1) * row.getChildCount();

					if (end > (items.length() - 1))
					{
						end = length;
					}

					row.setItem(items.substring(start, end));
				}
			}

			row.layout(left, top, right, top + rowHeight);

			top += rowHeight;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);

		// Row height is recomputed only when the width changes. setItems resets lastWidth to 0,
		// which forces the recomputation.
		if (lastWidth == width)
		{
			setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight());
		}
		else
		{
			lastWidth = width;
			// Rows are a fixed sixth of the height spec size whatever the row count. For example,
			// 600 px gives 100 px rows.
			rowHeight = height / 6;

			setMeasuredDimension(width, height);
		}
	}

	public void setItems(String itemsValue)
	{
		items = itemsValue;
		lastWidth = 0;
		// The rows take their chunks in onLayout, so a new layout pass is needed.
		requestLayout();
		invalidate();
	}

	public void setOnItemClickListener(OnAlphaClickListener clickListener)
	{
		listener = clickListener;
	}

	public interface OnAlphaClickListener
	{
		public void onClickAlpha(String alpha);
	}

	private final Paint dividerPaint = new Paint();
	private String items = null;
	private OnAlphaClickListener listener;
	private int rowHeight = 0;
	private int lastWidth;

}

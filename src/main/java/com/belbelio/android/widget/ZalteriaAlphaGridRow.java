/*
 * A horizontal row that splits its width evenly among its child cells and maps the row's item
 * string onto them, one character per cell in child order. On each draw pass, cell i gets
 * character i upper-cased as its shown value and the original character as its tag. Cells past the
 * end of the string are blanked. A click on a cell forwards that tag to the OnLetterClickListener.
 * setItem only stores the string, so the cells take it on the next draw.
 */
package com.belbelio.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

/**
 * A single row of equal-width letter cells; every child must be a ZalteriaAlphaTextView, and each
 * cell reports the letter kept in its tag.
 */
public class ZalteriaAlphaGridRow extends ViewGroup implements View.OnClickListener
{
	public ZalteriaAlphaGridRow(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public void addView(View child, int index, LayoutParams params)
	{
		// The row registers itself as each child's click listener, so onClick receives every cell
		// click.
		child.setOnClickListener(this);

		((ZalteriaTextView) child).setGravity(Gravity.CENTER);

		super.addView(child, index, params);
	}

	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		super.dispatchDraw(canvas);

		final int childCount = getChildCount();

		for (int i = 0; i < childCount; i++)
		{
			ZalteriaAlphaTextView alphaTextView = (ZalteriaAlphaTextView) getChildAt(i);

			// Cells past the end of the item string are cleared, with no value and no tag.
			if (items != null && items.length() > i)
			{
				String value = String.valueOf(items.charAt(i));

				alphaTextView.setValue(value.toUpperCase());
				alphaTextView.setTag(value);
			}
			else
			{
				alphaTextView.setValue("");
				alphaTextView.setTag(null);
			}
		}
	}

	@Override
	public void onClick(View view)
	{
		// Blanked cells carry a null tag, so clicks on them are dropped.
		if (listeners != null && view.getTag() != null)
		{
			listeners.onLetterClick((String) view.getTag());
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		int childHeight = b - t;

		final int width = r - l;
		final int count = getChildCount();
		final int leftPaddings = 0;

		for (int i = 0; i < count; i++)
		{
			final ZalteriaAlphaTextView child = (ZalteriaAlphaTextView) getChildAt(i);

			// The integer edges i*width/count keep the cells next to each other and filling the
			// width exactly. For example, width 100 with 3 cells gives edges 0, 33, 66 and 100, so
			// the widths are 33, 33 and 34.
			child.layout(leftPaddings + i * width / count, 0, leftPaddings + (i + 1) * width / count, childHeight);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
		int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);

		int width = measuredWidth;

		final int count = getChildCount();

		for (int i = 0; i < count; i++)
		{
			final View child = getChildAt(i);

			// This uses the same edge formula as onLayout, so each measured width matches the
			// cell's laid-out width.
			int measuredChildWidth = (i + 1) * width / count - (i + 0) * width / count;

			// The height size itself is passed as the height spec
			child.measure(MeasureSpec.makeMeasureSpec(measuredChildWidth, MeasureSpec.EXACTLY), measuredHeight);
		}

		setMeasuredDimension(measuredWidth, measuredHeight);
	}

	public void setItem(String value)
	{
		items = value;
	}

	public void setListener(OnLetterClickListener listener)
	{
		listeners = listener;
	}

	private String items = new String();
	private OnLetterClickListener listeners;

	public interface OnLetterClickListener
	{
		public void onLetterClick(String letter);
	}

}

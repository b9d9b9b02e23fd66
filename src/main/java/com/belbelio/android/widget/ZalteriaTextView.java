/*
 * A TextView whose constructors each pass the view and the style of its current typeface to
 * FontManager.applyStyle, or -1 when no typeface is set.
 */
package com.belbelio.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.belbelio.android.util.FontManager;

public class ZalteriaTextView extends TextView
{

	public ZalteriaTextView(Context context)
	{
		super(context);
		applyTypeface();
	}

	public ZalteriaTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		applyTypeface();
	}

	public ZalteriaTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		applyTypeface();
	}

	private void applyTypeface()
	{
		int style = -1;
		try
		{
			// getTypeface() returns null when no typeface is set, and calling getStyle on null
			// throws, which the catch below absorbs.
			style = getTypeface().getStyle();
		}
		catch (NullPointerException ne)
		{
			/* no typeface set yet; keep -1 as the style */
		}
		FontManager.applyStyle(this, style);

	}
}

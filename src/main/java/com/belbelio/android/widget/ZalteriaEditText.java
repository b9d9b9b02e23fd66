/*
 * An EditText that reads its style from the typeface it was given, or NORMAL when there is none,
 * and passes it to FontManager.applyStyle from every constructor.
 */
package com.belbelio.android.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

import com.belbelio.android.util.FontManager;

public class ZalteriaEditText extends EditText
{
	public ZalteriaEditText(Context context)
	{
		super(context);
		initTypeface();
	}

	public ZalteriaEditText(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initTypeface();
	}

	public ZalteriaEditText(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initTypeface();
	}
	
	private void initTypeface()
	{
		int style = Typeface.NORMAL;

		try
		{
			// A null typeface makes this call throw, and the catch below then leaves the style at
			// NORMAL.
			style = getTypeface().getStyle();
		}
		catch (NullPointerException me)
		{
			// No typeface set; keep the normal style
		}

		FontManager.applyStyle(this, style);
	}

}

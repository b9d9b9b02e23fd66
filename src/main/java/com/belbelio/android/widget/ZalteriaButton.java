/*
 * A Button that reads its style from the typeface it was given, or NORMAL when there is none, and
 * passes it to FontManager.applyStyle from every constructor. setBackground routes to
 * setBackgroundDrawable below Jelly Bean and to the platform setBackground from Jelly Bean on.
 */
package com.belbelio.android.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.Button;

import com.belbelio.android.util.FontManager;

public class ZalteriaButton extends Button
{
	public ZalteriaButton(Context context)
	{
		super(context);
		initTypeface();
	}

	public ZalteriaButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initTypeface();
	}

	public ZalteriaButton(Context context, AttributeSet attrs, int defStyle)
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
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public void setBackground(Drawable drawable)
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
		{
			super.setBackgroundDrawable(drawable);
		}
		else
		{
			super.setBackground(drawable);
		}
	}
}

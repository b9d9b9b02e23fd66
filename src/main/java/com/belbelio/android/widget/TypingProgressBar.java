/*
 * A ProgressBar whose indeterminate drawable is replaced by one made by
 * BouncingCirclesDrawable.DrawableFactory, in the three-argument constructor that the other two
 * delegate to, with the platform progressBarStyle as the default style.
 */
package com.belbelio.android.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Custom progressbar which uses {@link BouncingCirclesDrawable} for indeterminate drawable.
 */
public class TypingProgressBar extends ProgressBar {

	public TypingProgressBar(Context context) {
		this(context, null);
	}

	public TypingProgressBar(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.progressBarStyle);
	}

	public TypingProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		Drawable drawable = createIndeterminateDrawable(context);
		// If the factory returns null, the indeterminate drawable that comes from the style is
		// kept.
		if (drawable != null) {
			setIndeterminateDrawable(drawable);
		}
	}

	private Drawable createIndeterminateDrawable(Context context) {
		return new BouncingCirclesDrawable.DrawableFactory().createDrawable();
	}
}

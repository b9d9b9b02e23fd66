/*
 * Returns from getThumb the same drawable last passed to setThumb, which still hands it on to
 * SeekBar; the field stays null until setThumb runs.
 */
package com.belbelio.android.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class ZalteriaSeekBar extends SeekBar {

	Drawable thumb;

	public ZalteriaSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ZalteriaSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ZalteriaSeekBar(Context context) {
		super(context);
	}

	@Override
	public Drawable getThumb() {
		return thumb;
	}

	@Override
	public void setThumb(Drawable thumb) {
		super.setThumb(thumb);
		this.thumb = thumb;
	}
}

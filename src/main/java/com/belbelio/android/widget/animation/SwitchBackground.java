/*
 * Builds a switch background as a state list. A tick bitmap recolored with the theme base color
 * covers the disabled and unchecked states, and a fixed drawable covers the checked and selected
 * states. StateListDrawable uses the first entry that matches, in the order entries were added, so
 * a disabled switch shows the tinted bitmap even when it is checked.
 */
package com.belbelio.android.widget.animation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import com.callator.android.R;
import com.belbelio.android.util.AppUtils;
import com.belbelio.android.util.ThemeUtils;

public class SwitchBackground
{

	private Context context;


	public SwitchBackground(Context context)
	{
		this.context = context;
	}


	private Drawable createTintedBitmapDrawable()
	{
		Bitmap src_bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.switchbg_tick_wt);
		// The tick is copied into a new ARGB_8888 bitmap so it can be drawn on without touching
		// the decoded source.
		Bitmap dest_bitmap = Bitmap.createBitmap(src_bitmap.getWidth(), src_bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(dest_bitmap);
		canvas.drawBitmap(src_bitmap, 0, 0, null);
		// SRC_IN keeps the base color only where the tick has alpha, so the shape keeps its
		// outline and takes the theme color.
		canvas.drawColor(ThemeUtils.getBaseColor(), PorterDuff.Mode.SRC_IN);

		return new BitmapDrawable(context.getResources(), dest_bitmap).mutate();
	}


	public Drawable createStateDrawable()
	{
		StateListDrawable state_list = new StateListDrawable();
		// Each call to createTintedBitmapDrawable decodes and tints its own bitmap, so the
		// disabled and unchecked entries do not share one.
		state_list.addState(new int[] { -android.R.attr.state_enabled }, createTintedBitmapDrawable());
		state_list.addState(new int[] { android.R.attr.state_checked }, AppUtils.getAppResources().getDrawable(R.drawable.switchbg));
		state_list.addState(new int[] { -android.R.attr.state_checked }, createTintedBitmapDrawable());
		state_list.addState(new int[] { android.R.attr.state_selected }, AppUtils.getAppResources().getDrawable(R.drawable.switchbg));
		return state_list;
	}

}

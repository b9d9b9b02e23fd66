/*
 * Shows a list of theme colors, each row with a rounded swatch, the theme's name and a check mark
 * on the row whose color matches the current base color, and applies a theme when a row is tapped.
 * Names and colors come from two resource arrays indexed by the same position, so theme_colors
 * must be at least as long as theme_names. getView draws the swatch through createRoundRect and
 * getDarkerShade and attaches a click listener. That listener applies the theme, reads back the
 * new base color, reports it to the OnColorChangeListener and redraws the list so the check mark
 * moves.
 */
package com.belbelio.android.ui.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.callator.android.R;
import com.belbelio.android.util.AppUtils;
import com.belbelio.android.util.ThemeUtils;
import com.belbelio.android.util.ThemeUtils.ThemeName;
import com.belbelio.android.widget.ZalteriaTextView;

public class ThemeColorChangeAdapter extends BaseAdapter
{
	public interface OnColorChangeListener
	{
		/**
		 * Receives the theme's new base color after a change, not the tapped row position.
		 */
		public void onUpdated(int select);
	}

	private String[]				colorList;
	private int[]					colorListColors;
	private RectF					mRect;
	private int						mCurrentThemeColor;
	private Paint					borderPaint;
	private static final float		SHADE_FACTOR			= 0.9f;
	private OnColorChangeListener	mOnColorChangeListener	= null;
	private LayoutInflater			mLayoutInflator;
	private Activity				mActivity;

	public class ViewHolder
	{
		ImageView		colorImage, checkMark;
		ZalteriaTextView	colorName;
	}

	public ThemeColorChangeAdapter(Activity mActivity, OnColorChangeListener mOnColorChangeListener)
	{
		this.colorList = AppUtils.getAppResources().getStringArray(R.array.theme_names);
		this.colorListColors = AppUtils.getAppResources().getIntArray(R.array.theme_colors);
		this.mRect = new RectF();
		this.mCurrentThemeColor = 0;
		this.mOnColorChangeListener = mOnColorChangeListener;
		this.mActivity = mActivity;
		this.mLayoutInflator = LayoutInflater.from(mActivity);
		// Rows whose color equals this value get the check mark; it is read again after each
		// applied theme.
		this.mCurrentThemeColor = ThemeUtils.getBaseColor();
	}

	private Bitmap createRoundRect(int color)
	{
		// Each call makes a new 48dp square bitmap holding a filled rounded rectangle with a 25 px
		// corner radius; the rect field is reused between calls while the paint is recreated each
		// time.
		borderPaint = new Paint();
		borderPaint.setAntiAlias(true);

		borderPaint.setColor(getDarkerShade(color));
		borderPaint.setStyle(Paint.Style.FILL);
		int size = (int) AppUtils.dpToPx(48);
		Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

		Canvas c = new Canvas(b);
		mRect.set(0, 0, size, size);
		c.drawRoundRect(mRect, 25, 25, borderPaint);
		return b;
	}

	private int getDarkerShade(int color)
	{
		// Scales each channel by 0.9 and truncates, and the result is fully opaque, e.g. red 255
		// becomes 229 and 200 becomes 180.
		return Color.rgb((int) (SHADE_FACTOR * Color.red(color)), (int) (SHADE_FACTOR * Color.green(color)), (int) (SHADE_FACTOR * Color.blue(color)));
	}

	@Override
	public int getCount()
	{
		return colorList.length;
	}

	@Override
	public Object getItem(int position)
	{
		return colorList[position];
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		// This fresh holder is kept only for a newly inflated view; recycled views use the one
		// stored in their tag.
		ViewHolder holder = new ViewHolder();
		if (convertView == null)
		{
			convertView = mLayoutInflator.inflate(R.layout.color_theme_list_row, null);
			holder.colorImage = (ImageView) convertView.findViewById(R.id.img_theme_color);
			holder.checkMark = (ImageView) convertView.findViewById(R.id.img_checkmark);
			holder.colorName = (ZalteriaTextView) convertView.findViewById(R.id.tv_theme_name);
			convertView.setTag(holder);
		}
		else
			holder = (ViewHolder) convertView.getTag();

		AppUtils.setBackgroundCompat(holder.colorImage,
				new BitmapDrawable(mActivity.getResources(), createRoundRect(colorListColors[position])));
		holder.colorName.setText(colorList[position]);
		if (mCurrentThemeColor == colorListColors[position])
		{
			holder.checkMark.setVisibility(View.VISIBLE);

			Drawable checkMark = ThemeUtils.getTintedDrawable(R.drawable.check_mark_wt, colorListColors[position]);
			holder.checkMark.setImageDrawable(checkMark);
		}
		else
			holder.checkMark.setVisibility(View.GONE);

		// A new listener replaces the old one on every bind, so a recycled row applies its current
		// position rather than the one it was first built for.
		convertView.setOnClickListener(new OnItemClickListener(position));
		return convertView;
	}

	class OnItemClickListener implements View.OnClickListener
	{
		private int	mPosition;

		OnItemClickListener(int position)
		{
			mPosition = position;
		}

		@Override
		public void onClick(View arg0)
		{
			// Only the first nine rows map to a theme; taps on later rows change nothing and fire
			// no callback. The listener must be non-null since it is called without a check.
			if (mPosition < 9)
			{
				switch (mPosition)
				{
					case 0:
						ThemeUtils.applyTheme(ThemeName.PERSIAN_GREEN, mActivity);
						break;
					case 1:
						ThemeUtils.applyTheme(ThemeName.PURPUREUS, mActivity);
						break;
					case 2:
						ThemeUtils.applyTheme(ThemeName.PAYNES_GRAY, mActivity);
						break;
					case 3:
						ThemeUtils.applyTheme(ThemeName.FANDANGO_PINK, mActivity);
						break;
					case 4:
						ThemeUtils.applyTheme(ThemeName.DEEP_CARROT_ORANGE, mActivity);
						break;
					case 5:
						ThemeUtils.applyTheme(ThemeName.CERULEAN_BLUE, mActivity);
						break;
					case 6:
						ThemeUtils.applyTheme(ThemeName.VERMILION_RED, mActivity);
						break;
					case 7:
						ThemeUtils.applyTheme(ThemeName.SHAMROCK_GREEN, mActivity);
						break;
					case 8:
						ThemeUtils.applyTheme(ThemeName.SELECTIVE_YELLOW, mActivity);
						break;
				}
				mCurrentThemeColor =ThemeUtils.getBaseColor();
				mOnColorChangeListener.onUpdated(mCurrentThemeColor);
				notifyDataSetChanged();
			}
		}
	}
}

/*
 * Builds rounded-rectangle drawables from a fill color, a corner radius and a choice of which
 * corners to round. The setters change the builder's color, radius, corners, gradient colors and
 * alpha, and each create method reads those values when it is called, so a setter affects only the
 * create calls made after it. createLayerDrawable stacks a solid filled shape under a translucent
 * top-to-bottom gradient, and both layers are cut with radii from getCornerRadii.
 */
package com.belbelio.android.widget.animation;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;

import com.callator.android.R;
import com.belbelio.android.util.AppUtils;
import com.belbelio.android.util.ThemeUtils;

/**
 * The constructors are protected, so instances come from subclasses or from this package.
 */
public class RoundCornerDrawable {

	static public enum Corners {
		ALL,
		LEFT,
		RIGHT,
		TOP,
		BOTTOM,
		TOP_LEFT,
		TOP_RIGHT,
		BOTTOM_RIGHT,
		BOTTOM_LEFT,
		NONE
	}


	private Context context;
	private int color;
	private int[] gradientColors = null;
	/**
	 * Radius in pixels. Both constructors overwrite this default with the dimension resource, so 5
	 * never reaches a create call.
	 */
	private int cornerRadius = 5;
	/**
	 * Alpha for the gradient layer only, on the 0–255 scale of Drawable.setAlpha, so 50 leaves the
	 * gradient mostly transparent over the solid shape.
	 */
	private int alpha = 50;
	private Corners corners;


	protected RoundCornerDrawable(int color, Context context) {
		this.color = color;
		this.context = context;
		cornerRadius = AppUtils.getAppResources().getDimensionPixelSize(
				R.dimen.default_cornor_radius);
		// By default all four corners are rounded.
		corners = Corners.ALL;
	}

	protected RoundCornerDrawable(Context context) {
		// The fill color defaults to the theme's base color.
		this(ThemeUtils.getBaseColor(), context);
	}


	public Drawable createLayerDrawable() {
		// Layers draw in array order, so the gradient is painted over the solid shape.
		Drawable drawables[] = { createShapeDrawable(), createGradientDrawable() };
		return new LayerDrawable(drawables);
	}


	public void setColor(int color) {
		this.color = color;
	}


	public void setCorners(Corners corners) {
		this.corners = corners;
	}


	public void setGradientColors(int[] colors) {
		this.gradientColors = colors;
	}


	public Drawable createShapeDrawable() {
		float[] r = getCornerRadii(corners);
		// Null inset and inner radii give a solid rounded rectangle with no hole cut out.
		RoundRectShape rr = new RoundRectShape(r, null, null);
		ShapeDrawable drawable = new ShapeDrawable(rr);
		drawable.getPaint().setColor(this.color);
		drawable.getPaint().setStyle(Paint.Style.FILL);
		drawable.getPaint().setAntiAlias(true);
		drawable.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG);
		return drawable;
	}


	public void setCornerRadius(int radius) {
		this.cornerRadius = radius;
	}


	// Radii come in x/y pairs: top-left, top-right, bottom-right, bottom-left
	public float[] getCornerRadii(Corners corners) {
		// Each call builds a new array. For example, with cornerRadius 8 and BOTTOM the result is
		// {0,0,0,0,8,8,8,8}, which rounds only the bottom-right and bottom-left corners.
		float[] radii;
		switch (corners) {

			case LEFT:
				radii = new float[] { cornerRadius, cornerRadius,
						0, 0,
						0, 0,
						cornerRadius, cornerRadius };
				break;
			case RIGHT:
				radii = new float[] { 0, 0,
						cornerRadius, cornerRadius,
						cornerRadius, cornerRadius,
						0, 0 };
				break;
			case TOP:
				radii = new float[] { cornerRadius, cornerRadius,
						cornerRadius, cornerRadius,
						0, 0,
						0, 0 };
				break;
			case BOTTOM:
				radii = new float[] { 0, 0,
						0, 0,
						cornerRadius, cornerRadius,
						cornerRadius, cornerRadius };
				break;

			case TOP_LEFT:
				radii = new float[] { cornerRadius, cornerRadius,
						0, 0,
						0, 0,
						0, 0 };
				break;
			case TOP_RIGHT:
				radii = new float[] { 0, 0,
						cornerRadius, cornerRadius,
						0, 0,
						0, 0 };
				break;
			case BOTTOM_RIGHT:
				radii = new float[] { 0, 0,
						0, 0,
						cornerRadius, cornerRadius,
						0, 0 };
				break;
			case BOTTOM_LEFT:
				radii = new float[] { 0, 0,
						0, 0,
						0, 0,
						cornerRadius, cornerRadius };
				break;

			case NONE:
				radii = new float[] { 0, 0,
						0, 0,
						0, 0,
						0, 0 };
				break;

			// ALL reaches this branch and rounds every corner. A null argument throws
			// NullPointerException at the switch.
			default:
				radii = new float[] { cornerRadius, cornerRadius,
						cornerRadius, cornerRadius,
						cornerRadius, cornerRadius,
						cornerRadius, cornerRadius, };
				break;

		}
		return radii;
	}


	public Drawable createGradientDrawable() {
		GradientDrawable gdDefault;
		// Without custom colors the gradient runs from fully transparent black at the top to
		// opaque white at the bottom, and alpha then dims it further.
		if (gradientColors == null) {
			gdDefault = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0x00000000, 0xffffffff });
		} else
			gdDefault = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColors);

		// The gradient uses the same radii as the shape layer, so it stays inside the rounded
		// outline.
		gdDefault.setCornerRadii(getCornerRadii(corners));
		gdDefault.setAlpha(alpha);
		return gdDefault;
	}


	public void setAlpha(int alpha) {
		this.alpha = alpha;
	}

}

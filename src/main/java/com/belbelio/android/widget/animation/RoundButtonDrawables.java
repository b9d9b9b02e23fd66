/*
 * Produces rounded button backgrounds as StateListDrawables, with the rounded corners chosen by
 * mCorners. The constructors fix the radius from resources, and the color either from the theme or
 * from the caller. A corner setter must run before getButtonDrawable or getPlainButtonDrawable,
 * because each private factory reads mCorners when it builds a new RoundCornerDrawable. The two
 * getters share the disabled and pressed entries and differ only in the enabled fallback: a
 * gradient layer or a plain shape.
 */
package com.belbelio.android.widget.animation;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import com.callator.android.R;
import com.belbelio.android.util.AppUtils;
import com.belbelio.android.util.ThemeUtils;

public class RoundButtonDrawables {

    private Context mContext;
    /**
     * Both constructors overwrite this value before any drawable is built.
     */
    private int radius = 3;
    private int color = 0xffffffff;
    /**
     * Defaults to ALL, so without a setter call every corner is rounded.
     */
    private RoundCornerDrawable.Corners mCorners = RoundCornerDrawable.Corners.ALL;

    public RoundButtonDrawables(Context context) {
        mContext = context;
        this.radius = AppUtils.getAppResources().getDimensionPixelSize(R.dimen.default_cornor_radius);
        this.color = ThemeUtils.getBaseColor();
    }

    public RoundButtonDrawables(Context context, int color) {
        mContext = context;
        this.radius = AppUtils.getAppResources().getDimensionPixelSize(R.dimen.default_cornor_radius);
        this.color = color;
    }

    /**
     * Used for the disabled state; it takes a fixed gray resource color and ignores the color
     * field, so disabled buttons look the same whatever color was passed in.
     */
    private Drawable createNormalDrawable() {
        final RoundCornerDrawable roundCornerDrawable = new RoundCornerDrawable(mContext);
        roundCornerDrawable.setCornerRadius(radius);
        roundCornerDrawable.setColor(AppUtils.getAppResources().getColor(R.color.color_d2d2d2));
        roundCornerDrawable.setCorners(mCorners);
        roundCornerDrawable.setGradientColors(new int[]{0x00000000, AppUtils.getAppResources().getColor(R.color.color_18000000)});
        return roundCornerDrawable.createLayerDrawable();
    }

    private Drawable createPressedDrawable() {
        final RoundCornerDrawable roundCornerDrawable = new RoundCornerDrawable(mContext);
        roundCornerDrawable.setCornerRadius(radius);
        roundCornerDrawable.setColor(color);
        roundCornerDrawable.setCorners(mCorners);
        // Both stops share one color, which darkens the pressed face evenly, whereas the focused
        // version starts from a fully transparent stop.
        roundCornerDrawable.setGradientColors(new int[]{AppUtils.getAppResources().getColor(R.color.color_18000000), AppUtils.getAppResources().getColor(R.color.color_18000000)});
        roundCornerDrawable.setAlpha(50);
        return roundCornerDrawable.createLayerDrawable();
    }

    private Drawable createFocusedDrawable() {
        final RoundCornerDrawable roundCornerDrawable = new RoundCornerDrawable(mContext);
        roundCornerDrawable.setCornerRadius(radius);
        roundCornerDrawable.setColor(color);
        roundCornerDrawable.setCorners(mCorners);
        roundCornerDrawable.setGradientColors(new int[]{0x00000000, AppUtils.getAppResources().getColor(R.color.color_18000000)});
        roundCornerDrawable.setAlpha(50);
        return roundCornerDrawable.createLayerDrawable();
    }

    /**
     * Has no gradient or alpha and returns a shape rather than a layer drawable, giving a flat
     * fill in the color field.
     */
    private Drawable createPlainDrawable() {
        final RoundCornerDrawable roundCornerDrawable = new RoundCornerDrawable(mContext);
        roundCornerDrawable.setCornerRadius(radius);
        roundCornerDrawable.setColor(color);
        roundCornerDrawable.setCorners(mCorners);
        return roundCornerDrawable.createShapeDrawable();
    }

    /**
     * The setters only change the field; drawables already returned keep the corners they were
     * built with.
     */
    public void setBottomCorners() {
        mCorners = RoundCornerDrawable.Corners.BOTTOM;
    }

    public void setRightCorners() {
        mCorners = RoundCornerDrawable.Corners.RIGHT;
    }

    public void setLeftCorners() {
        mCorners = RoundCornerDrawable.Corners.LEFT;
    }

    public void setNoCorners() {
        mCorners = RoundCornerDrawable.Corners.NONE;
    }

    public void setBottomRightCorners() {
        mCorners = RoundCornerDrawable.Corners.BOTTOM_RIGHT;
    }

    public void setBottomLeftCorners() {
        mCorners = RoundCornerDrawable.Corners.BOTTOM_LEFT;
    }

    public Drawable getButtonDrawable() {
        // The first matching entry wins, so the order is disabled first, then three focus and
        // press combinations that all take the pressed look, then any remaining enabled state.
        // Example: an enabled button that is focused but not pressed matches the second entry and
        // never reaches the last one.
        final StateListDrawable sld = new StateListDrawable();
        sld.addState(new int[]{-android.R.attr.state_enabled}, createNormalDrawable());
        sld.addState(new int[]{android.R.attr.state_focused, -android.R.attr.state_pressed}, createPressedDrawable());
        sld.addState(new int[]{android.R.attr.state_focused, android.R.attr.state_pressed}, createPressedDrawable());
        sld.addState(new int[]{-android.R.attr.state_focused, android.R.attr.state_pressed}, createPressedDrawable());
        sld.addState(new int[]{android.R.attr.state_enabled}, createFocusedDrawable());
        return sld;
    }

    /**
     * Same state order as getButtonDrawable, but the enabled fallback is the flat shape from
     * createPlainDrawable.
     */
    public Drawable getPlainButtonDrawable() {
        final StateListDrawable sld = new StateListDrawable();
        sld.addState(new int[]{-android.R.attr.state_enabled}, createNormalDrawable());
        sld.addState(new int[]{android.R.attr.state_focused, -android.R.attr.state_pressed}, createPressedDrawable());
        sld.addState(new int[]{android.R.attr.state_focused, android.R.attr.state_pressed}, createPressedDrawable());
        sld.addState(new int[]{-android.R.attr.state_focused, android.R.attr.state_pressed}, createPressedDrawable());
        sld.addState(new int[]{android.R.attr.state_enabled}, createPlainDrawable());
        return sld;
    }
}

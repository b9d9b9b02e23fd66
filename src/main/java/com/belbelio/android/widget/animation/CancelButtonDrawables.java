/*
 * Builds state-dependent backgrounds for a cancel button that is rounded only at the bottom-right
 * corner. The constructor reads the corner radius from resources and the color from the theme.
 * Each private factory then configures a fresh RoundCornerDrawable with these values and turns it
 * into a shape or layer drawable. getCancelButtonDrawable combines those factories into a
 * StateListDrawable, while getRoundedButtonDrawable hands the work to RoundButtonDrawables with
 * bottom-right corners.
 */
package com.belbelio.android.widget.animation;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import com.callator.android.R;
import com.belbelio.android.util.AppUtils;
import com.belbelio.android.util.ThemeUtils;

public class CancelButtonDrawables {

    /**
     * These initial values are always overwritten in the constructor, so only the resource radius
     * and theme color reach the drawables.
     */
    private int radius = 3;
    private int color = 0xffffffff;
    private Context mContext;

    public CancelButtonDrawables(Context context) {
        this.mContext = context;
        this.radius = AppUtils.getAppResources().getDimensionPixelSize(R.dimen.default_cornor_radius);
        this.color = ThemeUtils.getBaseColor();
    }

    /**
     * Used for the disabled state; it fills with a fixed cancel-button resource color rather than
     * the theme color, so it does not follow the theme.
     */
    private Drawable createCancelBaseDrawable() {
        final RoundCornerDrawable roundCornerDrawable = new RoundCornerDrawable(mContext);
        roundCornerDrawable.setCornerRadius(radius);
        roundCornerDrawable.setColor(AppUtils.getAppResources().getColor(R.color.cancel_button_color));
        roundCornerDrawable.setCorners(RoundCornerDrawable.Corners.BOTTOM_RIGHT);
        return roundCornerDrawable.createShapeDrawable();
    }

    private Drawable createCancelPressedDrawable() {
        final RoundCornerDrawable roundCornerDrawable = new RoundCornerDrawable(mContext);
        roundCornerDrawable.setCornerRadius(radius);
        roundCornerDrawable.setColor(color);
        roundCornerDrawable.setCorners(RoundCornerDrawable.Corners.BOTTOM_RIGHT);
        // Both gradient stops share one color, so the overlay is even across the face, unlike the
        // focused drawable whose gradient starts from a transparent stop.
        roundCornerDrawable.setGradientColors(
                new int[]{AppUtils.getAppResources().getColor(R.color.color_05ffffff), AppUtils.getAppResources().getColor(R.color.color_05ffffff)});
        roundCornerDrawable.setAlpha(50);
        return roundCornerDrawable.createLayerDrawable();
    }

    private Drawable createCancelFocusedDrawable() {
        final RoundCornerDrawable roundCornerDrawable = new RoundCornerDrawable(mContext);
        roundCornerDrawable.setCornerRadius(radius);
        roundCornerDrawable.setColor(color);
        roundCornerDrawable.setCorners(RoundCornerDrawable.Corners.BOTTOM_RIGHT);
        roundCornerDrawable.setGradientColors(new int[]{0x00000000, AppUtils.getAppResources().getColor(R.color.color_05ffffff)});
        roundCornerDrawable.setAlpha(50);
        return roundCornerDrawable.createLayerDrawable();
    }


    /**
     * Does not use this class's radius or color fields; RoundButtonDrawables reads its own from
     * resources and the theme, so only the corner choice is set here.
     */
    public Drawable getRoundedButtonDrawable() {
        RoundButtonDrawables roundButtonDrawables = new RoundButtonDrawables(mContext);
        roundButtonDrawables.setBottomRightCorners();
        return roundButtonDrawables.getButtonDrawable();
    }

    @Deprecated
    public Drawable getCancelButtonDrawable() {
        // StateListDrawable uses the first entry whose states match, so the order matters.
        // Example: an enabled, unfocused, pressed button fails the first three entries and matches
        // the fourth. Each pressed entry gets its own drawable instance.
        final StateListDrawable sld = new StateListDrawable();
        sld.addState(new int[]{-android.R.attr.state_enabled}, createCancelBaseDrawable());
        sld.addState(new int[]{android.R.attr.state_focused, -android.R.attr.state_pressed}, createCancelPressedDrawable());
        sld.addState(new int[]{android.R.attr.state_focused, android.R.attr.state_pressed}, createCancelPressedDrawable());
        sld.addState(new int[]{-android.R.attr.state_focused, android.R.attr.state_pressed}, createCancelPressedDrawable());
        sld.addState(new int[]{android.R.attr.state_enabled}, createCancelFocusedDrawable());
        return sld;
    }
}

/*
 * Builds a checkbox drawable whose checked image is tinted with the theme base color at runtime.
 * createCheckboxDrawable puts the tinted bitmap under the checked state, and the gray unchecked
 * resource under both the unchecked state and the fallback.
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
import com.belbelio.android.util.ThemeUtils;

public class CheckBoxDrawables {

    private Context mContext;

    public CheckBoxDrawables(Context context) {
        mContext = context;
    }

    private Drawable createCheckedDrawable() {
        Bitmap checkedDrawable = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.green_checked_checkbox_wt);
        Bitmap colorBitmap = Bitmap.createBitmap(checkedDrawable.getWidth(), checkedDrawable.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(colorBitmap);
        canvas.drawBitmap(checkedDrawable, 0, 0, null);
        // SRC_IN keeps the color only where the icon already has pixels, so the icon's shape and
        // alpha survive while its colors become the base color.
        canvas.drawColor(ThemeUtils.getBaseColor(), PorterDuff.Mode.SRC_IN);

        BitmapDrawable returnDrawable = new BitmapDrawable(mContext.getResources(), colorBitmap);
        return returnDrawable.mutate();
    }

    public Drawable createCheckboxDrawable() {
        StateListDrawable sld = new StateListDrawable();
        sld.addState(new int[]{-android.R.attr.state_checked},
                mContext.getResources().getDrawable(R.drawable.gray_uncheck_checkbox));
        sld.addState(new int[]{android.R.attr.state_checked},
                createCheckedDrawable());
        // An empty state set matches any state, so it must stay last or it would hide the entries
        // after it.
        sld.addState(new int[]{},
                mContext.getResources().getDrawable(R.drawable.gray_uncheck_checkbox));
        return sld;
    }
}

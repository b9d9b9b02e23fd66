/*
 * Builds the send button's state drawable: a disabled resource for the disabled state and a
 * composite icon for the other states. createSendIconDrawable tints one bitmap with the theme base
 * color and then draws a second bitmap over it. It is called once per state entry, so each state
 * holds its own bitmap.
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

public class SendButtonDrawables {

    private Context mContext;

    public SendButtonDrawables(Context context) {
        mContext = context;
    }

    private Drawable createSendIconDrawable() {
        Bitmap whiteBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.msg_send_btn_enable_wt);
        Bitmap blackBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.msg_send_btn_enable_tr);

        // Tint the white icon with the base color, then draw the second icon on top
        Bitmap returnBitmap = Bitmap.createBitmap(whiteBitmap.getWidth(), whiteBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnBitmap);
        canvas.drawBitmap(whiteBitmap, 0, 0, null);
        canvas.drawColor(ThemeUtils.getBaseColor(), PorterDuff.Mode.SRC_IN);
        // Drawn after the tint, so the SRC_IN pass does not recolor this layer.
        canvas.drawBitmap(blackBitmap, 0, 0, null);


        BitmapDrawable returnDrawable = new BitmapDrawable(mContext.getResources(), returnBitmap);
        return returnDrawable.mutate();
    }

    public Drawable getSendButtonDrawable() {
        StateListDrawable sld = new StateListDrawable();
        // The disabled entry must come first. Otherwise a disabled button that is focused but not
        // pressed would match the next entry and show the active icon.
        sld.addState(new int[]{-android.R.attr.state_enabled},
                mContext.getResources().getDrawable(R.drawable.msg_send_btn_disable));
        sld.addState(new int[]{android.R.attr.state_focused, -android.R.attr.state_pressed},
                createSendIconDrawable());
        sld.addState(new int[]{android.R.attr.state_focused, android.R.attr.state_pressed},
                createSendIconDrawable());
        sld.addState(new int[]{-android.R.attr.state_focused, android.R.attr.state_pressed},
                createSendIconDrawable());
        sld.addState(new int[]{android.R.attr.state_enabled},
                createSendIconDrawable());
        return sld;
    }
}

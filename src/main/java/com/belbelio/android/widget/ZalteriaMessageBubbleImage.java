/*
 * Draws an ImageView's content clipped to a rounded rectangle whose top-left corner is square for
 * Others and top-right for Self, and strokes a dashed outline over it when self-destruct is set.
 * The two setters only store state and request a redraw. onDraw rebuilds the clip path from the
 * current size on every pass, so size changes need no extra handling.
 */
package com.belbelio.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.belbelio.android.util.AppUtils;
import com.zalteria.sdk.android.ZKMessage;

/**
 * The picture inside a chat bubble (image or video preview, location snapshot), drawn with
 * rounded corners except the top corner on the sender's side, where the bubble's arrow sits. A
 * self-destructing message gets a dashed red outline.
 */
public class ZalteriaMessageBubbleImage extends ImageView {

    /**
     * The colour CreateMsgView uses for the self-destruct indicator.
     */
    private static final int SELF_DESTRUCT_COLOR = 0xFFE13A20;

    /**
     * Both are reused on every draw to avoid allocating, and onDraw overwrites them from scratch
     * before each use.
     */
    private final Path mClipPath = new Path();
    private final RectF mRect = new RectF();
    private final Paint mOutlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float mCornerRadius;
    private ZKMessage.ZKMessageSenderType mSenderType = ZKMessage.ZKMessageSenderType.Self;
    private boolean mSelfDestruct = false;

    public ZalteriaMessageBubbleImage(Context context) {
        super(context);
        init();
    }

    public ZalteriaMessageBubbleImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ZalteriaMessageBubbleImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // The stroke is at least 1px so the outline stays visible on low-density screens. Dashes
        // are 3 stroke widths on and 2 off, so a 4px stroke gives 12px dashes and 8px gaps.
        mCornerRadius = AppUtils.dpToPx(8);
        float strokeWidth = Math.max(1f, AppUtils.dpToPx(2));
        mOutlinePaint.setStyle(Paint.Style.STROKE);
        mOutlinePaint.setStrokeWidth(strokeWidth);
        mOutlinePaint.setColor(SELF_DESTRUCT_COLOR);
        mOutlinePaint.setPathEffect(new DashPathEffect(new float[] { strokeWidth * 3, strokeWidth * 2 }, 0));
    }

    public void setMessageSenderType(ZKMessage.ZKMessageSenderType senderType) {
        mSenderType = senderType;
        invalidate();
    }

    public void setSelfDestruct(boolean selfDestruct) {
        // Redraws only on a real change, while setMessageSenderType redraws every time.
        if (mSelfDestruct != selfDestruct) {
            mSelfDestruct = selfDestruct;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float r = mCornerRadius;
        // Corner radii in the order top-left, top-right, bottom-right, bottom-left (x, y each).
        float topLeft = mSenderType == ZKMessage.ZKMessageSenderType.Others ? 0 : r;
        float topRight = mSenderType == ZKMessage.ZKMessageSenderType.Self ? 0 : r;
        // Any type other than Self and Others, such as System, keeps all four corners rounded.
        float[] radii = { topLeft, topLeft, topRight, topRight, r, r, r, r };
        mRect.set(0, 0, getWidth(), getHeight());
        mClipPath.reset();
        mClipPath.addRoundRect(mRect, radii, Path.Direction.CW);

        // The clip is undone by restoreToCount, so it bounds only the image and not what the view
        // draws afterwards.
        int save = canvas.save();
        canvas.clipPath(mClipPath);
        super.onDraw(canvas);
        canvas.restoreToCount(save);

        if (mSelfDestruct) {
            // A stroke is centred on its path, so insetting by half its width keeps the whole line
            // inside the view: a 4px stroke moves the edge in by 2px. mRect is reset at the next
            // draw, so the inset does not build up.
            float inset = mOutlinePaint.getStrokeWidth() / 2f;
            mRect.inset(inset, inset);
            mClipPath.reset();
            mClipPath.addRoundRect(mRect, radii, Path.Direction.CW);
            canvas.drawPath(mClipPath, mOutlinePaint);
        }
    }
}

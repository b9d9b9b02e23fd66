/*
 * Paints a chat bubble behind a LinearLayout's children: a filled, outlined rounded box with a
 * triangular arrow on the left for Others or on the right for Self, and no arrow for any other
 * type. Setting the sender type also widens the padding by the arrow width on the arrow side, so
 * children lay out inside the box. Setting self-destruct swaps the normal outline for a dashed
 * one. onDraw derives all geometry from the current size on each pass, then lets the base class
 * draw.
 */
package com.belbelio.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.callator.android.R;
import com.belbelio.android.util.AppUtils;
import com.zalteria.sdk.android.ZKMessage;

/**
 * The speech bubble around one chat message: a rounded box with an arrow on the sender's side,
 * filled in the sent-message colour for Self, white for Others, and without arrow for System
 * messages. A self-destructing message gets a dashed red outline. The children are padded so
 * they stay clear of the arrow.
 */
public class ZalteriaMessageBubbleLayout extends LinearLayout {

    /**
     * The colour CreateMsgView uses for the self-destruct indicator.
     */
    private static final int SELF_DESTRUCT_COLOR = 0xFFE13A20;

    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private final RectF mBox = new RectF();
    private int mSelfColor;
    private int mOthersColor;
    private int mStrokeColor;
    private float mCornerRadius;
    private float mArrowWidth;
    private float mArrowTop;
    private float mArrowHeight;
    /**
     * Padding as it was at construction, for example from XML. The arrow width is always added to
     * these values rather than to the current padding, so repeated sender-type changes don't
     * accumulate it.
     */
    private int mBasePaddingLeft;
    private int mBasePaddingRight;
    private ZKMessage.ZKMessageSenderType mSenderType = ZKMessage.ZKMessageSenderType.Self;
    private boolean mSelfDestruct = false;

    public ZalteriaMessageBubbleLayout(Context context) {
        super(context);
        init();
    }

    public ZalteriaMessageBubbleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ZalteriaMessageBubbleLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // A ViewGroup skips onDraw unless told otherwise.
        setWillNotDraw(false);
        // Colours and sizes are read once here, from the app's resources.
        mSelfColor = AppUtils.getAppResources().getColor(R.color.msg_box_bg);
        mOthersColor = AppUtils.getAppResources().getColor(R.color.white);
        mStrokeColor = AppUtils.getAppResources().getColor(R.color.dialog_list_bg_item_two_stroke_color);
        mCornerRadius = AppUtils.dpToPx(8);
        mArrowWidth = AppUtils.dpToPx(8);
        mArrowTop = AppUtils.dpToPx(15);
        mArrowHeight = AppUtils.dpToPx(10);
        mBasePaddingLeft = getPaddingLeft();
        mBasePaddingRight = getPaddingRight();

        mFillPaint.setStyle(Paint.Style.FILL);
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setStrokeWidth(Math.max(1f, AppUtils.dpToPx(1)));
        applySenderType();
    }

    public void setMessageSenderType(ZKMessage.ZKMessageSenderType senderType) {
        mSenderType = senderType;
        applySenderType();
    }

    public void setSelfDestruct(boolean selfDestruct) {
        if (mSelfDestruct != selfDestruct) {
            mSelfDestruct = selfDestruct;
            invalidate();
        }
    }

    private void applySenderType() {
        // Truncated to whole pixels for setPadding, so the padding can be a fraction of a pixel
        // narrower than the drawn arrow area.
        int arrow = (int) mArrowWidth;
        if (mSenderType == ZKMessage.ZKMessageSenderType.Others) {
            setPadding(mBasePaddingLeft + arrow, getPaddingTop(), mBasePaddingRight, getPaddingBottom());
        } else if (mSenderType == ZKMessage.ZKMessageSenderType.Self) {
            setPadding(mBasePaddingLeft, getPaddingTop(), mBasePaddingRight + arrow, getPaddingBottom());
        } else {
            setPadding(mBasePaddingLeft, getPaddingTop(), mBasePaddingRight, getPaddingBottom());
        }
        // Repaints for the new arrow side and fill colour.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();
        // Half the outline width. The stroke is centred on the box edge, so pulling the non-arrow
        // edges in by this keeps the outline inside the view.
        float stroke = mStrokePaint.getStrokeWidth() / 2f;
        boolean others = mSenderType == ZKMessage.ZKMessageSenderType.Others;
        boolean self = mSenderType == ZKMessage.ZKMessageSenderType.Self;

        // On the arrow side the box stops a full arrow width in, leaving room for the arrow. With
        // width 200, arrow 16 and half-stroke 1: Self gives 1..184, Others gives 16..199, and any
        // other type gives 1..199.
        mBox.set(others ? mArrowWidth : stroke, stroke, self ? width - mArrowWidth : width - stroke, height - stroke);
        // Only Others is white; Self and every other type use the sent-message colour.
        mFillPaint.setColor(others ? mOthersColor : mSelfColor);
        if (mSelfDestruct) {
            mStrokePaint.setColor(SELF_DESTRUCT_COLOR);
            // Dashes are half an arrow width long with quarter-width gaps, and a new effect is
            // made on each draw.
            mStrokePaint.setPathEffect(new DashPathEffect(new float[] { mArrowWidth / 2f, mArrowWidth / 4f }, 0));
        } else {
            mStrokePaint.setColor(mStrokeColor);
            mStrokePaint.setPathEffect(null);
        }
        // The fill goes first so the outline stays visible over the fill's edge.
        canvas.drawRoundRect(mBox, mCornerRadius, mCornerRadius, mFillPaint);
        canvas.drawRoundRect(mBox, mCornerRadius, mCornerRadius, mStrokePaint);

        // The arrow is drawn only when the bubble is tall enough to hold it. Its fill covers the
        // box outline where they meet, and only its two outer edges are stroked.
        if ((others || self) && height >= mArrowTop + mArrowHeight) {
            // The base sits on the box edge on the sender side and the tip on the view edge. With
            // arrow top 30 and height 20, the base runs from y 30 to y 50 and the tip is at y 40.
            float base = others ? mBox.left : mBox.right;
            float tip = others ? 0 : width;
            mPath.reset();
            mPath.moveTo(base, mArrowTop);
            mPath.lineTo(tip, mArrowTop + mArrowHeight / 2f);
            mPath.lineTo(base, mArrowTop + mArrowHeight);
            mPath.close();
            // Filled as a closed triangle after the box outline, so it paints over the outline
            // segment along its base.
            canvas.drawPath(mPath, mFillPaint);
            mPath.reset();
            // Rebuilt without close(), so the stroke skips the base and the arrow joins the box
            // with no line between them.
            mPath.moveTo(base, mArrowTop);
            mPath.lineTo(tip, mArrowTop + mArrowHeight / 2f);
            mPath.lineTo(base, mArrowTop + mArrowHeight);
            canvas.drawPath(mPath, mStrokePaint);
        }
        // Called after the bubble so anything the base class paints in onDraw lies on top. The
        // children are drawn later, in dispatchDraw.
        super.onDraw(canvas);
    }
}

/*
 * getItemOffsets reserves mHeight pixels below each row that has an adapter position before the
 * last one, and onDraw fills exactly that gap between the parent's side paddings. Both use the
 * same skip rule, so the space and the line always match.
 */
package com.belbelio.android.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.callator.android.R;

/**
 * A one-pixel line in the list divider colour below every row of a vertical RecyclerView except
 * the last.
 */
public class SimpleDividerItemDecoration extends RecyclerView.ItemDecoration {

    private final Paint mPaint = new Paint();
    private final int mHeight;

    public SimpleDividerItemDecoration(Context context) {
        mPaint.setColor(context.getResources().getColor(R.color.color_cecece));
        mPaint.setStyle(Paint.Style.FILL);
        // Rounded density gives about one dp. For example, 2.75 gives 3 px, and the max keeps
        // densities under 0.5 (e.g. 0.4, which rounds to 0) at 1 px.
        mHeight = Math.max(1, Math.round(context.getResources().getDisplayMetrics().density));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // With no items, last is -1, so no row gets an offset.
        int last = state.getItemCount() - 1;
        // Views without an adapter position, such as rows being removed, get no space.
        outRect.set(0, 0, 0, position != RecyclerView.NO_POSITION && position < last ? mHeight : 0);
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        int last = state.getItemCount() - 1;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION || position >= last) {
                continue;
            }
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Decoration insets lie outside the child's margins, so the line starts below
            // bottomMargin, where the reserved gap begins.
            int top = child.getBottom() + params.bottomMargin;
            canvas.drawRect(left, top, right, top + mHeight, mPaint);
        }
    }
}

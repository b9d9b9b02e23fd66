/*
 * Each adapter item becomes one child of a vertical column inside a scroll view, and every row is
 * taken to be as tall as the first. So the scroll offset index × itemHeight is what selects an
 * item. A touch down tells the listeners that scrolling has started. Lifting or cancelling rounds
 * the offset to the nearest row and animates there. The listeners then hear that scrolling
 * finished, once the animation ends.
 */
package com.callator.android.widget.wheel;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.callator.android.widget.wheel.adapters.AbstractWheelTextAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A wheel to pick one item of a list: a column of items of which visibleItems show, the current
 * one in the middle. When the user lets go, the wheel settles on the nearest item, moved there
 * with the interpolator given.
 */
public class WheelView extends ScrollView {
    /**
     * Children are in adapter order, and the top padding puts child i in the middle row at scroll
     * offset i × itemHeight.
     */
    private final LinearLayout column;
    private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();
    private AbstractWheelTextAdapter adapter;
    private Interpolator interpolator;
    private int visibleItems = 5;
    private int currentItem = 0;
    /**
     * Zero until the first measure, so any scroll done before then goes to offset 0; onLayout
     * applies the right offset once the height is known.
     */
    private int itemHeight = 0;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        addView(column, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setVerticalScrollBarEnabled(false);
    }

    public void setViewAdapter(AbstractWheelTextAdapter adapter) {
        this.adapter = adapter;
        column.removeAllViews();
        for (int i = 0; i < adapter.getItemsCount(); i++) {
            column.addView(adapter.getItem(i, column));
        }
        // Keeps currentItem within the new list; an empty adapter gives min(current, max(0, -1)) =
        // 0.
        currentItem = Math.min(currentItem, Math.max(0, adapter.getItemsCount() - 1));
        // Until the next measure, settle does nothing.
        itemHeight = 0;
        requestLayout();
    }

    public void setVisibleItems(int count) {
        visibleItems = count;
        requestLayout();
    }

    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        // An index outside the list is ignored with no error.
        if (adapter == null || index < 0 || index >= adapter.getItemsCount()) {
            return;
        }
        currentItem = index;
        // For example, index 3 with rows 40 px high scrolls to 120.
        scrollTo(0, index * itemHeight);
    }

    /**
     * The wheel is visibleItems rows high; padding lets the first and last items reach the middle.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (column.getChildCount() > 0) {
            View first = column.getChildAt(0);
            // Only the first item is measured, with no height limit; its height is used for every
            // row.
            first.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            itemHeight = first.getMeasuredHeight();
            // Integer division: with 5 visible rows of 40 px, the padding is 2 × 40 = 80 top and
            // bottom and the wheel is 200 px high. Offset 0 then shows item 0 in the third, middle
            // row.
            int pad = itemHeight * (visibleItems / 2);
            column.setPadding(0, pad, 0, pad);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(itemHeight * visibleItems, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Re-applied after every layout so the current item stays centred once itemHeight is known
        // or has changed.
        scrollTo(0, currentItem * itemHeight);
    }

    /**
     * The wheel turns only while touched; it does not fling.
     */
    @Override
    public void fling(int velocityY) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean handled = super.onTouchEvent(ev);
        // Listeners hear of a start on every touch down, even one that never moves the wheel.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            for (OnWheelScrollListener listener : scrollingListeners) {
                listener.onScrollingStarted(this);
            }
        } else if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
            // Because fling is disabled, the wheel has stopped where the finger left it, and
            // settle only snaps it to a row.
            settle();
        }
        return handled;
    }

    private void settle() {
        if (itemHeight == 0 || adapter == null) {
            return;
        }
        // For example, scrollY 130 with rows 40 px high gives 3.25, which rounds to item 3.
        int index = Math.round(getScrollY() / (float) itemHeight);
        currentItem = Math.max(0, Math.min(index, adapter.getItemsCount() - 1));
        // Animates through the view's scrollY property up to the chosen row's offset.
        ObjectAnimator animator = ObjectAnimator.ofInt(this, "scrollY", currentItem * itemHeight);
        if (interpolator != null) {
            animator.setInterpolator(interpolator);
        }
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Finish is reported only after an animation; an early return from settle reports
                // nothing.
                for (OnWheelScrollListener listener : scrollingListeners) {
                    listener.onScrollingFinished(WheelView.this);
                }
            }
        });
        animator.start();
    }
}

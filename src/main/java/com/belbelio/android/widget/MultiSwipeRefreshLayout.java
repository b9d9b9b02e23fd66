package com.belbelio.android.widget;

import android.content.Context;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;

/**
 * A SwipeRefreshLayout whose pull-to-refresh is governed by child views chosen by id rather than
 * by its single direct child.
 */
public class MultiSwipeRefreshLayout extends SwipeRefreshLayout {

    private View[] swipeableChildren;

    /**
     * Simple constructor to use when creating a view from code.
     *
     * @param context The Context the view is running in, through which it can
     *                access the current theme, resources, etc.
     */
    public MultiSwipeRefreshLayout(Context context) {
        super(context);
    }

    /**
     * Constructor that is called when inflating a view from XML.
     *
     * @param context The Context the view is running in, through which it can
     *                access the current theme, resources, etc.
     * @param attrs   The attributes of the XML tag that is inflating the view.
     */
    public MultiSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    private static boolean canViewScrollUp(View view) {
        // API 14+ asks the view directly. Older list views count as scrolled when past the first
        // item or when the first child's top is above the top padding. Other views use scrollY.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return ViewCompat.canScrollVertically(view, -1);
        } else if (view instanceof AbsListView) {
            final AbsListView absListView = (AbsListView) view;
            return absListView.getChildCount() > 0
                    && (absListView.getFirstVisiblePosition() > 0 || absListView.getChildAt(0)
                    .getTop() < absListView.getPaddingTop());
        } else {
            return view.getScrollY() > 0;
        }
    }

    @Override
    public boolean canChildScrollUp() {
        // Refresh is allowed only when some shown child sits at its top. Null and hidden children
        // are skipped. With no children set or none at the top, this returns true and blocks the
        // pull.
        if (swipeableChildren != null && swipeableChildren.length > 0) {
            for (View view : swipeableChildren) {
                if (view != null && view.isShown() && !canViewScrollUp(view)) return false;
            }
            return true;
        }

        return true;
    }


    public void setSwipeableChildren(final int... ids) {
        assert ids != null;

        // Ids are resolved once, here, so the views must already be inflated. Unknown ids leave
        // null entries that canChildScrollUp skips.
        swipeableChildren = new View[ids.length];

        for (int i = 0; i < ids.length; i++) {
            swipeableChildren[i] = findViewById(ids[i]);
        }
    }
}

/*
 * Extends ListView so that rows can be swiped open horizontally while vertical drags still scroll
 * the list. Each constructor reads the front and back view ids and builds a single
 * SwipeItemTouchListener, which acts as both the touch listener and the source of the scroll
 * listener; the public setters only forward settings to it. onInterceptTouchEvent uses the touch
 * slop to sort each gesture into a horizontal or a vertical move. Horizontal moves are handed to
 * the swipe listener, and vertical ones are intercepted so the list scrolls.
 */
package com.belbelio.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewConfigurationCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.callator.android.R;
import com.belbelio.android.attr.ListViewStyleable;

/**
 * UI Component for displaying swipe actions.
 */
public class ZalteriaListView extends ListView {

    // Cached system-wide touch slop
  private int touchSlop;

  private SwipeItemTouchListener swipeTouchListener;
    // 0 = reset, 1 = horizontal move, 2 = vertical move
    private int touchState = 0;
    /**
     * Start point of the current move; it is reset each time updateTouchState changes the state.
     */
    private float downX;
  private float downY;

    // Store scroll state
    private ScrollStateListener scrollStateListener;

    // Front and back view ids
    int frontViewId = R.id.front;
    int backViewId = R.id.back;

    /**
     * Takes the ids directly; because the attributes are null, initFromAttributes keeps these ids
     * and does not read any.
     */
    public ZalteriaListView(final Context context, final int backResId, final int frontResId) {
        super(context);
        frontViewId = frontResId;
        backViewId = backResId;
        initFromAttributes(null);
    }

    public ZalteriaListView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initFromAttributes(attrs);
    }

    public ZalteriaListView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initFromAttributes(attrs);
    }

    /**
     * Update touch state
     * 
     * @param x
     *            horizontal position
     * @param y
     *            vertical position
     */
    private void updateTouchState(final float x, final float y) {
        // Both axes are tested and the vertical test runs last, so it wins: with a slop of 16, a
        // move of 20 px across and 30 px down gives state 2.
        final int xdiff = (int) Math.abs(x - downX);
        final int ydiff = (int) Math.abs(y - downY);
        boolean changeState = false;

        int currentTouchState = 0;

        if (xdiff > touchSlop) {
            currentTouchState = 1;
            changeState = true;
        }
        if (ydiff > touchSlop) {
            currentTouchState = 2;
            changeState = true;
        }

        // A movement within the slop on both axes leaves the state and the start point unchanged.
        if (changeState) {
            touchState = currentTouchState;

            downX = x;
            downY = y;
        }
    }

    /**
     * Reads the front and back view ids and sets up the swipe touch listener.
     * 
     * @param attrs
     */
    private void initFromAttributes(final AttributeSet attrs) {
        // Fixed defaults; an animation time of 0 skips setAnimDuration, leaving the listener's own
        // duration in place.
        float offsetLeft = 0;
        long animationTime = 0;
        int swipeActionLeft = 0;
        int swipeMode = 3;
        boolean swipeCloseAllItemsWhenMoveList = true;

    if (attrs != null) {
      TypedArray styled = getContext().obtainStyledAttributes(attrs, ListViewStyleable.ZalteriaListView);
      // Index 0 holds the front id and index 1 the back id; a missing attribute gives 0, replacing
      // the R.id.front and R.id.back field defaults.
      frontViewId = styled.getResourceId(0, 0);
      backViewId = styled.getResourceId(1, 0);
      styled.recycle();
    }

        // The display-scaled paging slop is the threshold that updateTouchState compares against.
        touchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(ViewConfiguration.get(getContext()));
        // Built only after the ids are final, because the listener is constructed with them.
        swipeTouchListener = new SwipeItemTouchListener(this, frontViewId, backViewId);

        if (animationTime > 0) {
      swipeTouchListener.setAnimDuration(animationTime);
        }
    swipeTouchListener.setDeleteOffset(offsetLeft);
    swipeTouchListener.setLeftMode(swipeActionLeft);
    swipeTouchListener.setSwipeMode(swipeMode);
    swipeTouchListener.setCloseOnScroll(swipeCloseAllItemsWhenMoveList);

        setOnTouchListener(swipeTouchListener);
        setOnScrollListener(swipeTouchListener.createScrollListener());
    }

    /**
     * reset touch action.
     */
    public void resetTouchState() {
    // This is the only way out of state 1: onInterceptTouchEvent returns early in that state, so
    // even a new ACTION_DOWN does not reset it.
    touchState = 0;
    }

    /**
     * @return true if any item is swiped open
     */
    public boolean isSwipeOpen() {
        return swipeTouchListener.hasOpenedItem() != 0;
    }

    /**
     * close opened items.
     */
    public void closeOpenedItems() {
        swipeTouchListener.closeAll();
    }

    /**
     * Get action left mode.
     * 
     * @return int
     */
    public int getSwipeActionLeft() {
        return swipeTouchListener.getLeftMode();
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent ev) {
        final int action = MotionEventCompat.getActionMasked(ev);
        final float x = ev.getX();
        final float y = ev.getY();

        // When the view or swiping is disabled, touch handling is left entirely to ListView.
        if (!isEnabled() || !swipeTouchListener.isSwipeEnabled()) {
            return super.onInterceptTouchEvent(ev);
        }

        // Once the move is horizontal, every event goes to the swipe listener, and its result
        // decides whether the list intercepts.
        if (touchState == 1) {
            return swipeTouchListener.onTouch(this, ev);
        }

        boolean resultInterceptTouchMove = false;

        switch (action) {
        case MotionEvent.ACTION_CANCEL:
            touchState = 0;
            resultInterceptTouchMove = super.onInterceptTouchEvent(ev);
            break;

        case MotionEvent.ACTION_UP:
            swipeTouchListener.onTouch(this, ev);
            // The swipe listener always sees the release; the list claims it only after a vertical
            // move.
            resultInterceptTouchMove = (touchState == 2);
            break;

        case MotionEvent.ACTION_MOVE:
            updateTouchState(x, y);
            // Intercepting a vertical move hands the rest of the gesture to the list for
            // scrolling.
            resultInterceptTouchMove = (touchState == 2);
            break;

        case MotionEvent.ACTION_DOWN:
            // ListView and the swipe listener both receive the down event, and returning false
            // leaves it with the child views.
            super.onInterceptTouchEvent(ev);
            swipeTouchListener.onTouch(this, ev);
            touchState = 0;
            downX = x;
            downY = y;
            resultInterceptTouchMove = false;
            break;
        default:
            resultInterceptTouchMove = super.onInterceptTouchEvent(ev);
            break;
        }

        return resultInterceptTouchMove;
    }

    @Override
    public void setAdapter(final ListAdapter adapter) {
        super.setAdapter(adapter);
        // Resizes the listener's per-item state for the new adapter, and again on every data
        // change through the observer.
        swipeTouchListener.ensureStateSize();
        if (adapter != null) {
            adapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    super.onChanged();
                    swipeTouchListener.ensureStateSize();
                }
            });
        }
    }

    /**
     * Set animation time when user drops the item.
     *
     * @param animationTime milliseconds
     */
    public void setAnimationTime(final long animationTime) {
        swipeTouchListener.setAnimDuration(animationTime);
    }

    /**
     * Set the left offset of the swiped item. The default value is 0.
     *
     * @param offsetLeft
     */
    public void setOffsetLeft(final float offsetLeft) {
        swipeTouchListener.setDeleteOffset(offsetLeft);
    }

    /**
     * Set scroll state listener.
     * 
     * @param scrollStateListener
     */
    public void setScrollStateListener(final ScrollStateListener scrollStateListener) {
        this.scrollStateListener = scrollStateListener;

        if (swipeTouchListener != null) {
            swipeTouchListener.setScrollListener(this.scrollStateListener);
        }
    }

    /**
     * Set action left
     * 
     * @param action
     */
    public void setSwipeActionLeft(final int action) {
        swipeTouchListener.setLeftMode(action);
    }

    /**
     * Sets whether all opened items are closed when the list is moved.
     * 
     * @param enabled
     */
    public void setSwipeCloseAllItemsWhenMoveList(final boolean enabled) {
        swipeTouchListener.setCloseOnScroll(enabled);
    }

    /**
     * Set swipe mode.
     * 
     * @param swipeMode
     */
    public void setSwipeMode(final int swipeMode) {
        swipeTouchListener.setSwipeMode(swipeMode);
    }

    /**
     * Interface for listeners to check status of the ZalteriaListView.
     */
    public interface ScrollStateListener {
        public void scrollStateFling();

        public void scrollStateIdle();

        public void scrollStateTouchScroll();
    }
}

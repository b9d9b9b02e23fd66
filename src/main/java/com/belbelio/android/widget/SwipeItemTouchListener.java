package com.belbelio.android.widget;

import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.support.v4.view.MotionEventCompat;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;

import com.callator.android.R;
import com.belbelio.android.util.AppUtils;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.util.ArrayList;
import java.util.List;

/**
 * Touch listener impl for the ListView
 */
public class SwipeItemTouchListener implements View.OnTouchListener {

    // Cached ViewConfiguration and system-wide constant values
    private int touchSlop;
    private int minFlingVelocity;
    private int maxFlingVelocity;
    private long shortAnimTime;

    // Adapter data
    private List<Boolean> opened = new ArrayList<>();
    private List<Boolean> openedRight = new ArrayList<>();

    // Fixed properties
    private ZalteriaListView listView;
    private int swipeMode = 3; // 0: swiping disabled, 3: only a left swipe opens an item
    private boolean closeOnScroll = true;
    private int contentViewId = 0;
    private int backViewId = 0;
    /**
     * Reused on every ACTION_DOWN for the child hit test, so no Rect is allocated per event.
     */
    private Rect hitRect = new Rect();

    /**
     * Part of the row left visible when it is open to the left: the content stops at -viewWidth +
     * deleteOffset, e.g. width 1000 and offset 200 stop at -800.
     */
    private float deleteOffset = 0;

    // Transient properties
    private int activePosition;
    private View itemView;
    private View contentView;
    private View backView;
    private boolean swipingRight;
    /**
     * Starts at 1 so onTouch reads the list width on first use. Any value below 2 counts as not
     * yet measured.
     */
    private int viewWidth = 1;
    // 3: undefined, 0: translate the content, 1: swipe the whole item away
    private int state = 3;
    private boolean moving;
    private VelocityTracker velocityTracker;
    private float downX;
    private boolean touchBlocked;
    private boolean scrolling;
    /**
     * leftMode and rightMode pick the state used when a drag in that direction starts. 1 moves the
     * whole item, and any other value translates the content only.
     */
    private int leftMode = 0;
    private int rightMode = 0;
    private long animDuration;

    // Listeners
    private ZalteriaListView.ScrollStateListener scrollListener;

    /**
     * Constructor
     *
     * @param listView      ZalteriaListView
     * @param contentViewId The content view id
     * @param backViewId    The back view id
     */
    public SwipeItemTouchListener(ZalteriaListView listView, int contentViewId, int backViewId) {
        // Save context values
        this.contentViewId = contentViewId;
        this.backViewId = backViewId;

        // We use this to determine sensible scrolling
        ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
        touchSlop = vc.getScaledTouchSlop();
        minFlingVelocity = vc.getScaledMinimumFlingVelocity();
        maxFlingVelocity = vc.getScaledMaximumFlingVelocity();

        // The system short animation time, which is also the fallback when setAnimDuration gets a
        // value of zero or less.
        shortAnimTime = listView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
        animDuration = shortAnimTime;

        this.listView = listView;
    }

    private void setItemView(View itemView) {
        this.itemView = itemView;
    }

    private void setContentView(View contentView) {
        this.contentView = contentView;
    }

    private void setBackView(View backView) {
        this.backView = backView;
    }

    /**
     * Will reset the active view data
     */
    private void resetActive() {
        // Clean next values
        if (activePosition != -1) {
            contentView.setClickable(opened.get(activePosition));
            contentView.setLongClickable(opened.get(activePosition));

            contentView = null;
            backView = null;
            activePosition = -1;
        }
    }

    public void setDeleteOffset(float deleteOffset) {
        this.deleteOffset = deleteOffset;
    }

    /**
     * Sets the swipe mode
     */
    public void setSwipeMode(final int swipeMode) {
        this.swipeMode = swipeMode;
    }

    /**
     * Set the animation duration
     *
     * @param animationDuration in milliseconds
     */
    public void setAnimDuration(final long animationDuration) {
        // Zero or negative durations fall back to the system short animation time.
        if (animationDuration > 0) {
            animDuration = animationDuration;
        } else {
            animDuration = shortAnimTime;
        }
    }

    /**
     * Set the scroll listener
     *
     * @param scrollStateListener the scroll status listener
     */
    public void setScrollListener(final ZalteriaListView.ScrollStateListener scrollStateListener) {
        // Set
        this.scrollListener = scrollStateListener;
    }

    /**
     * Set the close on scroll flag
     *
     * @param closeOnScroll will close the open item on scroll
     */
    public void setCloseOnScroll(final boolean closeOnScroll) {
        // Set
        this.closeOnScroll = closeOnScroll;
    }

    protected boolean isSwipeEnabled() {
        // Any mode other than 0 enables swiping.
        return swipeMode != 0;
    }

    /**
     * return left mode
     */
    public int getLeftMode() {
        return leftMode;
    }

    /**
     * Translate the content
     */
    public void translateContent(float deltaX) {
        // set the oldX
        float translateX = deltaX;

        // deltaX is measured from the closed position. The value read here is only used to detect
        // which side of zero the row is on.
        float oldX = ViewHelper.getTranslationX(contentView);

        // When the row is open, oldX is shifted so that a value equal to the open target maps to
        // 0: subtract viewWidth when opened right, add viewWidth - deleteOffset when opened left.
        // For example, -800 with width 1000 and offset 200 gives 0.
        if (opened.get(activePosition)) {
            oldX = openedRight.get(activePosition) ? -viewWidth + oldX : (viewWidth - deleteOffset) + oldX;
        }

        // A sign change of oldX flips the direction and switches state to the mode of the new
        // side. The back view is shown for either side.
        if (oldX > 0 && !swipingRight) {
            swipingRight = !swipingRight;
            state = rightMode;
            backView.setVisibility(View.VISIBLE);
        }

        if (oldX < 0 && swipingRight) {
            swipingRight = !swipingRight;
            state = leftMode;
            backView.setVisibility(View.VISIBLE);
        }

        // State 1 moves the whole item. Its second value is clamped to [0, 1] and falls from 1 at
        // rest to 0 at half the width, e.g. width 1000 and translateX 250 give 0.5.
        if (state == 1) {
            ViewHelper.setTranslationX(itemView, translateX);
            ViewHelper.setAlpha(itemView, Math.max(0, Math.min(1, 1 - 2 * Math.abs(translateX) / viewWidth)));
        } else {
            // Any other state applies translateX to the content view only.
            ViewHelper.setTranslationX(contentView, translateX);
        }
    }

    /**
     * Sets the left mode
     */
    public void setLeftMode(final int leftMode) {
        this.leftMode = leftMode;
    }

    /**
     * Block the touch events
     *
     * @param enable the block boolean
     */
    public void setTouchEnabled(final boolean enable) {
        // The stored flag is the inverse of the argument.
        touchBlocked = !enable;
    }


    /**
     * Ensures the states state matches the count of the adapter
     * <p/>
     */
    public void ensureStateSize() {
        // With no adapter nothing changes. The lists only grow and existing flags are kept. The
        // loop includes count, so the lists end with count + 1 entries, e.g. an adapter of 5 on
        // empty lists adds 6.
        if (listView.getAdapter() != null) {
            final int count = listView.getAdapter().getCount();

            for (int i = opened.size(); i <= count; i++) {
                opened.add(false);
                openedRight.add(false);
            }
        }
    }

    /**
     * Returns an {@link android.widget.AbsListView.OnScrollListener} to be
     * added to the {@link android.widget.ListView} using
     * {@link android.widget.ListView#setOnScrollListener(android.widget.AbsListView.OnScrollListener)}.
     * It blocks swiping while the list is scrolled and closes the opened items
     * when close on scroll is set.
     *
     * @return the scroll listener
     */
    public AbsListView.OnScrollListener createScrollListener() {
        return new AbsListView.OnScrollListener() {
            private boolean atTop = false;
            private boolean atBottom = false;

            @Override
            public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount,
                                 final int totalItemCount) {
                if (atTop) {
                    if (firstVisibleItem == 1) {
                        atTop = false;
                    }
                } else if (firstVisibleItem == 0) {
                    atTop = true;
                }

                if (atBottom) {
                    // atBottom clears only when exactly one item remains below the visible range,
                    // e.g. 20 items, first 10, 9 visible.
                    if ((firstVisibleItem + visibleItemCount) == totalItemCount - 1) {
                        atBottom = false;
                    }
                } else if ((firstVisibleItem + visibleItemCount) >= totalItemCount) {
                    atBottom = true;
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Only a finger drag blocks swiping. Fling and idle re-enable touch immediately
                // here.
                setTouchEnabled(scrollState != SCROLL_STATE_TOUCH_SCROLL);
                // Open visible rows are closed as soon as a finger drag begins.
                if (closeOnScroll && scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                    closeAll();
                }

                if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                    scrolling = true;
                    if (scrollListener != null) {
                        scrollListener.scrollStateTouchScroll();
                    }
                    setTouchEnabled(false);
                }

                if (scrollState == SCROLL_STATE_FLING) {
                    if (scrollListener != null) {
                        scrollListener.scrollStateFling();
                    }
                }
                if (scrollState != SCROLL_STATE_FLING && scrollState != SCROLL_STATE_TOUCH_SCROLL) {
                    scrolling = false;
                    if (scrollListener != null) {
                        scrollListener.scrollStateIdle();
                    }
                    // On idle, the active position and the list touch state are cleared, and
                    // swiping is enabled again 500 ms later on this thread's looper.
                    activePosition = -1;
                    listView.resetTouchState();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setTouchEnabled(true);
                        }
                    }, 500);
                }
            }
        };
    }

    /**
     * Check if there are opened items
     *
     * @return 1 if there are opened visible items, else 0
     */
    public int hasOpenedItem() {
        // Only visible positions are checked, so the lists must already cover
        // getLastVisiblePosition() (see ensureStateSize). The result is an int: 1 or 0.
        if (opened != null) {
            int first = listView.getFirstVisiblePosition();
            int last = listView.getLastVisiblePosition();
            for (int i = first; i <= last; i++) {
                if (opened.get(i)) {
                    return 1;
                }
            }
        }
        return 0;
    }

    /**
     * Open/close the selected item
     */
    private void animateItem(final View view, final boolean toggle, final boolean right, final int position) {
        // targetX stays 0 (closed) unless an open row is kept open (toggle false) or a closed row
        // is opened (toggle true). Opening right targets viewWidth and opening left targets
        // -viewWidth + deleteOffset.
        int targetX = 0;

        // Check if the item is opened
        if ((opened.get(position))) {
            if (!toggle) {
                targetX = openedRight.get(position) ? viewWidth : (int) (-viewWidth + deleteOffset);
            }
        } else {
            if (toggle) {
                targetX = right ? viewWidth : (int) (-viewWidth + deleteOffset);
            }
        }

        // Start the animation
        ViewPropertyAnimator.animate(view)
                .translationX((float) targetX)
                .setDuration(animDuration)
                .setListener(new AnimatorListenerAdapter() {
                    // Flags change only inside this callback, so opened still holds the old value
                    // until it runs. openedRight is written only when the row becomes open and
                    // keeps its old value on close.
                    @Override
                    public void onAnimationEnd(final Animator animation) {
                        // Reset touch state
                        listView.resetTouchState();

                        // Check if the item is opened and the toggle needed
                        if (toggle) {
                            // Set as opened or closed
                            opened.set(position, !opened.get(position));

                            if (opened.get(position)) {
                                openedRight.set(position, right);
                            }
                        }

                        // Runs once per animated row. The -1 guard in resetActive makes only the
                        // first call count.
                        resetActive();
                    }
                });
    }

    /**
     * Begins the animation
     *
     * @param view  The item view
     * @param right will move right
     */
    private void animateSwipe(final View view, final boolean toggle, final boolean right, final int position) {

        // Only state 0 (content translation) animates on release. In state 1 or the undefined
        // state 3 the view is left as it is. All visible open rows close first.
        if (state == 0) {
            closeAll();
            animateItem(view, toggle, right, position);
        }
    }

    /**
     * Closes the item
     */
    private void closeItem(final View view, final int position) {
        // Translate the content
        if (opened.get(position)) {
            // Closing is a toggle of an open row. The target is 0, so the direction argument has
            // no effect.
            animateItem(view, true, false, position);
        }
    }

    /**
     * Closes all open items
     */
    void closeAll() {
        // Only visible rows are closed because only they have child views. The child index is the
        // position minus the first visible one, e.g. position 7 with first 5 is child 2.
        if (opened != null) {
            int first = listView.getFirstVisiblePosition();
            int last = listView.getLastVisiblePosition();
            for (int i = first; i <= last; i++) {
                if (opened.get(i)) {
                    View child = listView.getChildAt(i - first);
                    closeItem(child.findViewById(contentViewId), i);
                }
            }
        }
    }


    @Override
    public boolean onTouch(final View view, final MotionEvent event) {

        // Don't do anything if swiping is not allowed
        if (!isSwipeEnabled()) {
            // Returning false leaves the event to the list's normal handling.
            return false;
        }
        // Get the view width
        if (viewWidth < 2) {
            // While the list is unmeasured (width 0 or 1) the width is read again on every event.
            viewWidth = listView.getWidth();
        }

        // On touch event
        switch (MotionEventCompat.getActionMasked(event)) {

            case MotionEvent.ACTION_DOWN: {
                if (touchBlocked && activePosition != -1) {
                    // With touch blocked and a row active, the down is not consumed: it leaves the
                    // switch and returns false.
                    break;
                }
                // State 3 means the direction is not yet decided. It is reset on every down.
                state = 3;
                int childCount = listView.getChildCount();
                int position;
                int[] listViewCoords = new int[2];
                listView.getLocationOnScreen(listViewCoords);
                // Screen coordinates minus the list's screen offset give list-local coordinates,
                // the same space as the child hit rects.
                int x = (int) event.getRawX() - listViewCoords[0];
                int y = (int) event.getRawY() - listViewCoords[1];
                View child;
                for (int i = 0; i < childCount; i++) {
                    child = listView.getChildAt(i);
                    child.getHitRect(hitRect);
                    position = listView.getPositionForView(child);
                    // Disabled rows and rows with a negative view type are never swipe targets.
                    if (listView.getAdapter().isEnabled(position) && listView.getAdapter().getItemViewType(position) >= 0) {
                        if (hitRect.contains(x, y)) {
                            setItemView(child);
                            setContentView(itemView.findViewById(contentViewId));

                            downX = event.getRawX();
                            activePosition = position;

                            // Below Honeycomb, a tap on an open row within the delete button width
                            // minus 20 px of the right edge clicks the delete button directly and
                            // consumes the event.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                                if (opened.get(activePosition) && (AppUtils.getScreenWidthPx() - x) < (AppUtils.getAppResources().getDimension(R.dimen.list_item_delete_btn_width) - 20)
                                        && backViewId > 0) {
                                    child.findViewById(backViewId).findViewById(R.id.delete_btn_container).performClick();
                                    return true;
                                }
                            }


                            // An open row's content is not clickable for this gesture. resetActive
                            // sets clickability again.
                            contentView.setClickable(!opened.get(activePosition));
                            contentView.setLongClickable(!opened.get(activePosition));

                            // Init the velocity tracker
                            velocityTracker = VelocityTracker.obtain();
                            velocityTracker.addMovement(event);

                            if (backViewId > 0) {
                                setBackView(itemView.findViewById(backViewId));
                            }
                            // This break leaves only the loop. The event is still forwarded below.
                            break;
                        }
                    }
                }
                // The down is always forwarded to the touched view and consumed, so MOVE and UP
                // keep arriving.
                view.onTouchEvent(event);
            }
            return true;

            case MotionEvent.ACTION_UP: {

                // Make sure this is valid. A gesture that moved no row (a tap, or a drag the
                // swipe mode ignores) also ends the list's touch state here.
                if (velocityTracker == null || !moving || activePosition == -1) {
                    if (velocityTracker != null) {
                        velocityTracker.recycle();
                        velocityTracker = null;
                    }
                    listView.resetTouchState();
                    break;
                }

                final float deltaX = event.getRawX() - downX;
                velocityTracker.addMovement(event);
                // 1000 gives pixels per second, the unit of the system fling limits.
                velocityTracker.computeCurrentVelocity(1000);
                float absVelocityX = Math.abs(velocityTracker.getXVelocity());

                // A closed item in left only mode ignores a fling to the right
                if (!opened.get(activePosition) && swipeMode == 3 && velocityTracker.getXVelocity() > 0) {
                    absVelocityX = 0;
                }
                final float absVelocityY = Math.abs(velocityTracker.getYVelocity());
                boolean swipe;
                boolean right;

                // Check if the velocity is big enough
                if (minFlingVelocity <= absVelocityX && absVelocityX <= maxFlingVelocity
                        && absVelocityY * 2 < absVelocityX) {
                    right = velocityTracker.getXVelocity() > 0;

                    // Check if we need to swipe back to close on left or swipe on left
                    if (right != swipingRight && leftMode != rightMode) {
                        swipe = false;
                    } else if (opened.get(activePosition) && openedRight.get(activePosition) && right) {
                        swipe = false;
                    } else if (opened.get(activePosition) && !openedRight.get(activePosition) && !right) {
                        swipe = false;
                    } else {
                        swipe = true;
                    }
                } else if (Math.abs(deltaX) > (AppUtils.getAppResources().getDimension(R.dimen.list_item_delete_btn_width) / 2.3)) {
                    // Check first how long we have to swipe already

                    // Need to determine the direction
                    swipe = true;
                    // We'll swipe right...
                    right = deltaX > 0;
                } else {

                    // Reset as we change the start each time on down
                    swipe = false;
                    // No need to check direction as swipe is false anyway
                    right = false;
                }

                // Animate
                animateSwipe(contentView, swipe, right, activePosition);

                // Clean up
                velocityTracker.recycle();
                velocityTracker = null;
                downX = 0;
                moving = false;
            }
            break;

            case MotionEvent.ACTION_MOVE: {

                // Make sure this is valid
                if (velocityTracker == null || touchBlocked || activePosition == -1) {
                    break;
                }

                velocityTracker.addMovement(event);
                velocityTracker.computeCurrentVelocity(1000);
                float velocityX = Math.abs(velocityTracker.getXVelocity());
                float velocityY = Math.abs(velocityTracker.getYVelocity());
                float deltaX = event.getRawX() - downX;
                float deltaMode = Math.abs(deltaX);

                // deltaMode is the drag length that counts toward the slop, and 0 suppresses the
                // start. In mode 3 a closed row starts only on a left drag, and an open row only
                // on a right drag.
                if (swipeMode == 0) {
                    deltaMode = 0;
                } else {
                    if (opened.get(activePosition)) {
                        if (swipeMode == 3 && deltaX < 0) {
                            deltaMode = 0;
                        }
                    } else {
                        if (swipeMode == 3 && deltaX > 0) {
                            deltaMode = 0;
                        }
                    }
                }

                // Check how long we have been swiping and if it is bigger than the slop
                if ((deltaMode > touchSlop) && state == 3 && velocityY < velocityX) {

                    // Prevent a swipe scroll
                    moving = true;
                    swipingRight = deltaX > 0;

                    // An open row always translates its content (state 0), whatever the modes are.
                    if (opened.get(activePosition)) {
                        state = 0;
                    } else {
                        if (swipingRight && rightMode == 1) {
                            state = 1;
                        } else if (!swipingRight && leftMode == 1) {
                            state = 1;
                        } else {
                            state = 0;
                        }
                    }

                    // Stops the list from intercepting the gesture. The list also gets a copy of
                    // the event as ACTION_CANCEL with the pointer index bits kept, ending its
                    // pending press handling.
                    listView.requestDisallowInterceptTouchEvent(true);
                    // Cancel the list item press
                    MotionEvent cancelEvent = MotionEvent.obtain(event);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL
                            | (MotionEventCompat.getActionIndex(event) << MotionEventCompat.ACTION_POINTER_INDEX_SHIFT));
                    listView.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }

                if (moving && activePosition != -1) {
                    // Update the translation
                    if (opened.get(activePosition)) {
                        // For an open row the drag is added to its open offset, e.g. width 1000,
                        // offset 200, open left, drag +300 gives -500.
                        deltaX = openedRight.get(activePosition) ? viewWidth + deltaX : -viewWidth + deleteOffset + deltaX;
                        translateContent(deltaX);
                    } else {
                        translateContent(deltaX);
                    }
                    // Consumed so the list does not handle the move while the row follows the
                    // finger.
                    return true;
                }
                break;
            }
        }
        return false;
    }
}

/*
 * A switch drawn from a track drawable and a thumb drawable taken from styled attributes; the
 * thumb can be dragged or flung. thumbPosition is the thumb's offset from the left within 0 to
 * getThumbScrollRange(): checked puts it at 0 and unchecked at the far end. onMeasure records
 * sizes, onLayout sets the track bounds and places the thumb from the checked state, and onDraw
 * draws the track and then the thumb. onTouchEvent moves from idle to down when a press lands in
 * the thumb, then to dragging once the finger moves past half the touch slop. finishTouch settles
 * the checked state from the fling speed or the thumb's position.
 */
package com.belbelio.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.widget.CompoundButton;

import com.callator.android.R;
import com.belbelio.android.Styleables;

public class ZalteriaSwitchBtn extends CompoundButton
{

	private static final String CLASS_NAME = ZalteriaSwitchBtn.class.getName();

	/**
	 * Drawable state set used when the switch is checked.
	 */
	private static final int[] CHECKED_STATE_SET =
	{android.R.attr.state_checked};

	/**
	 * Every touch event is fed to this tracker, but its velocity is read only when a drag ends.
	 */
	private VelocityTracker velocityTracker = VelocityTracker.obtain();
	private int minFlingVelocity;

	/**
	 * Offset of the thumb within 0 to the scroll range: 0 when checked, the full range when
	 * unchecked.
	 */
	private float thumbPosition = 0f;

	/**
	 * The constructor calls getPadding on both drawables, so the style must supply a thumb and a
	 * track.
	 */
	private Drawable thumbDrawable;
	private Drawable trackDrawable;
	private final Rect trackPadding = new Rect();
	private final Rect thumbPadding = new Rect();
	/**
	 * Added twice to the scroll range and subtracted from the thumb's drawn left edge.
	 */
	private int switchPadding;

	/**
	 * Widens the thumb's hit box; half of it is the distance that turns a press into a drag.
	 */
	private int touchSlop;

	private final Rect clipRect = new Rect();

	// Touch modes.
	private static final int TOUCH_MODE_IDLE = 0;
	private static final int TOUCH_MODE_DOWN = 1;
	private static final int TOUCH_MODE_DRAGGING = 2;
	private int touchMode;

	/**
	 * Set in onLayout to cover the whole view, from (0, 0) to the measured width and height.
	 */
	private int thumbLeft;
	private int thumbTop;
	private int thumbRight;
	private int thumbBottom;
	private int thumbWidth;
	private int viewWidth;
	private int viewHeight;
	private float downX;
	private float downY;

	public ZalteriaSwitchBtn(Context context)
	{
		this(context, null);
	}

	public ZalteriaSwitchBtn(Context context, AttributeSet attrs)
	{
		this(context, attrs, R.attr.ZalteriaSwitchBtnAttr);
	}

	public ZalteriaSwitchBtn(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, Styleables.ListViewStyleable.ZalteriaSwitchBtn, defStyle, 0);
		// Indices 0, 1 and 2 follow the order of attributes in the styleable array: thumb, track,
		// padding.
		thumbDrawable = a.getDrawable(0);
		trackDrawable = a.getDrawable(1);
		switchPadding = a.getDimensionPixelSize(2, 0);
		trackDrawable.getPadding(trackPadding);
		thumbDrawable.getPadding(thumbPadding);
		a.recycle();

		ViewConfiguration config = ViewConfiguration.get(context);
		touchSlop = config.getScaledTouchSlop();
		minFlingVelocity = config.getScaledMinimumFlingVelocity();

		refreshDrawableState();
		// Before measuring, the widths are 0, so the position set here is recomputed in onLayout.
		setChecked(isChecked());
		setClickable(true);
	}

	private void sendCancelEvent(MotionEvent ev)
	{
		// Sending CompoundButton a cancel instead of the real up clears its pressed state without
		// a click, so a drag never toggles the switch a second time.
		MotionEvent cancelEvent = MotionEvent.obtain(ev);
		cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
		super.onTouchEvent(cancelEvent);
		cancelEvent.recycle();
	}

	private void setCheckedState(boolean checked)
	{
		setChecked(checked);
	}

	private boolean isInThumb(float x, float y)
	{
		int top = thumbTop - touchSlop;
		// The box grows only leftward and vertically. With thumbLeft 0, position 40, thumb width
		// 30 and slop 8, x must lie between 32 and 70.
		int left = thumbLeft + (int) (thumbPosition + 0.5f) - touchSlop;
		int right = left + thumbWidth + touchSlop;
		int bottom = thumbBottom + touchSlop;
		return x > left && x < right && y > top && y < bottom;
	}

	/**
	 * Called from onTouchEvent to end a drag operation.
	 *
	 * @param ev
	 *           ACTION_UP or ACTION_CANCEL event being processed.
	 */
	private void finishTouch(MotionEvent ev)
	{
		touchMode = TOUCH_MODE_IDLE;

		// The new state is kept only on ACTION_UP while enabled; a cancel or a disabled view snaps
		// the thumb back to the current state.
		final boolean commitChange = ev.getAction() == MotionEvent.ACTION_UP && isEnabled();

		sendCancelEvent(ev);

		if (commitChange)
		{
			// Units of 1000 give pixels per second, the unit minFlingVelocity uses.
			velocityTracker.computeCurrentVelocity(1000);
			float xvel = velocityTracker.getXVelocity();
			boolean newState;

			if (Math.abs(xvel) > minFlingVelocity)
			{
				newState = xvel > 0;
			}
			else
			{
				newState = getTargetCheckedState();
			}
			// Example: a fast fling to the right gives newState true, so the switch becomes
			// unchecked and its thumb moves to the right end.
			setCheckedState(!newState);
		}
		else
		{
			setCheckedState(isChecked());
		}
	}

	private boolean getTargetCheckedState()
	{
		// True when the thumb sits in the right half. Integer division means a range of 58 gives
		// 29, and position 29 counts as right.
		return thumbPosition >= getThumbScrollRange() / 2;
	}

	private int getThumbScrollRange()
	{
		// Example: view 100 wide, thumb 40, track padding 5 and 5, switchPadding 4 gives 100 - 40
		// - 10 + 8 = 58. With no track drawable the range is 0.
		return trackDrawable == null ? 0 : viewWidth - thumbWidth - trackPadding.left - trackPadding.right + switchPadding * 2;
	}

	@Override
	protected void drawableStateChanged()
	{
		super.drawableStateChanged();

		final int[] state = getDrawableState();

		if (thumbDrawable != null)
		{
			thumbDrawable.setState(state);
		}

		if (trackDrawable != null)
		{
			trackDrawable.setState(state);
		}

		invalidate();
	}

	@Override
	protected int[] onCreateDrawableState(int extraSpace)
	{
		// The extra slot leaves room to merge the checked state.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		if (isChecked())
		{
			mergeDrawableStates(drawableState, CHECKED_STATE_SET);
		}

		return drawableState;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		int left = thumbLeft;
		int top = thumbTop;
		int right = thumbRight;
		int bottom = thumbBottom;

		// Shrinks the track rectangle by the track's own padding to get the area the thumb moves
		// in.
		left += trackPadding.left;
		top += trackPadding.top;
		right -= trackPadding.right;
		bottom -= trackPadding.bottom;

		int scrollRange = getThumbScrollRange();
		int switchLeft = (int) (thumbPosition + 0.5f);
		int switchRight = left + thumbWidth;
		int switchRight2 = switchRight + scrollRange;
		int switchLeft2 = left + scrollRange;
		int halfHeight = (top + bottom) / 2;
		// The thumb's drawn left edge: padded left plus the rounded position minus switchPadding;
		// for example 5 + 29 - 4 = 30.
		int switchLeft1 = left + switchLeft - switchPadding;
		int switchRight1 = left + switchLeft + thumbWidth - switchPadding;
		// The track is drawn with the bounds set in onLayout, before any clip is applied.
		trackDrawable.draw(canvas);
		canvas.save();
		canvas.clipRect(left, thumbTop, right, thumbBottom);

		if (getTargetCheckedState())
		{
			{
				canvas.save();
				canvas.translate(right, halfHeight);
				if (canvas.getClipBounds(clipRect))
				{
					clipRect.left += thumbPosition + thumbWidth / 2;
					canvas.clipRect(clipRect);
				}
				canvas.restore();
			}
			{
				canvas.save();
				canvas.translate(left, halfHeight);
				if (canvas.getClipBounds(clipRect))
				{
					clipRect.right -= scrollRange - thumbPosition + thumbWidth / 2;
					canvas.clipRect(clipRect);
				}
				canvas.restore();
			}

		}
		else
		{
			{
				canvas.save();
				canvas.translate(left, halfHeight);
				if (canvas.getClipBounds(clipRect))
				{
					clipRect.right -= scrollRange - thumbPosition + thumbWidth / 2;
					canvas.clipRect(clipRect);
				}
				canvas.restore();
			}

			{
				canvas.save();
				canvas.translate(right, halfHeight);
				if (canvas.getClipBounds(clipRect))
				{
					clipRect.left += thumbPosition + thumbWidth / 2;
					canvas.clipRect(clipRect);
				}
				canvas.restore();
			}
		}
		canvas.restore();

		// The thumb spans the full view height.
		thumbDrawable.setBounds(switchLeft1, thumbTop, switchRight1, thumbBottom);

		thumbDrawable.draw(canvas);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		// Sizes come from onMeasure rather than the layout arguments, so thumbTop and thumbLeft
		// always end up 0.
		thumbBottom = viewHeight;
		thumbTop = viewHeight - thumbBottom;
		thumbRight = viewWidth;
		thumbLeft = thumbRight - viewWidth;
		// Measured widths are known here for the first time, so the position is set again from the
		// checked state.
		thumbPosition = isChecked() ? 0 : getThumbScrollRange();
		trackDrawable.setBounds(thumbLeft, thumbTop, thumbRight, thumbBottom);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The thumb's intrinsic width is the thumb width used in every range and hit-box
		// calculation.
		thumbWidth = thumbDrawable.getIntrinsicWidth();
		viewWidth = getMeasuredWidth();
		viewHeight = getMeasuredHeight();
		int measuredHeight = getMeasuredHeight();

		setMeasuredDimension(getMeasuredWidth(), measuredHeight);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		velocityTracker.addMovement(ev);
		final int action = ev.getActionMasked();
		switch (action)
		{
			case MotionEvent.ACTION_DOWN:
			{
				float x = ev.getX();
				float y = ev.getY();
				// A press outside the thumb leaves the mode idle; the event still reaches super,
				// which can register a tap that toggles through setChecked.
				if (isEnabled() && isInThumb(x, y))
				{
					touchMode = TOUCH_MODE_DOWN;
					downX = x;
					downY = y;
				}
				break;
			}

			case MotionEvent.ACTION_MOVE:
			{
				switch (touchMode)
				{
					case TOUCH_MODE_IDLE:
						break;

					case TOUCH_MODE_DOWN:
					{
						float x = ev.getX();
						float y = ev.getY();
						// Either axis counts: with a slop of 16, moving more than 8 px starts a
						// drag.
						if (Math.abs(x - downX) > touchSlop / 2 || Math.abs(y - downY) > touchSlop / 2)
						{
							touchMode = TOUCH_MODE_DRAGGING;
							if (getParent() != null)
							{
								// Stops a scrolling parent from taking over the gesture once
								// dragging starts.
								getParent().requestDisallowInterceptTouchEvent(true);
							}
							downX = x;
							downY = y;
							return true;
						}
						break;
					}

					case TOUCH_MODE_DRAGGING:
					{
						float x = ev.getX();
						// The new position is the old one plus the finger's movement, clamped to
						// the range. For example, position 50 moved +12 in a range of 58 gives 58.
						float dx = Math.max(0, Math.min(x - downX + thumbPosition, getThumbScrollRange()));

						if (dx != thumbPosition)
						{
							thumbPosition = dx;
							// downX moves only when the thumb moves, so after hitting an end the
							// thumb stays there until the finger comes back past the point where
							// it stopped.
							downX = x;
							invalidate();
						}
						return true;
					}
				}
				break;
			}

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
			{
				if (touchMode == TOUCH_MODE_DRAGGING)
				{
					// A finished drag is consumed here, so super never sees the up event.
					finishTouch(ev);
					return true;
				}
				// A gesture that never became a drag falls through to super's normal click
				// handling.
				touchMode = TOUCH_MODE_IDLE;
				velocityTracker.clear();
				break;
			}
		}

		return super.onTouchEvent(ev);
	}

	@Override
	public boolean performClick()
	{
		return super.performClick();
	}

	@Override
	public void setChecked(boolean checked)
	{
		boolean check=!checked;
		super.setChecked(checked);
		// Unchecked places the thumb at the full scroll range; checked places it at 0.
		thumbPosition = check ? getThumbScrollRange() : 0;
		invalidate();
	}

	public void setTrackDrawable(Drawable track)
	{
		// Only the padding is refreshed here; the new track gets its bounds at the next onLayout.
		this.trackDrawable = track;
		this.trackDrawable.getPadding(trackPadding);
	}

	@Override
	protected boolean verifyDrawable(Drawable who)
	{
		// Both drawables are treated as this view's own, so their invalidate requests are
		// accepted.
		return super.verifyDrawable(who) || who == thumbDrawable || who == trackDrawable;
	}
}

/*
 * Draws three blurred circles in a row whose radii pulse one after another, as an indeterminate
 * progress indicator. The constructor sets up one shared Paint and starts an AnimatorSet. For each
 * circle it runs a grow animator on "scaleN" and then a shrink animator on "deScaleN", and
 * ObjectAnimator reaches the matching setters by name. Listeners on those animators flip the
 * scalingN flags, and draw uses each flag to choose which factor sets that circle's radius. Bounds
 * set the spacing and the base radius. When the set ends it starts again only if the level changed
 * in the last second.
 */
package com.belbelio.android.widget;

import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.callator.android.R;
import com.belbelio.android.util.AppUtils;

/**
 * Indeterminate progress drawable that draws three pulsing blurred circles.
 */
public class BouncingCirclesDrawable extends Drawable implements Drawable.Callback {

	/**
	 * Each call returns a new drawable, and each new drawable starts its own animations from its
	 * constructor.
	 */
	public static class DrawableFactory {

		public Drawable createDrawable() {
			return new BouncingCirclesDrawable();
		}
	}

	/**
	 * Only scale is read, through scaleValue, which multiplies an animated factor by the base
	 * radius set from the bounds; setRadius writes that one radius into all three fields.
	 */
	class CircleScale {

		float maxRadius;
		float baseRadius;
		float scale;

		private float scaleValue(float value) {
			return scale * value;
		}

		public void setRadius(float radius) {
			baseRadius = radius;
			maxRadius = radius;
			scale = radius;
		}

	}

	/**
	 * One interpolator is shared by all six animators of every instance.
	 */
	private static final Interpolator INTERPOLATOR = new AccelerateDecelerateInterpolator();

	/**
	 * Half the shorter side of the bounds, used as the horizontal spacing between centres rather
	 * than as a drawn radius.
	 */
	private int circleRadius;
	/**
	 * Grow factors written by setScale1 to setScale3 while a grow animator runs; each is reset to
	 * 1 when its grow ends.
	 */
	private float scale1, scale2, scale3;
	private float deScale1, deScale2;
	/**
	 * Range for both kinds of animator: a grow goes from minScale to maxScale and a shrink goes
	 * back from maxScale to minScale.
	 */
	private float minScale = 1.0f;
	private float maxScale = 1.75f;
	private float deScale3 = 1.0f;
	/**
	 * When a flag is true, draw uses scaleN for that circle, otherwise deScaleN. A flag is set at
	 * grow start and cleared at grow end and at shrink start.
	 */
	private boolean scaling1, scaling2;
	private boolean scaling3 = false;
	private int height;
	private Paint paint;
	private CircleScale scaleHelper;
	/**
	 * Stays 0 until a level change reaches onLevelChange; the restart check in startAnimations
	 * reads it.
	 */
	private long lastLevelChangeTime = 0;

	public BouncingCirclesDrawable() {
		Paint p = new Paint();
		p.setAntiAlias(true);
		paint = new Paint(p);
		paint.setAntiAlias(true);
		paint.setAlpha(45);
		paint.setColor(AppUtils.getAppResources().getColor(R.color.progress_circle_color));
		paint.setMaskFilter(new BlurMaskFilter(15f, BlurMaskFilter.Blur.INNER));

		scaleHelper = new CircleScale();
		// Animations start before any bounds are known, so until onBoundsChange the base radius is
		// 0 and every circle draws with radius 0.
		startAnimations();

	}

	/**
	 * Circle circle (0 to 2) is centred at circleRadius * circle + circleRadius / 2, at half height. With
	 * 240 x 80 bounds the centres are 20, 60 and 100 at y 40, and a value of 1.75 gives 17.5 px. scaling
	 * picks scale over deScale.
	 */
	private void drawCircle(Canvas canvas, int circle, float scale, float deScale, boolean scaling) {
		if (!scaling) {
			canvas.drawCircle((circleRadius * circle) + (circleRadius / 2), height / 2, scaleHelper.scaleValue(deScale), paint);
		} else {
			canvas.drawCircle((circleRadius * circle) + (circleRadius / 2), height / 2, scaleHelper.scaleValue(scale), paint);
		}
	}

	private ObjectAnimator createDeScaleAnimator(final boolean animate, final int circle) {
		ObjectAnimator animator = null;
		// The property name resolves to setDeScale1, setDeScale2 or setDeScale3, so circle must be
		// 1 to 3.
		animator = ObjectAnimator.ofFloat(this, "deScale" + circle, new float[] { maxScale, minScale });
		animator.setInterpolator(INTERPOLATOR);
		animator.setDuration(300L);
		animator.setRepeatCount(0);
		// Every caller passes true, so the flag and reset listener is always attached.
		if (animate) {
			animator.addListener(new AnimatorListenerAdapter() {

				@Override
				public void onAnimationStart(Animator animation) {
					// Once the shrink begins, draw switches this circle to its deScale factor.
					switch (circle) {
					case 1:
						scaling1 = false;
						break;
					case 2:
						scaling2 = false;
						break;
					case 3:
						scaling3 = false;
						break;
					}

				}

				@Override
				public void onAnimationEnd(Animator animation) {
					switch (circle) {
					case 1:
						deScale1 = 1;
						break;
					case 2:
						deScale2 = 1;
						break;
					case 3:
						deScale3 = 1;
						break;
					}
				}

			});

		}
		return animator;
	}

	private ObjectAnimator createScaleAnimator(boolean animate, final int circle) {
		ObjectAnimator animator = null;
		// The name resolves to setScale1, setScale2 or setScale3; circle 1 to 3 drives the circle
		// drawn at index 0 to 2.
		animator = ObjectAnimator.ofFloat(this, "scale" + circle, new float[] { minScale, maxScale });
		animator.setInterpolator(INTERPOLATOR);
		animator.setDuration(300L);
		animator.setRepeatCount(0);
		if (animate) {
			animator.addListener(new AnimatorListenerAdapter() {

				@Override
				public void onAnimationStart(Animator animation) {
					switch (circle) {
					case 1:
						scaling1 = true;
						break;
					case 2:
						scaling2 = true;
						break;
					case 3:
						scaling3 = true;
						break;
					}
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					// The grow animator resets its own factor and flag here; its shrink animator,
					// chained after it, then takes over the radius.
					switch (circle) {
					case 1:
						scale1 = 1;
						scaling1 = false;
						break;
					case 2:
						scale2 = 1;
						scaling2 = false;
						break;
					case 3:
						scale3 = 1;
						scaling3 = false;
						break;
					}
				}

			});

		}
		return animator;
	}

	// Setters for the animated properties "scale1" to "scale3" and "deScale1" to "deScale3"; each
	// redraws the circles.
	public void setScale1(float value) {
		scale1 = value;
		invalidateSelf();
	}

	public void setScale2(float value) {
		scale2 = value;
		invalidateSelf();
	}

	public void setScale3(float value) {
		scale3 = value;
		invalidateSelf();
	}

	public void setDeScale1(float value) {
		deScale1 = value;
		invalidateSelf();
	}

	public void setDeScale2(float value) {
		deScale2 = value;
		invalidateSelf();
	}

	public void setDeScale3(float value) {
		deScale3 = value;
		invalidateSelf();
	}

	@Override
	public void draw(Canvas canvas) {
		// Positions use indices 0 to 2 while the animated properties are numbered 1 to 3.
		drawCircle(canvas, 0, scale1, deScale1, scaling1);
		drawCircle(canvas, 1, scale2, deScale2, scaling2);
		drawCircle(canvas, 2, scale3, deScale3, scaling3);
	}

	@Override
	public int getOpacity() {
		// The blur and the partly transparent paint mean the drawable never covers its bounds
		// opaquely.
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public void invalidateDrawable(Drawable who) {
		final Callback callback = getCallback();
		if (callback != null) {
			// This forwards the drawable itself rather than who, so the host redraws this
			// drawable.
			callback.invalidateDrawable(this);
		}
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);
		// Height is kept so every circle is centred vertically at height / 2.
		height = bounds.height();
		updateRadius(bounds.width(), bounds.height());
	}

	@Override
	protected boolean onLevelChange(int level) {
		// Drawable.setLevel calls this only when the level actually changes, so a caller must keep
		// changing the level to keep the pulsing going.
		lastLevelChangeTime = System.currentTimeMillis();
		return super.onLevelChange(level);
	}

	@Override
	protected boolean onStateChange(int[] state) {
		return super.onStateChange(state);
	}

	@Override
	public void scheduleDrawable(Drawable who, Runnable what, long when) {
		final Callback callback = getCallback();
		if (callback != null) {
			callback.scheduleDrawable(this, what, when);
		}
	}

	/**
	 * Alpha requests are ignored; the paint keeps the alpha set in the constructor.
	 */
	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setChangingConfigurations(int configs) {
		super.setChangingConfigurations(configs);
	}

	/**
	 * Colour filters are ignored as well.
	 */
	@Override
	public void setColorFilter(ColorFilter cf) {
	}

	private void startAnimations() {

		// The set is final so its own end listener can start it again.
		final AnimatorSet s = new AnimatorSet();
		ObjectAnimator a1 = createScaleAnimator(true, 1);
		ObjectAnimator b1 = createScaleAnimator(true, 2);
		ObjectAnimator c1 = createScaleAnimator(true, 3);
		ObjectAnimator a2 = createDeScaleAnimator(true, 1);
		ObjectAnimator b2 = createDeScaleAnimator(true, 2);
		ObjectAnimator c2 = createDeScaleAnimator(true, 3);
		// The set's duration applies to the animators it plays, replacing the 300 ms each was
		// given.
		s.setDuration(500L);
		s.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator arg0) {
			}

			@Override
			public void onAnimationEnd(Animator arg0) {
				long currentTime = System.currentTimeMillis();
				// restart while the level keeps changing
				if (lastLevelChangeTime > 0 && (currentTime - lastLevelChangeTime) <= 1000) {
					s.start();

				}
			}

			@Override
			public void onAnimationCancel(Animator arg0) {
			}

			@Override
			public void onAnimationRepeat(Animator arg0) {

			}

		});
		// Circle one grows and then shrinks. Circles two and three begin their grow after delays,
		// and each one shrinks only after its own grow ends.
		s.play(a1);
		s.play(a2).after(a1);
		s.play(b1).after(150L);
		s.play(b2).after(b1);
		s.play(c1).after(300L);
		s.play(c2).after(c1);

		s.start();
	}

	@Override
	public void unscheduleDrawable(Drawable who, Runnable what) {
		final Callback callback = getCallback();
		if (callback != null) {
			callback.unscheduleDrawable(this, what);
		}
	}

	private void updateRadius(int width, int height) {
		// Integer division: with 100 x 30 bounds the shorter side is 30, so circleRadius is 15 and
		// the base radius 30 / 8 is 3.
		circleRadius = Math.min(width, height) / 2;
		scaleHelper.setRadius(Math.min(width, height) / 8);
	}

}

package com.belbelio.android.imagecrop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Shows a picture under a fixed focus area, a circle or a square in the middle of the view. The
 * user moves the picture with one finger and zooms it with two; the picture always covers the
 * focus area. getCroppedBitmap cuts the part under the focus area out of the bitmap.
 */
public class ZalteriaCropImageView extends ImageView {

    public enum FocusAreaType {
        CIRCLE, RECTANGLE
    }

    /** Share of the view's shorter side that the focus area takes. */
    private static final float FOCUS_AREA_RATIO = 0.8f;

    /** How far the picture can be zoomed beyond the scale that just covers the focus area. */
    private static final float MAX_ZOOM = 5f;

    private FocusAreaType mFocusAreaType = FocusAreaType.CIRCLE;

    private final Matrix mMatrix = new Matrix();
    private final RectF mFocusRect = new RectF();
    private final Path mOverlayPath = new Path();
    private final Paint mOverlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ScaleGestureDetector mScaleDetector;

    /** Scale at which the picture just covers the focus area; zooming never goes below it. */
    private float mMinScale = 1f;
    private float mLastX;
    private float mLastY;

    public ZalteriaCropImageView(Context context) {
        super(context);
        init(context);
    }

    public ZalteriaCropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ZalteriaCropImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        setScaleType(ScaleType.MATRIX);
        mOverlayPaint.setColor(Color.argb(160, 0, 0, 0));
        mOverlayPaint.setStyle(Paint.Style.FILL);
        mBorderPaint.setColor(Color.WHITE);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                float scale = getCurrentScale();
                // Keeps the scale between the covering scale and MAX_ZOOM times it.
                if (scale * factor < mMinScale) {
                    factor = mMinScale / scale;
                } else if (scale * factor > mMinScale * MAX_ZOOM) {
                    factor = mMinScale * MAX_ZOOM / scale;
                }
                mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                keepFocusAreaCovered();
                return true;
            }
        });
    }

    public void setFocusAreaType(FocusAreaType type) {
        mFocusAreaType = type;
        invalidate();
    }

    public FocusAreaType getFocusAreaType() {
        return mFocusAreaType;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // ImageView's constructor may set an android:src drawable before the fields exist.
        if (mMatrix != null) {
            resetMatrix();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetMatrix();
    }

    /**
     * Places the focus area in the middle of the view and scales the picture so that it just
     * covers the focus area, centred on it.
     */
    private void resetMatrix() {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        Drawable drawable = getDrawable();
        if (width <= 0 || height <= 0) {
            return;
        }
        float side = Math.min(width, height) * FOCUS_AREA_RATIO;
        float cx = getPaddingLeft() + width / 2f;
        float cy = getPaddingTop() + height / 2f;
        mFocusRect.set(cx - side / 2f, cy - side / 2f, cx + side / 2f, cy + side / 2f);

        mOverlayPath.reset();
        mOverlayPath.setFillType(Path.FillType.EVEN_ODD);
        mOverlayPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);

        mMatrix.reset();
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            float dw = drawable.getIntrinsicWidth();
            float dh = drawable.getIntrinsicHeight();
            mMinScale = Math.max(mFocusRect.width() / dw, mFocusRect.height() / dh);
            mMatrix.postScale(mMinScale, mMinScale);
            mMatrix.postTranslate(cx - dw * mMinScale / 2f, cy - dh * mMinScale / 2f);
        }
        setImageMatrix(mMatrix);
        invalidate();
    }

    private float getCurrentScale() {
        float[] values = new float[9];
        mMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /**
     * Moves the picture back so that no part of the focus area is left uncovered.
     */
    private void keepFocusAreaCovered() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        RectF bounds = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        mMatrix.mapRect(bounds);
        float dx = 0;
        float dy = 0;
        if (bounds.left > mFocusRect.left) {
            dx = mFocusRect.left - bounds.left;
        } else if (bounds.right < mFocusRect.right) {
            dx = mFocusRect.right - bounds.right;
        }
        if (bounds.top > mFocusRect.top) {
            dy = mFocusRect.top - bounds.top;
        } else if (bounds.bottom < mFocusRect.bottom) {
            dy = mFocusRect.bottom - bounds.bottom;
        }
        mMatrix.postTranslate(dx, dy);
        setImageMatrix(mMatrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getDrawable() == null) {
            return super.onTouchEvent(event);
        }
        mScaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = event.getX();
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_POINTER_DOWN:
                // The remaining finger continues the drag from where it is now.
                int index = event.getActionIndex() == 0 && event.getPointerCount() > 1 ? 1 : 0;
                mLastX = event.getX(index);
                mLastY = event.getY(index);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mScaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    mMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
                    keepFocusAreaCovered();
                }
                mLastX = event.getX();
                mLastY = event.getY();
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mFocusRect.isEmpty()) {
            return;
        }
        // Darkens everything outside the focus area and outlines it.
        Path path = new Path(mOverlayPath);
        if (mFocusAreaType == FocusAreaType.CIRCLE) {
            path.addCircle(mFocusRect.centerX(), mFocusRect.centerY(), mFocusRect.width() / 2f, Path.Direction.CW);
            canvas.drawPath(path, mOverlayPaint);
            canvas.drawCircle(mFocusRect.centerX(), mFocusRect.centerY(), mFocusRect.width() / 2f, mBorderPaint);
        } else {
            path.addRect(mFocusRect, Path.Direction.CW);
            canvas.drawPath(path, mOverlayPaint);
            canvas.drawRect(mFocusRect, mBorderPaint);
        }
    }

    /**
     * Cuts the part of the bitmap that lies under the focus area, in the bitmap's own pixels. The
     * bitmap must be the one shown in this view. With a circular focus area the pixels outside the
     * circle are transparent. Returns null when there is nothing to crop.
     */
    public Bitmap getCroppedBitmap(Bitmap bitmap) {
        Drawable drawable = getDrawable();
        if (bitmap == null || drawable == null || mFocusRect.isEmpty()
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return null;
        }
        // View coordinates -> drawable coordinates -> bitmap pixels (the drawable may be scaled
        // for the screen density).
        Matrix inverse = new Matrix();
        if (!mMatrix.invert(inverse)) {
            return null;
        }
        RectF area = new RectF(mFocusRect);
        inverse.mapRect(area);
        float toBitmapX = bitmap.getWidth() / (float) drawable.getIntrinsicWidth();
        float toBitmapY = bitmap.getHeight() / (float) drawable.getIntrinsicHeight();
        Rect src = new Rect(Math.round(area.left * toBitmapX), Math.round(area.top * toBitmapY),
                Math.round(area.right * toBitmapX), Math.round(area.bottom * toBitmapY));
        if (!src.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight()) || src.width() <= 0 || src.height() <= 0) {
            return null;
        }

        Bitmap cropped = Bitmap.createBitmap(bitmap, src.left, src.top, src.width(), src.height());
        if (mFocusAreaType != FocusAreaType.CIRCLE) {
            return cropped;
        }
        Bitmap output = Bitmap.createBitmap(cropped.getWidth(), cropped.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawOval(new RectF(0, 0, cropped.getWidth(), cropped.getHeight()), paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(cropped, 0, 0, paint);
        if (cropped != bitmap) {
            cropped.recycle();
        }
        return output;
    }
}

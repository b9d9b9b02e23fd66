/*
 * A SurfaceView that keeps the SurfaceHolder passed to its SurfaceHolder.Callback methods and
 * hands out that holder's Surface. The holder is stored in surfaceChanged and cleared in
 * surfaceDestroyed, each followed by a notification to TelephonyManager2. So getPreviewSurface
 * returns null before the first change and after destruction.
 */
package com.zalteria.sdk.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.zalteria.sdk.android.internal.main.TelephonyManager2;

/**
 * PreviewSurface.
 */
public class PreviewSurface extends SurfaceView implements SurfaceHolder.Callback {

    private SurfaceHolder holder;

    public PreviewSurface(Context context) {
        super(context);

        initialize(context);
    }

    public PreviewSurface(Context context, AttributeSet attrs) {
        super(context, attrs);

        initialize(context);
    }

    public PreviewSurface(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initialize(context);
    }

    public void initialize(Context context) {

    }

    public Surface getPreviewSurface() {
        System.out.println("surfaceCreated 4");
        if (null != holder) {
            System.out.println("surfaceCreated 5");
            return holder.getSurface();
        }
        return null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        System.out.println("surfaceCreated widthMeasureSpec " + widthMeasureSpec + " heightMeasureSpec : " + heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        System.out.println("surfaceCreated 2");
        // Stored here rather than in surfaceCreated, so the Surface is handed out only once its
        // format and size are known. It is set before the notification so that a call back into
        // getPreviewSurface sees it.
        this.holder = holder;
        TelephonyManager2.getInstance().onPreviewSurfaceChanged();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        System.out.println("surfaceCreated 1");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        System.out.println("surfaceCreated 3");
        // Cleared before notifying, so a later getPreviewSurface call returns null instead of a
        // destroyed surface.
        this.holder = null;
        TelephonyManager2.getInstance().onPreviewSurfaceChanged();
    }

}

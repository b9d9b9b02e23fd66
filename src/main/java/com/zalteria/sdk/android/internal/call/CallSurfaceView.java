/*
 * A SurfaceView whose three SurfaceHolder.Callback methods are left empty, so surface creation,
 * resize and destruction are all ignored.
 */
package com.zalteria.sdk.android.internal.call;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class CallSurfaceView extends SurfaceView implements
        SurfaceHolder.Callback {
    /**
     * Each constructor only forwards to SurfaceView, and none adds this view to its holder's
     * callbacks, so the callbacks fire only if a caller registers it.
     */
    public CallSurfaceView(Context context) {
        super(context);
    }

    public CallSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CallSurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
    }
}

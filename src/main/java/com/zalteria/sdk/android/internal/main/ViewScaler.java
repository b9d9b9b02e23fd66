/*
 * Resizes a video view so the video keeps its aspect ratio on the screen. It swaps the video's
 * sides when rotated by 90 or 270 degrees and centers the video with margins. setRotation posts
 * the change to the activity's UI thread, and applyLayout computes the size from the stored video
 * and screen dimensions.
 */
package com.zalteria.sdk.android.internal.main;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Scales a video view to fit the screen for the current rotation.
 */
public class ViewScaler {
    private static final String TAG = ViewScaler.class.getSimpleName();
    private int rotation;
    private int scale;
    private int videoWidth;
    private int videoHeight;
    private int screenWidth;
    private int screenHeight;
    private View view;
    private Activity activity;

    /**
     * Does nothing until the video size and the view are known. For example, in portrait with a
     * 1080x1920 screen, a 640x480 video and rotation 0, the width ratio is 1080/640 = 1.6875. The
     * height becomes 480 × 1.6875 = 810 and the top and bottom margins (1920 − 810)/2 = 555, with
     * width 1080 and no side margins.
     */
    private void applyLayout() {
        if (videoWidth == 0 || videoHeight == 0 || view == null) {
            return;
        }
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        float w = videoWidth;
        float h = videoHeight;

        if (rotation == 90 || rotation == 270) {
            w = videoHeight;
            h = videoWidth;
        }

        float ws = screenWidth;
        float hs = screenHeight;

        float wr = ws / w;
        float hr = hs / h;

        int leftMargin = 0;
        int rightMargin = 0;
        int topMargin = 0;
        int bottomMargin = 0;

        // Margins are cleared first so those of an earlier rotation do not stay when the branch
        // below sets none.
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) view.getLayoutParams())
                    .setMargins(0, 0, 0, 0);
            view.requestLayout();
        }
        if (hs > ws) {
            // Portrait
            if (rotation != 0 && rotation != 180) {
                ws = w * hr;
                leftMargin = (int) ((screenWidth - ws) / 2);
                hs = h * hr;
            } else {
                hs = h * wr;
            }
            topMargin = (int) ((screenHeight - hs) / 2);
            rightMargin = leftMargin;
            bottomMargin = topMargin;
            if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ((ViewGroup.MarginLayoutParams) view.getLayoutParams())
                        .setMargins(leftMargin, topMargin,
                                rightMargin,
                                bottomMargin);
                view.requestLayout();
            }
        } else {
            // Landscape
            if (rotation != 0 && rotation != 180) {
                ws = w * hr;
            } else {
                ws = w * wr;
                hs = h * wr;
                topMargin = (int) ((screenHeight - hs) / 2);
            }
            leftMargin = (int) ((screenWidth - ws) / 2);
            rightMargin = (int) ((screenWidth - ws) / 2);
            bottomMargin = topMargin;
            if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ((ViewGroup.MarginLayoutParams) view.getLayoutParams())
                        .setMargins(leftMargin, topMargin,
                                rightMargin,
                                bottomMargin);
                view.requestLayout();
            }
        }
        layoutParams.height = (int) hs;
        layoutParams.width = (int) ws;
        view.setLayoutParams(layoutParams);
    }

    public int getScale() {
        return scale;
    }

    /**
     * Ignored when there is no activity or it is finishing. The check and update run on the UI
     * thread, a repeated rotation is a no-op, and the layout is recomputed only once the video
     * size is known.
     */
    public void setRotation(final int newRotation) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (rotation == newRotation)
                    return;
                rotation = newRotation;
                if (videoWidth > 0 && videoHeight > 0) {
                    applyLayout();
                }
            }
        });
    }

}

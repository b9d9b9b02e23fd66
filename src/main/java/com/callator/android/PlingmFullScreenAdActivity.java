/*
 * Shows one drawable filling the screen without a title bar, cropped to fit, and finishes on a
 * tap.
 */
package com.callator.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

/**
 * The full-screen picture shown after a free call (see AdConfig); a tap closes it.
 */
public class PlingmFullScreenAdActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, which is called last below;
        // otherwise Android throws an AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ImageView picture = new ImageView(this);
        // CENTER_CROP fills the whole screen and keeps the aspect ratio, cutting off whatever
        // overflows the edges.
        picture.setScaleType(ImageView.ScaleType.CENTER_CROP);
        picture.setImageResource(R.drawable.pingm_bg);
        picture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setContentView(picture);
    }
}

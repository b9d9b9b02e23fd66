/*
 * Hosts a single ImageShareFragment under a transparent toolbar and forwards activity results to
 * it through onImageCapture. onCreate reuses the fragment restored after recreation and creates a
 * new one, with the launch extras as arguments, only when none is found. Any result other than
 * RESULT_OK closes the screen, and titles set through setCustomTitle get the action bar typeface
 * via ActionBarTypefaceSpan.
 */
package com.belbelio.android.ui.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.MetricAffectingSpan;

import com.callator.android.R;
import com.belbelio.android.ui.fragments.ImageShareFragment;
import com.belbelio.android.util.AppUtils;
import com.belbelio.android.util.FontManager;

public class ImageShareActivity extends BaseActivity {

    private Toolbar mToolBar;
    private ImageShareFragment mImageShareFragment;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.style.AppThemeOverlay, true);
        setContentView(R.layout.single_fragment_container_with_transparent_toolbar);
        mToolBar = (Toolbar) findViewById(R.id.toolbar);
        if (mToolBar != null) {
            setSupportActionBar(mToolBar);
            // Show the Up button in the action bar.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("");
        }

        // After recreation the fragment manager has already re-added the fragment, so it is looked
        // up here rather than added a second time.
        if (savedInstanceState != null) {
            mImageShareFragment = (ImageShareFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        }
        if (mImageShareFragment == null) {
            mImageShareFragment = new ImageShareFragment();
            mImageShareFragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, mImageShareFragment).commit();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code is passed on to the fragment; a cancelled or failed result for any
        // request finishes the activity.
        if (resultCode == RESULT_OK) {
            mImageShareFragment.onImageCapture(data, requestCode);
        } else {
            finish();
        }
    }


    @Override
    public void setCustomTitle(String msg) {
        // Upper-cases only when the title_caps resource is true; the emptiness check also keeps a
        // null msg away from toUpperCase.
        if (AppUtils.getAppResources().getBoolean(R.bool.title_caps) && !TextUtils.isEmpty(msg)) {
            msg = msg.toUpperCase();
        }
        if (msg != null) {
            SpannableString spannable = new SpannableString(msg);
            // Span to set the action bar typeface on the title
            spannable.setSpan(new ActionBarTypefaceSpan(), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // An IllegalArgumentException from setTitle is caught and ignored, so a rejected title
            // does not crash the screen.
            try {
                getSupportActionBar().setTitle(spannable);
            } catch (IllegalArgumentException e) {
            }
        }
    }

    /**
     * Applies the action bar typeface in both the measure and draw passes, so the text is measured
     * with the same font it is drawn in. Subpixel positioning is added on top of the existing
     * paint flags.
     */
    public class ActionBarTypefaceSpan extends MetricAffectingSpan {

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setTypeface(FontManager.getActionBarTypeface());
            ds.setFlags(ds.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
            paint.setTypeface(FontManager.getActionBarTypeface());
            paint.setFlags(paint.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        }
    }
}

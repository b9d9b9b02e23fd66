/*
 * Base activity that applies a ThemeUtils style before the window is built and re-themes whenever
 * a local theme-change broadcast arrives. The receiver is registered in onCreate and unregistered
 * in onDestroy. Subclasses call onCreate(Bundle) for the normal style, or the three-argument
 * onCreate to choose an overlay style or an explicit theme. The flag it records tells later
 * broadcasts which kind of style to apply. It also starts and ends an analytics session in
 * onStart/onStop, and activates app-event logging while resumed for verified apps. Action-bar
 * titles are drawn in the app's typeface.
 */
package com.belbelio.android.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.MetricAffectingSpan;

import com.facebook.AppEventsLogger;
import com.callator.android.R;
import com.belbelio.android.util.AnalyticsTracker;
import com.belbelio.android.util.AppUtils;
import com.belbelio.android.util.FontManager;
import com.belbelio.android.util.ThemeUtils;

public abstract class BaseActivity extends AppCompatActivity {

	public static final String FRAGMENT_TAG = "FRAGMENT_TAG";
	
	/**
	 * When false (set by ignoreActionBarUpdate), theme broadcasts still call setTheme but leave
	 * the action-bar background unchanged.
	 */
	protected boolean needToUpdateActionBar = true;

	/**
	 * -1 means no theme broadcast has arrived yet; isThemUpdated tests exactly this.
	 */
	private int mCurrentTheme = -1;
    private boolean mIsOverlayTheme = false;

	/**
	 * Applies the action-bar typeface both when measuring and when drawing, so the measured width
	 * of the title matches the glyphs actually drawn.
	 */
	public class ActionBarTypefaceSpan extends MetricAffectingSpan {
		public ActionBarTypefaceSpan() {
			// Empty
		}

		@Override
		public void updateMeasureState(TextPaint p) {
			p.setTypeface(FontManager.getActionBarTypeface());
			p.setFlags(p.getFlags() | TextPaint.SUBPIXEL_TEXT_FLAG);
		}

		@Override
		public void updateDrawState(TextPaint tp) {
			tp.setTypeface(FontManager.getActionBarTypeface());
			tp.setFlags(tp.getFlags() | TextPaint.SUBPIXEL_TEXT_FLAG);
		}
	}

    /**
     * Listens on the local broadcast "zalteria_theme_intent". Intents without the "zalteria_theme_id"
     * extra are ignored.
     */
    private BroadcastReceiver mThemeChangeListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null && intent.hasExtra("zalteria_theme_id")) {
                // If the key is present but holds a non-int value, getIntExtra returns the default
                // -1.
                mCurrentTheme = intent.getIntExtra("zalteria_theme_id", -1);
                // setTheme only affects views inflated afterwards, so the existing action bar's
                // background is set directly below.
                if (mIsOverlayTheme) {
                    setTheme(ThemeUtils.getOverlayStyle(mCurrentTheme));
                } else {
                    setTheme(ThemeUtils.getThemeStyle(mCurrentTheme));
                }
				Drawable drawable = ThemeUtils.getActionBarDrawable(mCurrentTheme);
				if (needToUpdateActionBar && drawable != null && getSupportActionBar() != null) {
					getSupportActionBar().setBackgroundDrawable(drawable);
				}
			}
		}
	};



	public void ignoreActionBarUpdate() {
		needToUpdateActionBar = false;
	}

	public boolean isThemUpdated() {
		return mCurrentTheme != -1;
	}



    private void initOnCreate() {
        LocalBroadcastManager.getInstance(this).registerReceiver(mThemeChangeListener,  new IntentFilter("zalteria_theme_intent"));
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// setTheme must run before super.onCreate so the theme is in place when the window and
		// action bar are created.
		setTheme(ThemeUtils.getCurrentThemeStyle());
        mIsOverlayTheme = false;
		super.onCreate(savedInstanceState);
		initOnCreate();
	}

    /**
     * With overlay true, the theme argument is ignored and ThemeUtils' current overlay style is
     * used. With overlay false, the given theme resource is applied as is.
     */
    public void onCreate(Bundle savedInstanceState, int theme, boolean overlay) {
        if (overlay) {
            setTheme(ThemeUtils.getCurrentOverlayStyle());
            mIsOverlayTheme = true;
        } else {
            mIsOverlayTheme = false;
            setTheme(theme);
        }
        super.onCreate(savedInstanceState);
        initOnCreate();
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration made in both onCreate variants through initOnCreate.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mThemeChangeListener);
	}

    @Override
    protected void onPause() {
        super.onPause();
        // onResume and onPause use the same verification check, so activation and deactivation
        // stay paired.
        if (AppUtils.isAppVerified()) {
            AppEventsLogger.deactivateApp(this, "YOUR_FACEBOOK_APP_ID");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (AppUtils.isAppVerified()) {
            AppEventsLogger.activateApp(this, "YOUR_FACEBOOK_APP_ID");
        }
    }

	@Override
	protected void onStart() {
		super.onStart();
		AnalyticsTracker.startSession(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		AnalyticsTracker.endSession(this);
	}

	public void setCustomTitle(String titleText) {
		if (getSupportActionBar() != null) {
			// When the title_caps boolean resource is true, non-empty titles are upper-cased in
			// the default locale.
			if (AppUtils.getAppResources() != null && AppUtils.getAppResources().getBoolean(R.bool.title_caps)) {
				// sets the title text to CAPS
				if (!TextUtils.isEmpty(titleText)) {
					titleText = titleText.toUpperCase();
				}
			}

			// A null title leaves the current action-bar title unchanged.
			if (titleText != null) {
                // On API 16 devices from that manufacturer, the title is set as a plain String
                // without the typeface span. Everywhere else the span covers the whole title, from
                // 0 to its length.
                if ((Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN) && AppUtils.isManufacturer("LG")) {
                    getSupportActionBar().setTitle(titleText.toString());
                } else {
                    SpannableString spanString = new SpannableString(titleText);
                    spanString.setSpan(new ActionBarTypefaceSpan(), 0, spanString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    getSupportActionBar().setTitle(spanString);
                }
			}
		}
	}
}

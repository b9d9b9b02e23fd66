/*
 * Fragment-activity base with the same lifecycle hooks as BaseActivity: an analytics session in
 * onStart/onStop and app-event activation while resumed for verified apps. It has no theming.
 */
package com.belbelio.android.ui.activity;

import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;

import com.facebook.AppEventsLogger;
import com.belbelio.android.util.AnalyticsTracker;
import com.belbelio.android.util.AppUtils;

public class BaseFragmentActivity extends FragmentActivity {

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// On API 16 devices from that manufacturer, the condensed title is replaced by its plain
		// String form, dropping any spans, before normal menu handling runs.
		if (item.getTitleCondensed() != null && Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN && AppUtils.isManufacturer("LG")) {
			item.setTitleCondensed(item.getTitleCondensed().toString());
		}
		return super.onMenuItemSelected(featureId, item);
	}

    @Override
    protected void onPause() {
        super.onPause();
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

}

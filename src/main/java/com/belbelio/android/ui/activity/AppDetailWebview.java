/*
 * Shows an app-details screen with the version name, the build number and a scrollable text block.
 * That text is the SDK's third-party notices followed by the license text read from a raw
 * resource. The Up button closes the activity.
 */
package com.belbelio.android.ui.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ScrollView;
import android.widget.TextView;

import com.callator.android.R;
import com.belbelio.android.util.AppUtils;
import com.belbelio.android.util.VersionInfo;
import com.zalteria.sdk.android.ZalteriaSdk;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AppDetailWebview extends BaseActivity {

	private ScrollView			htmlScrollView;

	private TextView			htmlTextView;

	/**
	 * Reads the raw licenses resource line by line and appends '\n' after every line, so the
	 * result always ends with a newline. On IOException it returns null, and string concatenation
	 * in onCreate then shows the text "null".
	 */
	public static String getUiThirdPartyLicensesString() {
		String ret = null;
		try {
			InputStream in = AppUtils.getAppResources().openRawResource(R.raw.licenses);
			BufferedReader buf = new BufferedReader(new InputStreamReader(in));
			// Preallocates 48 * 1024 chars; longer text still fits because the buffer grows as
			// needed.
			StringBuffer sb = new StringBuffer(48 * 1024);
			String line;
			while ((line = buf.readLine()) != null) {
				sb.append(line);
				sb.append('\n');
			}
			ret = sb.toString();
		} catch (IOException e) {
		}
		return ret;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Window features must be requested before any content is set, so this runs ahead of
		// super.onCreate and setContentView.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_app_detail_view);

		setCustomTitle(AppUtils.getAppString(R.string.SUPPORT_application_details));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setIcon(AppUtils.getAppResources().getDrawable(R.drawable.statusbar_icon));
		setProgressBarVisibility(true);

		htmlScrollView = (ScrollView) findViewById(R.id.htmlScrollView);
		htmlTextView = (TextView) findViewById(R.id.htmlText);
		TextView versionTextView = (TextView) findViewById(R.id.version);
		TextView buildTextView = (TextView) findViewById(R.id.build);

		versionTextView.setText(" " + VersionInfo.getVersionName());
		buildTextView.setText(" " + VersionInfo.getBuildNumber());
		htmlScrollView.setVisibility(View.VISIBLE);
		htmlTextView.setText(ZalteriaSdk.getThirdPartyNotices() + "\n" + "\n" + getUiThirdPartyLicensesString());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		// android.R.id.home is the Up button enabled in onCreate; finishing the activity returns
		// to the previous screen.
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

}

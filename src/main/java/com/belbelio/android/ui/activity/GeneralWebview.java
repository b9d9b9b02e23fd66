/*
 * Shows either a web page or plain text, depending on extras built by getIntent. In web mode a
 * WebView loads a URL or an HTML string, reports load progress, and runs optional JavaScript after
 * each page finishes. In text mode the content goes into a scrolling TextView. Back first steps
 * through WebView history, and onDestroy tears the WebView down.
 */
package com.belbelio.android.ui.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ScrollView;
import android.widget.TextView;

import com.callator.android.R;
import com.belbelio.android.util.AppUtils;
import com.belbelio.android.util.ProgressHelper;

/**
 * This activity is used for displaying the web page with the passed URl.
 * The passed URL can 
 * 1. A local/cached URL
 * 2. A external link or URL
 * 3. A HTML string
 */
public class GeneralWebview extends BaseActivity {
	private static final String INENT_DATA_URL = "INENT_DATA_URL";
	private static final String INENT_DATA_TITLE = "INENT_DATA_TITLE";
	private static final String IS_STRING = "IS_STRING";
	private static final String NEED_HTML_TEXT = "NEED_HTML_TEXT";
	private static final String INTENT_AFTER_LOAD_JS = "intent_after_load_js";
	private WebView webv;
	private ScrollView htmlScrollView;
	private TextView htmlTextView;
	private String mAfterLoadJs;

	/**
	 * The shorter overloads fill in defaults: no HTML-text mode and no after-load script.
	 */
	public static Intent getIntent(String url , String title , boolean isString , Context c, boolean isHtmlText) {
		return getIntent(url, title, isString, c, isHtmlText, null);
	}

	public static Intent getIntent(String url , String title , boolean isString , Context c) {
		return getIntent(url, title, isString, c, false);
	}

	public static Intent getIntent(String url , String title , boolean isString , Context c, boolean isHtmlText,
		String afterLoadJs) {
		Intent intent = new Intent(c, GeneralWebview.class);
		intent.putExtra(INENT_DATA_URL, url);
		intent.putExtra(INENT_DATA_TITLE, title);
		intent.putExtra(IS_STRING , isString);
		intent.putExtra(NEED_HTML_TEXT , isHtmlText);
		intent.putExtra(INTENT_AFTER_LOAD_JS, afterLoadJs);
		return intent;
	}

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public void onCreate(Bundle savedInstanceState) {

		// requestFeature must come before any content is set, so it precedes super.onCreate and
		// setContentView.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.generalwebview);
		ProgressHelper.showProgress(this);

		Intent callingIntent = getIntent();
		String url = callingIntent.getStringExtra(INENT_DATA_URL);
		String title = callingIntent.getStringExtra(INENT_DATA_TITLE);
		boolean isString = callingIntent.getBooleanExtra(IS_STRING, false);
		boolean isHtmlText = callingIntent.getBooleanExtra(NEED_HTML_TEXT, false);
		mAfterLoadJs = callingIntent.getStringExtra(INTENT_AFTER_LOAD_JS);

		setCustomTitle(title);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setIcon(AppUtils.getAppResources().getDrawable(R.drawable.statusbar_icon));
		setProgressBarVisibility(true);
		
		htmlScrollView = (ScrollView) findViewById(R.id.htmlScrollView);
		htmlTextView = (TextView) findViewById(R.id.htmlText);
		
		// HTML-text mode never looks up the WebView, so webv stays null and the null checks in
		// onDestroy and onKeyDown skip it.
		if(!isHtmlText) {
			
			webv = (WebView) findViewById(R.id.generalwebview);
			webv.setWebChromeClient(new WebChromeClient() {
				@Override
				public void onProgressChanged(WebView view, int progress) {
					// WebView progress runs 0 to 100, while window progress runs 0 to 10000, so 50
					// becomes 5000. Reaching 100 hides the progress dialog.
					GeneralWebview.this.setProgress(progress * 100);
					if(progress == 100) {
						ProgressHelper.dismissProgress();
					}
				}
				
				@Override
				public void onReceivedTitle(WebView view, String webtitle) {
					super.onReceivedTitle(view, webtitle);
				}
			});

			webv.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Returning true for every URL means the WebView never navigates by itself.
					// mailto and tel go to outside apps, http and https are reloaded into this
					// view, and any other scheme is ignored.
					if(url.startsWith("mailto:")) {
						Intent intent = new Intent(android.content.Intent.ACTION_VIEW , Uri.parse(url));
						startActivity(intent);
					}
					else if(url.startsWith("tel:")) {
						Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
						startActivity(intent);
					}
					else if(url.startsWith("http:") || url.startsWith("https:")) {
						view.loadUrl(url);
					}
					return true;
				}

				@Override
				public void onReceivedError(WebView view, int errorCode,
				                            String description, String failingUrl) {
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					// Runs after each finished page, including pages reached through links, not
					// only the first one.
					if (! TextUtils.isEmpty(mAfterLoadJs)) {
						view.loadUrl("javascript:" + mAfterLoadJs);
					}
				}
			});

			WebSettings webSettings = webv.getSettings();
			webSettings.setJavaScriptEnabled(true);
			if(isString) {
				// With isString the url extra is the HTML itself, not an address.
				webv.loadData(url, "text/html",  null);
			}
			else
			{
				webv.loadUrl(url);
			}
			webv.setBackgroundColor(AppUtils.getAppResources().getColor(R.color.webView_bg_color));
		}
		else {
			htmlScrollView.setVisibility(View.VISIBLE);
			// The content is set as plain text, not parsed as HTML.
			htmlTextView.setText(url);
			ProgressHelper.dismissProgress();
		}
	}
	@Override
	public void onDestroy() {
		// The progress dialog is dismissed here too, in case the page never reached 100.
		ProgressHelper.dismissProgress();
		super.onDestroy();

		if ( webv != null )
		{
			webv.clearCache(true);
			webv.clearHistory();
			webv.removeAllViews();
			webv.destroy();
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back moves through page history while there is any; after that it behaves normally.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webv != null && webv.canGoBack()) {
			webv.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

}

/*
 * Hosts a LinkedIn OAuth page in a WebView and hands the callback URL back to the caller as the
 * activity result. onCreate reads the start URL from the "li_url" extra, wires the page and chrome
 * clients, and loads the URL only when a connected network exists; otherwise it shows an alert
 * that finishes the activity. Page start and finish events show and hide one shared loading dialog
 * through Runnables run on the UI thread, and a load error swaps it for an error dialog whose OK
 * also finishes. Navigation stays inside the view until a URL carrying the callback marker
 * arrives.
 */
package com.callator.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;

import com.belbelio.android.util.Logger;

public class WebviewActivity extends Activity {
	WebView webView = null;
	static final String LOG_TAG = WebviewActivity.class.getSimpleName();
	/**
	 * Used by setupWebView to pin the zoom controls full width along the bottom of the content
	 * frame.
	 */
	private static final LayoutParams zoomControlsParams = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
	private String loadingTitle;
	private String linkedInUrl;
	/**
	 * Built on the first show and reused afterwards, so each show resets its title and cancelable
	 * flag.
	 */
	private AlertDialog loadingDialog;

	private WebViewClient webViewClient = new WebViewClient() {
		public void onPageFinished(WebView view, String url) {
			Logger.debug(LOG_TAG,"onPageFinished");
			hideLoading();
		};

		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Logger.debug(LOG_TAG,"onPage started");
			// Fires for every page start, including URLs reloaded by shouldOverrideUrlLoading, and
			// replaces the sharing title set in onCreate with the loading string.
			showLoading(getResources().getString(R.string.loading));
		};

		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// Matched by substring, so the marker can appear anywhere in the URL, query string
			// included.
			if (url.contains("callator-oauthflow-linkedin://callator-linkedin-callback")) {
				Logger.debug(LOG_TAG,"on finish activity");
				Intent data = new Intent();
				data.setData(Uri.parse(url));
				String oauthProblem = data.getData().getQueryParameter(
						"oauth_problem");
				// For example, a callback carrying oauth_problem=user_refused ends with
				// RESULT_CANCELED, while one with no problem or another problem ends with
				// RESULT_OK; both return the full URL as the intent data for the caller to read.
				if (!TextUtils.isEmpty(oauthProblem)
						&& oauthProblem.contains("user_refused")) {

					setResult(RESULT_CANCELED, data);

				} else {
					setResult(RESULT_OK, data);
				}
				finish();
			} else {
				view.loadUrl(url);
				Logger.debug(LOG_TAG,"on url override");
			}
			// Returning true for every URL means the WebView never navigates on its own;
			// non-callback URLs are loaded explicitly into the same view.
			return true;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			Logger.debug(LOG_TAG,"on error");
			hideLoading();
			// The error dialog's OK runs errorOkListener, which finishes the activity.
			runOnUiThread(showErrorTask);
		}
	};

	private void showLoadingDialog(boolean cancelable) {
		if (loadingDialog == null) {
			// The helper's dialog is created once with the current title; later calls only update
			// it.
			loadingDialog = CallatorApplication.createProgressDialog(this, null, loadingTitle, cancelable);
		}
		loadingDialog.setTitle(loadingTitle);
		loadingDialog.setCancelable(cancelable);
		loadingDialog.show();
	}

	public void showLoading(String title) {
		this.loadingTitle = title;
		// Posted to the UI thread so WebView callbacks can call it; the title is stored first
		// because the Runnable reads the field when it runs.
		runOnUiThread(this.showCancelableDialogTask);
	}
	// Methods and classes for loading dialog ------------------------
		final void dismissLoadingDialog() {
			try {
				// Skips the dismiss when the dialog was never created or has no window; exceptions
				// during dismissal are printed and ignored.
				if (loadingDialog != null && loadingDialog.getWindow() != null) {
					loadingDialog.dismiss();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		protected Runnable showNonCancelableDialogTask = new Runnable() {
			@Override
			public void run() {
				showLoadingDialog(false);
			}
		};

		protected Runnable showCancelableDialogTask = new Runnable() {
			@Override
			public void run() {
				showLoadingDialog(true);
			}
		};
	protected Runnable dismissLoadingTask = new Runnable() {
		@Override
		public void run() {
			dismissLoadingDialog();
		}
	};
	
	final void showErrorDialog() {
		AlertDialog dlg = CallatorApplication.createAlertDialog(this, getResources().getString(
				R.string.error), getResources().getString(
				R.string.error_try_again_later), getResources().getString(
						R.string.ok_button), errorOkListener,
				null, null, null, null);

		try {
			dlg.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	Runnable showErrorTask = new Runnable() {
		@Override
		public void run() {
			showErrorDialog();
		}
	};
	
	private DialogInterface.OnClickListener errorOkListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			finish();
		}
	};
	
	public void hideLoading() {
		runOnUiThread(this.dismissLoadingTask);
	}

	private WebChromeClient chromeClient = new WebChromeClient() {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// Activities and WebViews measure progress with different scales.
			// The progress meter will automatically disappear when we reach 100%
			setProgress(newProgress * 100);
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			super.onReceivedTitle(view, title);
			setTitle(title);

		}

	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because window features cannot be requested after
		// content is set.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.webview);
		loadingTitle = getResources().getString(R.string.sharing);
		linkedInUrl = getIntent().getStringExtra("li_url");
		webView = (WebView ) findViewById(R.id.webview);
		setupWebView();
		webView.getSettings().setJavaScriptEnabled(true);
		if(!isNetworkAvailable()){
			// Id 0 is the only id onCreateDialog builds; it shows the network alert there, and
			// both OK and cancel finish the activity without loading.
			showDialog(0);
		}else{
			webView.loadUrl(linkedInUrl);
			
		}
		
	}
	private void setupWebView(){
		webView.setWebChromeClient(chromeClient);
		webView.setWebViewClient(webViewClient);
		FrameLayout root = (FrameLayout) getWindow().getDecorView().findViewById(android.R.id.content);
		View zoomControls = webView.getZoomControls();
		root.addView(zoomControls, zoomControlsParams);
		zoomControls.setVisibility(View.GONE);
	}
	public boolean isNetworkAvailable() {
	    ConnectivityManager cm = 
	        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    if (netInfo != null)
	        return netInfo.isConnected();
	    // No active network counts as unavailable.
	    return false;
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog dlg = null;
		switch (id) {
		case 0:
			dlg = CallatorApplication.createAlertDialog(this, getResources().getString(
					R.string.network_alert_title), getResources().getString(
					R.string.network_alert_message), getResources().getString(
							R.string.ok_button), finishOnClickListener, null,
					null, finishOnCancelListener, null);
			break;
		}
		if (dlg != null) {
			try {
				dlg.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	// Methods and classes for popup dialogs ---------------------------
			private DialogInterface.OnClickListener finishOnClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			};

			private DialogInterface.OnCancelListener finishOnCancelListener = new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			};
}

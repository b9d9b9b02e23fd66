package com.callator.android;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps the bundled agreement pages in the dialog; a link to anything else opens outside the app.
 */
class AgreementWebViewClient extends WebViewClient {
    private final RegistrationActivity activity;

    AgreementWebViewClient(RegistrationActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.startsWith("file:///android_asset/")) {
            return false;
        }
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        return true;
    }
}

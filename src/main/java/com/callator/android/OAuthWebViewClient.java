package com.callator.android;

import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Follows the Twitter sign-in pages in the WebView. When Twitter redirects to the callback URL
 * ("android:///") the verifier it carries completes the sign-in.
 */
class OAuthWebViewClient extends WebViewClient {

    private static final String CALLBACK_URL = "android:///";

    private final TwitterActivity activity;

    OAuthWebViewClient(TwitterActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.startsWith(CALLBACK_URL)) {
            String verifier = Uri.parse(url).getQueryParameter("oauth_verifier");
            activity.completeAuthentication(verifier);
        } else {
            view.loadUrl(url);
        }
        return true;
    }
}

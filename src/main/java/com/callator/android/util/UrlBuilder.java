package com.callator.android.util;

import android.content.Context;

import com.callator.android.R;

/**
 * The addresses of the pages the old screens show; they are the app's bundled support pages.
 */
public class UrlBuilder {
    private final Context context;

    public UrlBuilder(Context context) {
        this.context = context;
    }

    /**
     * The information page of the dial pad's drawer; the caller appends whether this is the first
     * launch.
     */
    public String getUrl() {
        return context.getString(R.string.FAQ_url) + "?firstLaunch=";
    }

    /**
     * The terms the user accepts at registration.
     */
    public String getAgreementUrl() {
        return context.getString(R.string.SUPPORT_URL_base) + "terms-conditions.html";
    }
}

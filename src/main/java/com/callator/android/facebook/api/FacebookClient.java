package com.callator.android.facebook.api;

import com.facebook.android.Facebook;

/**
 * The app's Facebook client: the Facebook SDK's client for one app id.
 */
public class FacebookClient extends Facebook {

    public FacebookClient(String appId) {
        super(appId);
    }
}

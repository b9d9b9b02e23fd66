package com.callator.android.facebook.api;

import com.facebook.android.Facebook;

/**
 * Told how a Facebook sign-in or dialog ended (the Facebook SDK's dialog listener).
 */
public interface FacebookListener extends Facebook.DialogListener {
}
